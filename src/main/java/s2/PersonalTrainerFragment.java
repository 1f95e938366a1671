/*
 * Shows what the personal trainer is, and its button starts PersonalTrainerActivity. The learning
 * curve toolbar item opens LearningCurveActivity. The title and which toolbar items are visible
 * come from DrawerScreenFragment.
 */
package s2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.personaltrainer.LearningCurveActivity;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerActivity;

import host.DrawerScreenFragment;

/**
 * The drawer's Personal trainer screen: tells what the personal trainer is and starts it. Its
 * toolbar item opens the learning curve.
 */
public class PersonalTrainerFragment extends DrawerScreenFragment {

    public PersonalTrainerFragment() {
        // Search is shown, and the learning curve item is this screen's own item, so
        // DrawerScreenFragment keeps it visible and hides the case studies info item.
        super("Personal Trainer", true, R.id.learning_curve_menu_item);
    }

    public static PersonalTrainerFragment newInstance() {
        return new PersonalTrainerFragment();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the learning curve item is handled here, and returning true marks it consumed.
        // Every other item goes to the superclass.
        if (item.getItemId() == R.id.learning_curve_menu_item) {
            startActivity(new Intent(getActivity(), LearningCurveActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
