/*
 * Shows an upgrade screen for hazard perception. It inflates a layout whose title and details
 * change once category access is granted, fills in a combined price passed in the arguments, and
 * wires one row to the RewardListener's onGranted and another to opening or installing a separate
 * app with a referrer chain. Preferences read in onCreateView decide whether analytics is used,
 * and onResume relies on that order. onResume logs the screen and calls onUnlockChanged(false)
 * when AppHelper.isMatchingState returns true for a new HazardPerceptionDatabase.
 */
package app.hazard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.TestDatabase;

import b3.SocialRewards;

import activity.HazardPerceptionDatabase;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import host.HostActivity;

public class VisitHptAppFragment extends Fragment {
    private HostActivity host;
    private SocialRewards.RewardListener callback;
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The activity must be both a HostActivity and a SocialRewards.RewardListener, or the
            // casts throw.
            host = (HostActivity) context;
            callback = (SocialRewards.RewardListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("app_settings", 0);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        // analytics stays null when the preference is off. onResume checks the same flag before
        // using it, and onCreateView runs before onResume.
        if (analyticsEnabled)
            analytics = FirebaseAnalytics.getInstance(getActivity());

        boolean primaryChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        TestDatabase instance = new TestDatabase(getActivity(), primaryChosen);
        boolean purchased = AppHelper.isCategoryAccessGranted(instance);

        View rootView = inflater.inflate(R.layout.fragment_visit_hpt_app, container, false);
        final String referrerString = AppHelper.getReferrerChain(getActivity());

        if (purchased) {
            ((TextView) rootView.findViewById(R.id.combined_title_textview))
                    .setText(R.string.combined_title_when_theory_fully_unlocked);
            ((TextView) rootView.findViewById(R.id.combined_details_textview))
                    .setText(R.string.combined_details_when_theory_fully_unlocked);
        }

        // The fragment expects arguments; a missing or empty combined_price keeps the layout's own
        // price text.
        String combinedUpgradePrice = getArguments().getString("combined_price");

        if (!TextUtils.isEmpty(combinedUpgradePrice)) {
            ((TextView) rootView.findViewById(R.id.unlock_combined_price)).setText(combinedUpgradePrice);
        }

        rootView.findViewById(R.id.show_theory_test_with_hpt_app_linearlayout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onGranted(getActivity());
                    }
                });

        rootView.findViewById(R.id.visit_hpt_app_linearlayout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the package name, together with the referrer chain captured when
                        // the view was built, to AppHelper.openOrInstallApp.
                        AppHelper.openOrInstallApp(getActivity(), "com.lanrizo.hazardperceptiontest", referrerString);
                    }
                });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
        callback = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        // Restore purchase is hidden here regardless of package, unlike the video list screen,
        // which shows it for packages that are not the full one.
        host.setRestorePurchaseVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        host.setToolbarTitle("Hazard Perception", false);

        if (analyticsEnabled)
            analytics.setCurrentScreen(getActivity(), "HPT Info", getClass().getSimpleName());
        AppHelper.logMessage(getActivity(), "HPT Info");

        // A new HazardPerceptionDatabase is checked on each resume, so the unlock state is
        // re-evaluated whenever the screen returns.
        if (AppHelper.isMatchingState(new HazardPerceptionDatabase(getActivity())))
            callback.onUnlockChanged(false);
    }
}
