/*
 * Privacy settings screen with two switches, stored in app_settings under
 * analytics_enabled_new_value and crash_reports_enabled_new_value with true as the default, and a
 * row that opens PrivacyPolicyTextActivity. onCreate sets each switch from its stored value before
 * attaching its listener, and each listener writes only when the new state differs from the stored
 * one.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;

public class PrivacyPolicySettingsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SharedPreferences prefs;
    private Switch analyticsSwitch;
    private Switch crashReportsSwitch;

    private void onNavigateBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Writes only on an actual change. An unset key reads as true, so if the switch is turned on
     * while the key is still unset, nothing is written and the key stays absent.
     */
    private void setAnalyticsEnabled(CompoundButton compoundButton, boolean isChecked) {
        boolean oldValue = prefs.getBoolean("analytics_enabled_new_value", true);
        if (oldValue != isChecked) {
            prefs.edit().putBoolean("analytics_enabled_new_value", isChecked).apply();
        }
    }

    private void setCrashReportsEnabled(CompoundButton compoundButton, boolean isChecked) {
        boolean oldValue = prefs.getBoolean("crash_reports_enabled_new_value", true);
        if (oldValue != isChecked) {
            prefs.edit().putBoolean("crash_reports_enabled_new_value", isChecked).apply();
        }
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(PrivacyPolicySettingsActivity.this,
                PrivacyPolicyTextActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView because a theme set after inflation does not
        // apply to views that already exist.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        setContentView(R.layout.activity_privacy_policy_settings);
        // Preferences are opened here, before the switches below read their initial states.
        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(view -> onNavigateBackClicked(view));
        }

        analyticsSwitch = findViewById(R.id.analytics_switch);
        boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_new_value", true);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // trigger a write.
        analyticsSwitch.setChecked(analyticsEnabled);
        analyticsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> setAnalyticsEnabled(compoundButton, isChecked));

        crashReportsSwitch = findViewById(R.id.crash_reports_switch);
        boolean crashReportsEnabled = prefs.getBoolean("crash_reports_enabled_new_value", true);
        crashReportsSwitch.setChecked(crashReportsEnabled);
        crashReportsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> setCrashReportsEnabled(compoundButton, isChecked));

        RelativeLayout privacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        privacyPolicyLayout.setOnClickListener(view -> openPrivacyPolicy(view));
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("Privacy Center");
    }
}
