// Stand-in for the Facebook SDK's AppEventsLogger: logs the app events it is given (there is no
// server to send them to).
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Every call only builds one debug log line in record; the Context given to newLogger and the
 * Application given to activateApp are ignored.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        record("fb_mobile_activate_app", null, null);
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Bundle withCurrency = parameters == null ? new Bundle() : new Bundle(parameters);
        withCurrency.putString("fb_currency", currency.getCurrencyCode());
        record("fb_mobile_purchase", amount.doubleValue(), withCurrency);
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_push_action", action);
        parameters.putString("fb_push_payload", String.valueOf(payload));
        record("fb_mobile_push_opened", null, parameters);
    }

    private static void record(String name, Double valueToSum, Bundle parameters) {
        String event = name + (valueToSum == null ? "" : " value " + valueToSum)
                + (parameters == null ? "" : " " + parameters);
        Log.d(TAG, "event " + event);
    }
}
