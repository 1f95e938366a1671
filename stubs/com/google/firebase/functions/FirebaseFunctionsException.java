// Stand-in for Cloud Functions' FirebaseFunctionsException with its code and details.
package com.google.firebase.functions;

/**
 * Code holds three values here; the SDK's enum has many more, such as INTERNAL and UNAVAILABLE.
 */
public class FirebaseFunctionsException extends Exception {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND, UNAUTHENTICATED }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
