// Stand-in for Cloud Functions' HttpsCallableResult: the data a callable of the stand-in back end answers.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
