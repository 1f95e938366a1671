// Stand-in for the Zendesk support SDK's AnonymousIdentity.
package com.zendesk.sdk.model.access;

/**
 * Its Builder takes no name or email, unlike the SDK's, which has withNameIdentifier and
 * withEmailIdentifier.
 */
public class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    @Override
    public String toString() {
        return "anonymous";
    }

    public static class Builder {
        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
