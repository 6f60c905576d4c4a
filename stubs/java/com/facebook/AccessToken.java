// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in user. Nobody is signed
// in here, so the current token is null until a login result (or a test) sets one.
package com.facebook;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final String graphDomain;

    /**
     * Null or empty token, application id or user id is accepted in this stub, unlike the SDK,
     * which rejects them by throwing.
     */
    public AccessToken(String token, String applicationId, String userId,
                       Collection<String> permissions, Date expires, String graphDomain) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new HashSet<String>() : new HashSet<>(permissions));
        this.expires = expires;
        this.graphDomain = graphDomain;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only sets the field here; the SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        Log.d("FacebookSdk", "current access token " + (token == null ? "cleared" : "set for user " + token.userId));
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGraphDomain() {
        return graphDomain;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
