/*
 * Shows the privacy policy in a WebView, loaded from an HTML file bundled in the app's assets,
 * under a toolbar whose back arrow acts as the back button. The toolbar title is set again on each
 * resume.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;

public class PrivacyPolicyTextActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        setContentView(R.layout.activity_privacy_policy_text);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        WebView privacyPolicyWebView = findViewById(R.id.privacy_policy_webview);
        privacyPolicyWebView.loadUrl("file:///android_asset/privacy.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("Privacy Policy");
    }
}
