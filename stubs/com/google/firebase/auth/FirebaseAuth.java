// Stand-in for Firebase Authentication: one local user per process, signed out at first; nothing leaves the device.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Used by the sign-in stand-in screen: the same e-mail always gets the same uid. */
    public FirebaseUser signInLocally(String email, String displayName) {
        String uid = UUID.nameUUIDFromBytes(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, displayName, email.trim());
        return currentUser;
    }
}
