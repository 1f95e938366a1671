// Stand-in for the Zendesk support SDK's JwtIdentity: a signed-in user known by a token.
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {
    private final String jwtUserIdentifier;

    public JwtIdentity(String jwtUserIdentifier) {
        this.jwtUserIdentifier = jwtUserIdentifier;
    }

    @Override
    public String toString() {
        return "signed-in user (token " + jwtUserIdentifier + ")";
    }
}
