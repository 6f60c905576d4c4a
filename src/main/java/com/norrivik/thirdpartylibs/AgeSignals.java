/*
 * Requests Play age signals once, when the object is built, and reports the outcome to native code
 * through naviveEligibleRequestEnded, with eligible passed as true on both paths. The getters
 * expose the stored result, the failure message and a verification id set by
 * restorePreviourVerificationId. openWidget opens a URL in a Custom Tab using the constructor's
 * context.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;


public class AgeSignals {
    private AgeSignalsManager ageSignalsManager = null;
    private AgeSignalsResult result = null;
    private String restoredVerificationId = "";
    private String errorCode = "";
    private Context android_context;

    AgeSignals(Context context) {
        android_context = context;
        ageSignalsManager = AgeSignalsManagerFactory.create(context);

        // The task completes asynchronously, so result stays null and getResult returns null until
        // a listener runs.
        Task<AgeSignalsResult> task = ageSignalsManager
                .checkAgeSignals(
                    AgeSignalsRequest.builder().build()
                );

        task.addOnSuccessListener(
            ageSignalsResult -> {
                this.result = ageSignalsResult;
                this.errorCode = "";
                naviveEligibleRequestEnded(result.toString(), true, true);
            })
            .addOnFailureListener(
                ex -> {
                    // Stores a placeholder result with user status 4, so getResult is non-null
                    // after either outcome.
                    this.result = AgeSignalsResult.builder()
                                .setUserStatus(4) // TODO: set Error
                                .build();

                    // A null exception message becomes "", which is stored as errorCode and sent
                    // to native code with success false.
                    String msg = ex.getMessage();
                    if (msg == null) msg = "";
                    this.errorCode = msg;
                    naviveEligibleRequestEnded(msg, false,true);
                });
    }

    private native void naviveEligibleRequestEnded(String signals_data, boolean success, boolean eligible);

    public String getErrorCode() {
        return (this.errorCode != null) ? this.errorCode : "";
    }

    public String getRestoredVerificationId() {
        return this.restoredVerificationId;
    }

    AgeSignalsResult getResult(){
        return this.result;
    }

    public void openWidget(String url){
        android.util.Log.d("Brazil widget", "shown");
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(android_context, Uri.parse(url));
    }

    public void restorePreviourVerificationId(String id) {
        // Null is stored as "", so getRestoredVerificationId never returns null.
        this.restoredVerificationId = id != null ? id : "";
    }
}
