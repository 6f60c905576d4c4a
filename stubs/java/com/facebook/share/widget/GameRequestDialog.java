// Stand-in for the Facebook SDK's GameRequestDialog. It can be shown to a signed-in user with a
// message, but there is no dialog page here, so a shown request ends cancelled (RESULT_CANCELED
// posted to the main looper through the CallbackManager). A RESULT_OK result for
// CallbackManager.GAME_REQUEST_CODE with the extra "request" (optional String[] "to") reports a
// sent request instead.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored Activity is never used, and show checks nothing about the content, unlike the SDK's
 * dialog, which opens from that Activity and rejects content without a message.
 */
public class GameRequestDialog {
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private CallbackManager callbackManager;
    private Object pendingShow;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<Result> callback) {
        callbackManager = manager;
        manager.registerHandler(CallbackManager.GAME_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                synchronized (GameRequestDialog.this) {
                    pendingShow = null;
                }
                String id = data == null ? null : data.getStringExtra("request");
                if (resultCode == Activity.RESULT_OK && id != null) {
                    String[] to = data.getStringArrayExtra("to");
                    callback.onSuccess(new Result(id, to == null ? new ArrayList<String>() : Arrays.asList(to)));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onError(new FacebookException("Game request result carried no request id"));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public boolean canShow(GameRequestContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return content != null && content.getMessage() != null && token != null && !token.isExpired();
    }

    public void show(GameRequestContent content) {
        final Object show = new Object();
        final CallbackManager manager;
        synchronized (this) {
            pendingShow = show;
            manager = callbackManager;
        }
        Log.d("GameRequestDialog", "game request \"" + content.getMessage() + "\" to " + content.getSuggestions()
                + ": no dialog page here, the request ends cancelled");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GameRequestDialog.this) {
                    if (pendingShow != show) {
                        return;
                    }
                    pendingShow = null;
                }
                if (manager != null) {
                    manager.onActivityResult(CallbackManager.GAME_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }
}
