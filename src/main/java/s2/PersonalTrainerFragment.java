package s2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.personaltrainer.LearningCurveActivity;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerActivity;

import host.HostActivity;

/**
 * The drawer's Personal trainer screen: tells what the personal trainer is and starts it. Its
 * toolbar item opens the learning curve.
 */
public class PersonalTrainerFragment extends Fragment {

    private HostActivity host;

    public static PersonalTrainerFragment newInstance() {
        return new PersonalTrainerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            host = (HostActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal_trainer, container, false);
        rootView.findViewById(R.id.start_personal_trainer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PersonalTrainerActivity.createIntent(getActivity()));
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(true);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        host.setRestorePurchaseVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.learning_curve_menu_item) {
            startActivity(new Intent(getActivity(), LearningCurveActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        host.setToolbarTitle("Personal Trainer", false);
    }
}
