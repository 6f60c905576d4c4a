/*
 * Bridges native code to the Facebook Android SDK: each call carries an integer op_id, and results
 * come back through the native OnSuccess, OnFailed or OnCancel with that id and a JSON string or
 * error text. The constructor initialises the SDK. onCreate creates the CallbackManager that
 * login, the game request dialog and the permission prompt register on, and onActivityResult feeds
 * activity results into it so those callbacks fire. Graph calls share one path: they require an
 * unexpired current access token, build a GraphRequest, start it from the UI thread, and reparse
 * its raw response as JSON before reporting it.
 */
package com.norrivik.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class FacebookBridge {
    /**
     * Used to start login and dialogs and to post Graph requests onto the UI thread.
     */
    private Activity mApplicationActivity;
    private String CLASS_TAG = "[FacebookBridge]";
    /**
     * Null until onCreate; while it is null, onActivityResult forwards nothing and no registered
     * login or dialog callback can fire.
     */
    private CallbackManager mCallbackManager = null;
    /**
     * Only login asks for this list; sendCustomRequest requests its own permission list instead.
     */
    private List<String> mReadPermission = new ArrayList<>();

    /**
     * Initialises the SDK with the given activity and turns on seven SDK logging categories,
     * including raw Graph responses.
     */
    public FacebookBridge(Activity activity) {
        mApplicationActivity = activity;
        FacebookSdk.sdkInitialize(activity);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        // setup default read permission
        mReadPermission.add("public_profile");
        mReadPermission.add("user_friends");

    }

    /**
     * Has to run before login, sendGameRequest or the permission prompt in sendCustomRequest,
     * since they register on this manager; calling it again replaces the manager, and callbacks on
     * the old one stop receiving results.
     */
    public void onCreate() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    /**
     * Routes the result of the SDK login or dialog activity into the CallbackManager, which is how
     * the FacebookCallback objects registered in this class get invoked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always reports success; no setup happens here.
     */
    public boolean init() {
        return true;
    }

    // Define the callback into parent context.
    private native void OnSuccess(int opId, String data);
    /**
     * Codes sent here are 1000 when no unexpired access token exists, 1101 when a needed
     * permission is missing, 1100 when a raw response does not parse as JSON, 1300 when the game
     * request dialog cannot show, 0 for other local failures, and otherwise the Graph error code
     * as received.
     */
    private native void OnFailed(int op_id, int resultCode,String error);
    /**
     * Sent when the user backs out of a login or game request dialog.
     */
    private native void OnCancel(int op_id);

    /**
     * Returns an empty string when accessToken is null, while a null token only leaves auth_token
     * and nonce empty; the quotes are backslash-escaped because callers embed the result as a
     * string value inside their own JSON.
     */
    private String getAuthData(AccessToken accessToken, AuthenticationToken token) {
        String authData = "";

        if (accessToken != null) {
            String authCode = accessToken.getToken();
            String authToken = token != null ? token.getToken() : null;
            String nonce = token != null ? token.getExpectedNonce() : null;
            String requestUri = accessToken.getGraphDomain();

            // auth_code is either a quoted token or the bare literal null; auth_token and nonce
            // carry the authentication token and its expected nonce, or stay empty without one.
            // Token "abc", no authentication token and domain "facebook" give {\"auth_code\":\"abc\",
            // \"auth_token\":\"\", \"nonce\":\"\", \"request_uri\":\"facebook\"}.
            authData = String.format(
                "{\\\"auth_code\\\":%s, \\\"auth_token\\\":\\\"%s\\\", \\\"nonce\\\":\\\"%s\\\", \\\"request_uri\\\":\\\"%s\\\"}",
                                        authCode == null ? "null" : String.format("\\\"%s\\\"", authCode),
                                        authToken == null ? "" : authToken,
                                        nonce == null ? "" : nonce,
                                        requestUri == null ? "" : requestUri);
        }

        return authData;
    }

    /**
     * Always answers through OnSuccess, even without a token: with no current token the reply is
     * {"is_token_valid":false, "fb_auth_code":""}, and an expired token gives false but still
     * carries its auth data.
     */
    private void checkToken(int op_id) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // is_token_valid is written as a bare true or false, while fb_auth_code is a quoted string
        // holding the escaped auth JSON.
        String formatValue = String.format(
            "{\"%s\":%s, \"%s\":\"%s\"}",
                "is_token_valid", Boolean.toString(accessToken != null && !accessToken.isExpired()),
                "fb_auth_code", getAuthData(accessToken, AuthenticationToken.getCurrentAuthenticationToken()));

        Log.d(CLASS_TAG, String.format("checkToken result: is_token_valid=%s",
                accessToken != null && !accessToken.isExpired()));
        OnSuccess(op_id, formatValue);
    }

    /**
     * Registers its callback on the shared manager and then starts the login; the outcome arrives
     * later, through onActivityResult, on the op_id captured here.
     */
    private void login(final int op_id) {
        final LoginManager loginManager = LoginManager.getInstance();

        // Tries the native Facebook app first and falls back to the web login when it is
        // unavailable.
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Success puts the escaped auth data in as the string value of fb_auth_code.
                    String formatValue = String.format("{\"%s\":\"%s\"}",
                            "fb_auth_code", getAuthData(loginResult.getAccessToken(), loginResult.getAuthenticationToken()));

                    OnSuccess(op_id, formatValue);
                }

                @Override
                public void onError(FacebookException e) {
                    String errorMsg = e.getLocalizedMessage();
                    e.printStackTrace();
                    // An error also signs out, so a later checkToken finds no valid token; it is
                    // reported with code 0 and the SDK's localized message.
                    LoginManager.getInstance().logOut();
                    OnFailed(op_id, 0 , errorMsg);
                }

                @Override
                public void onCancel() {
                    OnCancel(op_id);
                }
            });
        // Uses the fixed mReadPermission list of public_profile and user_friends.
        loginManager.logInWithReadPermissions(mApplicationActivity, mReadPermission);
    }

    /**
     * Signs out locally and reports {} at once, without waiting on any network result.
     */
    private void logout(int op_id) {
        LoginManager.getInstance().logOut();
        OnSuccess(op_id, "{}");
    }

    /**
     * user_id must not be null, since equals is called on it; only the "me" lookup checks that
     * public_profile was granted, and other ids go straight to the request.
     */
    private void getUserInfo(final int op_id, String user_id) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            // Sized for the single fields entry added below.
            Bundle parameters = new Bundle(1);

            if (user_id.equals("me") && !accessToken.getPermissions().contains("public_profile")) {
                OnFailed(op_id, 1101, "No required permissions granted.");
                return;
            }

            // Asks Graph for these fields, with the picture scaled to 256 by 256.
            parameters.putString("fields", "id,name,locale,devices,gender,picture.width(256).height(256)");
            GraphRequest request = new GraphRequest(
                    accessToken,
                    user_id,
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // A Graph error passes its own code and message through; otherwise the
                            // raw body is parsed and reserialised, so OnSuccess only receives text
                            // that parsed as a JSON object.
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                int code = error.getErrorCode();
                                String msg = error.getErrorMessage();

                                OnFailed(op_id, code, msg);
                            }
                            else {
                                String raw = response.getRawResponse();
                                try {
                                    JSONObject json = new JSONObject(raw);
                                    OnSuccess(op_id, json.toString());
                                } catch (Exception e) {
                                    OnFailed(op_id, 1100, "Result serialization error.");
                                }
                            }
                        }
                    });
            try {
                // The request is started from the UI thread; this try only catches failures while
                // posting the Runnable, and the request's own outcome comes through the callback
                // above.
                mApplicationActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        request.executeAsync();
                    }
                });
            } catch (Exception e) {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }

    /**
     * Same path as getUserInfo but with no permission check and no parameters, so Graph returns
     * its default fields for group_id.
     */
    private void getGroupInfo(final int op_id, String group_id) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            GraphRequest request = new GraphRequest(
                    accessToken,
                    group_id,
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                int code = error.getErrorCode();
                                String msg = error.getErrorMessage();

                                OnFailed(op_id, code, msg);
                            }
                            else {
                                String raw = response.getRawResponse();
                                try {
                                    JSONObject json = new JSONObject(raw);
                                    OnSuccess(op_id, json.toString());
                                } catch (Exception e) {
                                    OnFailed(op_id, 1100, "Result serialization error.");
                                }
                            }
                        }
                    });
            try {
                mApplicationActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        request.executeAsync();
                    }
                });
            } catch (Exception e) {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }

    /**
     * aType must not be null: "send" maps to SEND and "ask" to ASKFOR, and any other value leaves
     * the action type unset rather than failing.
     */
    private void sendGameRequest(final int op_id, String aType, String title, String message,
                                                ArrayList<String> suggestions) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            GameRequestContent.ActionType actionType = null;

            GameRequestContent.Builder builder = new GameRequestContent.Builder();

            if (aType.equals("send")) {
                actionType = GameRequestContent.ActionType.SEND;
            }
            else if (aType.equals("ask")) {
                actionType = GameRequestContent.ActionType.ASKFOR;
            }

            builder.setTitle(title);
            builder.setMessage(message);
            if (actionType != null) {
                builder.setActionType(actionType);
            }
            // With null suggestions the builder gets no suggestion list at all.
            if (suggestions != null) {
                builder.setSuggestions(suggestions);
            }

            GameRequestContent content = builder.build();
            // A new dialog and callback registration are made on each call, tied to the activity
            // the bridge holds.
            GameRequestDialog requestDialog = new GameRequestDialog(mApplicationActivity);

            // Like login, this callback fires only after onActivityResult hands the dialog's
            // result to the shared manager.
            requestDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A request id of "123" gives {"data":[{"id":"123"}]}.
                        String formatValue = String.format(
                                "{\"data\":[{\"id\":\"%s\"}]}",
                                result.getRequestId()
                        );

                        OnSuccess(op_id, formatValue);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        String errorMsg = e.getLocalizedMessage();
                        OnFailed(op_id, 0, errorMsg);
                    }

                    @Override
                    public void onCancel() {
                        OnCancel(op_id);
                    }
                });

            // When the dialog cannot show this content, nothing is displayed and code 1300 is
            // reported.
            if (requestDialog.canShow(content)) {
                requestDialog.show(content);
            }
            else {
                OnFailed(op_id, 1300, "Game request cannot be showing.");
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }

    private void sendInviteRequest(int op_id, String title, String message) {

    }

    private void postFeed(int op_id, String title, String message, String imageUrl, String actionUrl) {

    }

    /**
     * Runs any Graph call after checking that every listed permission is granted. When some are
     * missing and aIsReRequest is false, it asks for them through a login and then calls itself
     * once more with aIsReRequest true, so a second shortfall fails with 1101 instead of prompting
     * again.
     */
    private void sendCustomRequest(final int op_id, final String aEndpoint, final Map<String, String> aParams,
                                   final String aHttpMethod, final ArrayList<String> permissions, final boolean aIsReRequest) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            boolean hasRequiredPermissions = true;
            // A null or empty list counts as satisfied; otherwise one missing name makes the whole
            // check false.
            if (permissions != null) {
                Set<String> grantedPermissions = accessToken.getPermissions();

                for (String requiredPermission : permissions) {
                    hasRequiredPermissions = hasRequiredPermissions && grantedPermissions.contains(requiredPermission);
                }
            }

            HttpMethod httpMethod = null;
            // Names match case-sensitively: null, empty or GET give GET, POST and DELETE map
            // directly, and anything else, such as "post", fails with code 0; this check runs
            // before the permission check, so a bad method fails even when permissions are also
            // missing.
            if (aHttpMethod == null || aHttpMethod.isEmpty() || aHttpMethod.equals("GET")) {
                httpMethod = HttpMethod.GET;
            }
            else if (aHttpMethod.equals("POST")) {
                httpMethod = HttpMethod.POST;
            }
            else if (aHttpMethod.equals("DELETE")) {
                httpMethod = HttpMethod.DELETE;
            }
            else {
                OnFailed(op_id, 0, "Invalid http method.");
                return;
            }

            if (hasRequiredPermissions) {
                Bundle query_params = null;
                // A null or empty map sends no parameter bundle at all.
                if (aParams != null && aParams.size() > 0) {
                    query_params = new Bundle(aParams.size());
                    for (Map.Entry<String, String> entry : aParams.entrySet()) {
                        query_params.putString(entry.getKey(), entry.getValue());
                    }
                }

                // Built here but started on the UI thread below; the callback sends Graph errors
                // with their own code and unparsable bodies with 1100.
                final GraphRequest request = new GraphRequest(
                        accessToken,
                        aEndpoint,
                        query_params,
                        httpMethod,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    int code = error.getErrorCode();
                                    String msg = error.getErrorMessage();

                                    OnFailed(op_id, code, msg);
                                }
                                else {
                                    String raw = response.getRawResponse();
                                    try {
                                        JSONObject json = new JSONObject(raw);
                                        OnSuccess(op_id, json.toString());
                                    } catch (Exception e) {
                                        OnFailed(op_id, 1100, "Result serialization error.");
                                    }
                                }
                            }
                        });
                try {
                    mApplicationActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            request.executeAsync();
                        }
                    });
                } catch (Exception e) {
                    OnFailed(op_id, 0, "Request exception");
                }
            }
            else {
                // For example, permissions [user_posts] with only public_profile granted and
                // aIsReRequest false lead here; after the login succeeds the call repeats with
                // true, and if user_posts is still absent it ends with 1101.
                if (!aIsReRequest) {
                    final LoginManager loginManager = LoginManager.getInstance();

                    // A login error signs out and reports 1101; a cancel reports OnCancel with the
                    // same op_id.
                    loginManager.registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                sendCustomRequest(op_id, aEndpoint, aParams, aHttpMethod, permissions, true);
                            }

                            @Override
                            public void onError(FacebookException e) {
                                LoginManager.getInstance().logOut();
                                OnFailed(op_id, 1101, "No required permissions granted.");
                            }

                            @Override
                            public void onCancel() {
                                OnCancel(op_id);
                            }
                        });
                    try {
                        // GET asks for the permissions as read permissions, and POST or DELETE
                        // asks for them as publish permissions; an exception while starting the
                        // login is reported with code 0.
                        if (httpMethod.equals(HttpMethod.GET)) {
                            loginManager.logInWithReadPermissions(mApplicationActivity, permissions);
                        }
                        else {
                            loginManager.logInWithPublishPermissions(mApplicationActivity, permissions);
                        }
                    } catch (Exception e) {
                        OnFailed(op_id, 0, "Exception during login process. Probably invalid permission requested.");
                    }
                }
                else {
                    OnFailed(op_id, 1101, "No required permissions granted.");
                }
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }

    /**
     * Posts the achievement value to me/achievements only when publish_actions is among the
     * token's granted permissions; unlike sendCustomRequest, a missing permission fails with 1101
     * without prompting.
     */
    private void postAchievement(final int op_id, String achievement) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            if (accessToken.getPermissions().contains("publish_actions")) {

                Bundle parameters = new Bundle(1);
                parameters.putString("achievement", achievement);
                // Sends a POST with the single achievement parameter; responses are handled as in
                // the other Graph calls.
                GraphRequest request = new GraphRequest(
                        accessToken,
                        "me/achievements",
                        parameters,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    int code = error.getErrorCode();
                                    String msg = error.getErrorMessage();

                                    OnFailed(op_id, code, msg);
                                }
                                else {
                                    String raw = response.getRawResponse();
                                    try {
                                        JSONObject json = new JSONObject(raw);
                                        OnSuccess(op_id, json.toString());
                                    } catch (Exception e) {
                                        OnFailed(op_id, 1100, "Result serialization error.");
                                    }
                                }

                            }
                        });
                try {
                    mApplicationActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            request.executeAsync();
                        }
                    });
                } catch (Exception e) {
                    OnFailed(op_id, 0, "Request exception");
                }
            }
            else {
                OnFailed(op_id, 1101, "No required permissions granted.");
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }

    /**
     * Follows the permission rule of postAchievement; params become request parameters only when
     * the map is non-empty.
     */
    private void postStory(final int op_id, String target, String action, Map<String, String> params) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            if (accessToken.getPermissions().contains("publish_actions")) {

                // target and action are joined with no separator, so target "a." and action "b"
                // give "me/a.b"; any separator has to be in the arguments already.
                String endpoint = String.format("me/%s%s", target, action);

                Bundle parameters = null;
                if (params != null && params.size() > 0) {
                    parameters = new Bundle(params.size());
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        parameters.putString(entry.getKey(), entry.getValue());
                    }
                }

                GraphRequest request = new GraphRequest(
                        accessToken,
                        endpoint,
                        parameters,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    int code = error.getErrorCode();
                                    String msg = error.getErrorMessage();

                                    OnFailed(op_id, code, msg);
                                }
                                else {
                                    String raw = response.getRawResponse();
                                    try {
                                        JSONObject json = new JSONObject(raw);
                                        OnSuccess(op_id, json.toString());
                                    } catch (Exception e) {
                                        OnFailed(op_id, 1100, "Result serialization error.");
                                    }
                                }

                            }
                        });
                try {
                    mApplicationActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            request.executeAsync();
                        }
                    });
                } catch (Exception e) {
                    OnFailed(op_id, 0, "Request exception");
                }
            }
            else {
                OnFailed(op_id, 1101, "No required permissions granted.");
            }
        }
        else {
            OnFailed(op_id, 1000, "No active access token found.");
        }
    }
}
