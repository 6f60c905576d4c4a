// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API server here, so every
// request completes (on the main looper) with a GraphResponse carrying a FacebookRequestError.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS)) {
            Log.d(FacebookSdk.TAG, "GraphRequest " + httpMethod + " " + graphPath + " " + parameters
                    + (accessToken == null ? " without token" : " with token"));
        }
        // Every request fails here with a no-connection error, unlike the SDK, which sends the
        // request to the Graph API.
        final GraphResponse response = new GraphResponse(this, null, FacebookRequestError.noConnection(graphPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{GraphRequest: " + httpMethod + " " + graphPath + "}";
    }
}
