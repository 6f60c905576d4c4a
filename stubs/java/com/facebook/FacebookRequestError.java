// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph API request failed. Here
// every request fails because no Graph API server can be reached.
package com.facebook;

public class FacebookRequestError {
    /** Code given when no server answered (the SDK uses -1 for errors without a server code). */
    public static final int NO_CONNECTION_CODE = -1;

    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    static FacebookRequestError noConnection(String graphPath) {
        return new FacebookRequestError(NO_CONNECTION_CODE, "FacebookNetworkError",
                "No connection to the Graph API for " + graphPath);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: code " + errorCode + ", type " + errorType + ", message " + errorMessage + "}";
    }
}
