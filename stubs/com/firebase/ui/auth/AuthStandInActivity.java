// Stand-in for FirebaseUI Auth's sign-in screens: signs a local user in and returns RESULT_OK; Back cancels.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class AuthStandInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "stand_in_providers";
    static final String EXTRA_PERMISSIONS = "stand_in_permissions";
    static final String EXTRA_PRIVACY_URL = "stand_in_privacy_url";
    static final String EXTRA_PROVIDER = "stand_in_provider";
    static final String EXTRA_ERROR = "stand_in_error";

    private EditText emailEditText;
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Sign in (local account on this device)");
        layout.addView(title);
        emailEditText = new EditText(this);
        emailEditText.setHint("E-mail");
        layout.addView(emailEditText);
        nameEditText = new EditText(this);
        nameEditText.setHint("Name");
        layout.addView(nameEditText);

        ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        for (int i = 0; providers != null && i < providers.size(); i++) {
            final String provider = providers.get(i);
            Button button = new Button(this);
            String asks = TextUtils.isEmpty(permissions.get(i)) ? "" : " (" + permissions.get(i) + ")";
            button.setText("Sign in with " + provider + asks);
            button.setOnClickListener(v -> signIn(provider));
            layout.addView(button);
        }

        String privacyUrl = getIntent().getStringExtra(EXTRA_PRIVACY_URL);
        if (privacyUrl != null) {
            TextView privacy = new TextView(this);
            privacy.setText("Privacy policy: " + privacyUrl);
            Linkify.addLinks(privacy, Linkify.WEB_URLS);
            layout.addView(privacy);
        }
        setContentView(layout);
    }

    /**
     * Needs only a typed e-mail: no password, provider or network step takes place, and the
     * provider's name only goes into the result, whereas FirebaseUI signs in through the chosen
     * provider.
     */
    private void signIn(String provider) {
        String email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Enter an e-mail");
            return;
        }
        String name = nameEditText.getText().toString().trim();
        FirebaseAuth.getInstance().signInLocally(email, TextUtils.isEmpty(name) ? email.split("@")[0] : name);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROVIDER, provider));
        finish();
    }
}
