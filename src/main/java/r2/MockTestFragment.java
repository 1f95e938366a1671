/*
 * Shows what the mock test is, and its button starts MockTestActivity. The toolbar title and item
 * visibility come from DrawerScreenFragment.
 */
package r2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.mocktest.MockTestActivity;
import com.lanrizo.theorytest.moto.R;

import host.DrawerScreenFragment;

/**
 * The drawer's Mock test screen: tells what the mock test is and starts it.
 */
public class MockTestFragment extends DrawerScreenFragment {

    public MockTestFragment() {
        // Search is shown, and 0 means no own toolbar item, so DrawerScreenFragment hides both the
        // learning curve and the case studies info items.
        super("Mock Test", true, 0);
    }

    public static MockTestFragment newInstance() {
        return new MockTestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mock_test, container, false);
        rootView.findViewById(R.id.start_mock_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new activity, so pressing the button twice opens two.
                startActivity(MockTestActivity.createIntent(getActivity()));
            }
        });
        return rootView;
    }
}
