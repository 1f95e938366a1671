// Stand-in for Cloud Firestore's FirebaseFirestoreException with its code.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { PERMISSION_DENIED }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
