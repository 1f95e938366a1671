// Stand-in for Cloud Functions' HttpsCallableReference: call() fails with FirebaseFunctionsException UNAVAILABLE.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException("Function " + name + " is not reachable from this build",
                FirebaseFunctionsException.Code.UNAVAILABLE, null));
    }
}
