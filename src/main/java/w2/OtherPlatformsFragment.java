/*
 * Inflates a fixed layout as the drawer's Other platforms screen. The constructor passes the
 * screen title and two fixed values to DrawerScreenFragment, and newInstance only calls that
 * constructor.
 */
package w2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.moto.R;

import host.DrawerScreenFragment;

/**
 * The drawer's Other platforms screen: tells where else the app can be had.
 */
public class OtherPlatformsFragment extends DrawerScreenFragment {

    public OtherPlatformsFragment() {
        super("Other Platforms", false, 0);
    }

    public static OtherPlatformsFragment newInstance() {
        return new OtherPlatformsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_other_platforms, container, false);
    }
}
