// Stand-in for the Facebook SDK's AuthenticationToken (the OpenID token of a login). Nobody is
// signed in here, so the current one is null unless something sets it.
package com.facebook;

public class AuthenticationToken {
    private static volatile AuthenticationToken current;

    private final String token;
    private final String expectedNonce;

    public AuthenticationToken(String token, String expectedNonce) {
        this.token = token;
        this.expectedNonce = expectedNonce;
    }

    public static AuthenticationToken getCurrentAuthenticationToken() {
        return current;
    }

    public static void setCurrentAuthenticationToken(AuthenticationToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getExpectedNonce() {
        return expectedNonce;
    }
}
