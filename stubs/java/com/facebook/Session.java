// Stand-in for the old Facebook SDK's Session. There is no Facebook app or login dialog here, so
// opening a session (or asking for more permissions) ends cancelled: a RESULT_CANCELED result is
// posted to the main looper, a new session then closes as CLOSED_LOGIN_FAILED and the status
// callbacks hear it with a FacebookException. onActivityResult with
// DEFAULT_AUTHORIZE_ACTIVITY_CODE, RESULT_OK and the extra "access_token" (optional String[]
// "granted_permissions") opens it instead, as does openActiveSessionWithAccessToken.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final String TAG = "Session";
    private static final String KEY_STATE = "com.facebook.Session.state";
    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The audience is ignored in this stub, unlike the SDK, which keeps it for the login
         * request.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
            return this;
        }

        /**
         * The login behaviour is ignored in this stub, unlike the SDK, which uses it to pick the
         * login screen.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
        }
    }

    private static volatile Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private volatile SessionState state = SessionState.CREATED;
    private String accessToken;
    private Object pendingAuthorization;
    private List<String> pendingPermissions;

    public Session(Context context) {
        this.context = context;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Makes a new active session and opens it for reading; without login UI nothing can open it. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        // The new session becomes active even when allowLoginUI is false and null is returned,
        // unlike the SDK, which sets it active only when it opens it; no cached token is loaded
        // here.
        setActiveSession(session);
        if (!allowLoginUI) {
            return null;
        }
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /** Opens a new active session at once with a token the caller already has. */
    public static Session openActiveSessionWithAccessToken(Context context, AccessToken token, StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        if (callback != null) {
            session.addCallback(callback);
        }
        session.accessToken = token.getToken();
        session.permissions.addAll(token.getPermissions());
        session.changeState(SessionState.OPENED, null);
        return session;
    }

    /** Rebuilds a session from state saved by UiLifecycleHelper.onSaveInstanceState. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        Session session = new Session(context);
        if (callback != null) {
            session.addCallback(callback);
        }
        if (bundle != null && bundle.getString(KEY_TOKEN) != null
                && SessionState.OPENED.name().equals(bundle.getString(KEY_STATE))) {
            session.accessToken = bundle.getString(KEY_TOKEN);
            ArrayList<String> saved = bundle.getStringArrayList(KEY_PERMISSIONS);
            if (saved != null) {
                session.permissions.addAll(saved);
            }
            session.state = SessionState.OPENED;
        }
        return session;
    }

    static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null) {
            return;
        }
        bundle.putString(KEY_STATE, session.isOpened() ? SessionState.OPENED.name() : session.state.name());
        bundle.putString(KEY_TOKEN, session.accessToken);
        bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<>(session.getPermissions()));
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        if (state.isOpened() || state.isClosed()) {
            throw new UnsupportedOperationException("Session: cannot open a session in state " + state);
        }
        addCallback(request.callback);
        // Unlike the SDK, which also tells the callbacks about the OPENING state.
        state = SessionState.OPENING; // callbacks hear the outcome, not this step
        startAuthorization(request.activity, request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!state.isOpened()) {
            throw new UnsupportedOperationException("Session: cannot ask for permissions in state " + state);
        }
        startAuthorization(request.activity, request.permissions);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        List<String> requested;
        synchronized (this) {
            if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingAuthorization == null) {
                return false;
            }
            requested = pendingPermissions;
            pendingAuthorization = null;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        boolean wasOpen = state.isOpened();
        if (resultCode == Activity.RESULT_OK && token != null) {
            String[] granted = data.getStringArrayExtra("granted_permissions");
            synchronized (this) {
                accessToken = token;
                for (String permission : granted != null ? Arrays.asList(granted) : requested) {
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
            }
            changeState(wasOpen ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
        } else {
            Exception cancelled = new FacebookException("Log in attempt cancelled");
            // A cancelled permission request leaves an open session open.
            changeState(wasOpen ? state : SessionState.CLOSED_LOGIN_FAILED, cancelled);
        }
        return true;
    }

    private void startAuthorization(final Activity activity, List<String> requested) {
        final Object authorization = new Object();
        synchronized (this) {
            pendingAuthorization = authorization;
            pendingPermissions = new ArrayList<>(requested);
        }
        Log.d(TAG, "authorization for " + requested + ": no Facebook login screen here, it ends cancelled");
        // Every authorization ends cancelled here unless a result arrives first, unlike the SDK,
        // which shows a Facebook login screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (pendingAuthorization != authorization) {
                        return; // a result already arrived
                    }
                }
                onActivityResult(activity, DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    private void changeState(SessionState newState, Exception exception) {
        state = newState;
        Log.d(TAG, "state " + newState + (exception == null ? "" : " (" + exception.getMessage() + ")"));
        // Callbacks run at once on the calling thread in this stub, unlike the SDK, which posts
        // state changes to a handler.
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", permissions:" + permissions + "}";
    }
}
