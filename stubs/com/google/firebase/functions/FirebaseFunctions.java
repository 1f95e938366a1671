// Stand-in for Cloud Functions for Firebase: the back end can't be reached here, so its callables run in this process
// (see HttpsCallableReference).
package com.google.firebase.functions;

public final class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
