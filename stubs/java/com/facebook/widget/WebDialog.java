// Stand-in for the old Facebook SDK's WebDialog (request and feed dialogs). There is no dialog
// page here, so a shown dialog completes (on the main looper) with a FacebookException and no
// values.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * The Context and Session given to either builder are ignored, and a cancel arrives as a plain
 * FacebookException, where the old SDK used its FacebookOperationCanceledException subclass.
 */
public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
        this.action = action;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.listener = listener;
    }

    public void show() {
        Log.d("WebDialog", action + " dialog " + parameters + ": no dialog page here, it ends cancelled");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(null, new FacebookException("The " + action + " dialog was cancelled"));
                }
            }
        });
    }

    public abstract static class Builder<B extends Builder<B>> {
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        Builder(String action, Bundle parameters) {
            this.action = action;
            this.parameters = parameters;
        }

        @SuppressWarnings("unchecked")
        public B setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (B) this;
        }

        public WebDialog build() {
            return new WebDialog(action, parameters, listener);
        }
    }

    public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super("apprequests", parameters);
        }
    }

    public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super("feed", parameters);
        }
    }
}
