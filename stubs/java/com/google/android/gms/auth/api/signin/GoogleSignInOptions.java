// Stand-in for Google Sign-In's GoogleSignInOptions: what a sign-in asks for (profile, id token for a client id).
package com.google.android.gms.auth.api.signin;

/**
 * DEFAULT_SIGN_IN has the profile flag false, unlike Play services, whose default sign-in already
 * asks for the user id and basic profile.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    private final boolean profile;
    private final String idTokenClientId;

    private GoogleSignInOptions(boolean profile, String idTokenClientId) {
        this.profile = profile;
        this.idTokenClientId = idTokenClientId;
    }

    public boolean isProfileRequested() {
        return profile;
    }

    /** The server client id given to requestIdToken, or null. */
    public String getServerClientId() {
        return idTokenClientId;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{profile=" + profile + ", idTokenClientId=" + idTokenClientId + "}";
    }

    public static class Builder {
        private boolean profile;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions base) {
            this.profile = base.profile;
            this.idTokenClientId = base.idTokenClientId;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(profile, idTokenClientId);
        }
    }
}
