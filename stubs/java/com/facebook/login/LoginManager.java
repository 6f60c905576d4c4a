// Stand-in for the Facebook SDK's LoginManager. There is no Facebook app or login page here, so a
// login ends cancelled: the result RESULT_CANCELED is posted to the main looper and goes through
// the CallbackManager to the registered callback. A RESULT_OK result for
// CallbackManager.LOGIN_REQUEST_CODE whose Intent has the extra "access_token" (optional
// "user_id", "graph_domain", String[] "granted_permissions") signs the user in instead.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The Activity passed to either login call is never used, and the login behavior only appears in
 * the log; the real SDK starts its login screen from that Activity.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /**
     * A signed-in token always expires 60 days after the result arrives (60*24*60*60*1000 =
     * 5,184,000,000 ms), whereas the SDK takes the expiry from the login response.
     */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private CallbackManager callbackManager;
    /** The login waiting for its result, or null. */
    private Object pendingLogin;
    private List<String> pendingPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
        return this;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerHandler(CallbackManager.LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : nonNull(permissions)) {
            if (isPublishPermission(permission)) {
                throw new FacebookException("Publish permission " + permission + " passed to a read login");
            }
        }
        startLogin(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : nonNull(permissions)) {
            if (!isPublishPermission(permission)) {
                throw new FacebookException("Read permission " + permission + " passed to a publish login");
            }
        }
        startLogin(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        AuthenticationToken.setCurrentAuthenticationToken(null);
    }

    private static Collection<String> nonNull(Collection<String> permissions) {
        return permissions == null ? new ArrayList<String>() : permissions;
    }

    /**
     * Only the publish and manage prefixes count here; the SDK's own check also treats a few named
     * permissions, such as ads_management, as publish permissions.
     */
    private static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    private synchronized void startLogin(Collection<String> permissions) {
        final Object login = new Object();
        pendingLogin = login;
        pendingPermissions = new ArrayList<>(nonNull(permissions));
        final CallbackManager manager = callbackManager;
        Log.d(TAG, "login (" + loginBehavior + ") for " + pendingPermissions
                + ": no Facebook login screen here, the login ends cancelled");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LoginManager.this) {
                    if (pendingLogin != login) {
                        return; // a result already arrived
                    }
                    if (manager == null) {
                        pendingLogin = null;
                        return;
                    }
                }
                manager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        List<String> requested;
        synchronized (this) {
            requested = pendingPermissions;
            pendingLogin = null;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            String[] granted = data.getStringArrayExtra("granted_permissions");
            String domain = data.getStringExtra("graph_domain");
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(),
                    data.getStringExtra("user_id"), granted != null ? Arrays.asList(granted) : requested,
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS), domain != null ? domain : "facebook");
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken, AuthenticationToken.getCurrentAuthenticationToken()));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onError(new FacebookException("Login result carried no access token"));
        } else {
            Log.d(TAG, "login cancelled");
            callback.onCancel();
        }
    }
}
