// Stand-in for FirebaseUI Auth's IdpResponse: read from the result of AuthStandInActivity (null when cancelled).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final Exception error;

    IdpResponse(Exception error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultData) {
        if (resultData == null || !resultData.hasExtra(AuthStandInActivity.EXTRA_PROVIDER)) {
            return null;
        }
        return new IdpResponse((Exception) resultData.getSerializableExtra(AuthStandInActivity.EXTRA_ERROR));
    }

    public Exception getError() {
        return error;
    }
}
