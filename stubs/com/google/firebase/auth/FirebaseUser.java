// Stand-in for Firebase Authentication's FirebaseUser: a local user whose e-mail is verified only by a test's own call.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private volatile boolean emailVerified;
    private String idToken;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** The verification e-mail "sends" but nothing is sent, so the user stays unverified. */
    public Task<Void> sendEmailVerification() {
        Log.d("FirebaseAuth", "verification e-mail for " + email + " not sent (local stand-in)");
        return Tasks.forResult(null);
    }

    /** For tests only: what following the verification link would do. */
    public void markEmailVerified() {
        emailVerified = true;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null || forceRefresh) {
            idToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
