// Stand-in for FirebaseUI Auth's AuthUI: the sign-in intent opens AuthStandInActivity, which signs a local user in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a sign-in intent for a screen inside this application instead of starting FirebaseUI's
 * own sign-in flow, and its sign-out touches only Firebase Authentication.
 */
public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The context is ignored and the task is already complete; the library's signOut also signs
     * out of the identity providers and completes later.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** The builder gets no Context from its callers, so the package comes from the running application. */
    private static String applicationPackage() {
        try {
            return ((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)).getPackageName();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class IdpConfig {
        final String providerId;
        final List<String> permissions;

        IdpConfig(String providerId, List<String> permissions) {
            this.providerId = providerId;
            this.permissions = permissions;
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password", new ArrayList<String>());
            }
        }

        public static final class FacebookBuilder {
            private List<String> permissions = new ArrayList<>();

            public FacebookBuilder setPermissions(List<String> permissions) {
                this.permissions = new ArrayList<>(permissions);
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("facebook.com", permissions);
            }
        }
    }

    public static final class SignInIntentBuilder {
        private List<IdpConfig> providers = new ArrayList<>();
        private String privacyPolicyUrl;

        /**
         * Duplicate providers are kept here, where the library throws.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> permissions = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.providerId);
                permissions.add(android.text.TextUtils.join(", ", config.permissions));
            }
            return new Intent().setClassName(applicationPackage(), AuthStandInActivity.class.getName())
                    .putStringArrayListExtra(AuthStandInActivity.EXTRA_PROVIDERS, ids)
                    .putStringArrayListExtra(AuthStandInActivity.EXTRA_PERMISSIONS, permissions)
                    .putExtra(AuthStandInActivity.EXTRA_PRIVACY_URL, privacyPolicyUrl);
        }
    }
}
