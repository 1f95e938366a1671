package r2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.mocktest.MockTestActivity;
import com.lanrizo.theorytest.moto.R;

import host.HostActivity;

/**
 * The drawer's Mock test screen: tells what the mock test is and starts it.
 */
public class MockTestFragment extends Fragment {

    private HostActivity host;

    public static MockTestFragment newInstance() {
        return new MockTestFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_mock_test, container, false);
        rootView.findViewById(R.id.start_mock_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MockTestActivity.createIntent(getActivity()));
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
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        host.setRestorePurchaseVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        host.setToolbarTitle("Mock Test", false);
    }
}
