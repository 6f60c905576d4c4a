// Stand-in for Amazon GameCircle's UpdateProgressResponse: outcome of an achievement update.
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
    private final String achievementId;
    private final String error;
    private final Object[] userData;

    public UpdateProgressResponse(String achievementId, String error, Object[] userData) {
        this.achievementId = achievementId;
        this.error = error;
        this.userData = userData;
    }

    public boolean isError() {
        return error != null;
    }

    /**
     * Gives a plain string here, where GameCircle gives an ErrorCode value.
     */
    public String getError() {
        return error;
    }

    public Object[] getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "{UpdateProgressResponse " + achievementId + (error == null ? "" : ", error " + error) + "}";
    }
}
