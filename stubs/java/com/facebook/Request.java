// Stand-in for the old Facebook SDK's Request. There is no Graph API server here, so every
// request completes (on the main looper) with a Response carrying a FacebookRequestError and no
// graph object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;

import java.util.Iterator;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, null, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphObject object = response.getGraphObject();
                    // The user is always null here, because every response in this stub carries no
                    // graph object.
                    callback.onCompleted(object == null ? null : new GraphUser(object.getInnerJSONObject()), response);
                }
            }
        });
    }

    /** Posts the action to me/{action type}, its properties sent as parameters. */
    public static Request newPostOpenGraphActionRequest(Session session, OpenGraphAction action, Callback callback) {
        Bundle parameters = new Bundle();
        Iterator<String> keys = action.getInnerJSONObject().keys();
        while (keys.hasNext()) {
            String key = keys.next();
            parameters.putString(key, String.valueOf(action.getInnerJSONObject().opt(key)));
        }
        return new Request(session, "me/" + action.getType(), parameters, HttpMethod.POST, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        Log.d("Request", httpMethod + " " + graphPath + " " + parameters
                + (session != null && session.isOpened() ? " in an open session" : " without an open session"));
        // Every request fails here with a no-connection error, unlike the SDK, which sends the
        // request to the Graph API and can hand back a graph object.
        final Response response = new Response(this, null, FacebookRequestError.noConnection(graphPath));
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
        return "{Request: " + httpMethod + " " + graphPath + "}";
    }
}
