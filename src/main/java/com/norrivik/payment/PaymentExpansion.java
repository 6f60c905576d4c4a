/*
 * Connects activity lifecycle events to the PaymentManager singleton and lets callers re-post a
 * finished purchase. On CREATE it registers an InAppSystem and a PaymentSystem that share one
 * default listener, loads payment configuration from a raw resource, forwards onCreate, and hooks
 * the activity tick so PaymentManager.tryProcess runs at the end of every tick. START, STOP,
 * RESUME and DESTROY are passed straight through to the manager.
 */
package com.norrivik.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norrivik.expansions.ActivityState;
import com.norrivik.expansions.IEngineExpansion;
import com.norrivik.payment.amazon.PaymentSystem;
import com.norrivik.payment.inapp3.InAppResponse;
import com.norrivik.payment.inapp3.InAppSystem;
import com.norrivik.payment.interfaces.IListener;
import com.norrivik.payment.listeners.ListenersMixer;
import com.norrivik.payment.listeners.NativeListener;
import com.norrivik.thirdpartylibs.GreenCityActivity;
import com.norrivik.thirdpartylibs.R;

public class PaymentExpansion implements IEngineExpansion {
    /**
     * Created lazily on the first lifecycle call with a non-null context, then shared by both
     * systems and by resent responses; it is null before that.
     */
    private IListener defListener;

    @Override
    public void onAddExpansion() {

    }

    @Override
    public void onActivityResult(Context context, int requestCode, int result, Intent data) {
        PaymentManager instance = PaymentManager.getInstance();
        instance.onActivityResult(context, requestCode, result, data);
    }


    /**
     * Re-posts a purchase as already PURCHASED with the given quantity and internal id, so it goes
     * through the manager's response path with the default listener.
     */
    public void resendTransaction(String paymentId, int quantity, long internalId) {
        InAppResponse qResponse = new InAppResponse().setName(paymentId).setStatus(InAppResponse.Status.PURCHASED).
                setCountPerItem(quantity).setListener(defListener);
        qResponse.setInternalId(internalId);
        PaymentManager.getInstance().postResponse(qResponse);
    }

    @Override
    public void onActivitySateChange(ActivityState state, Context context, Handler handler) {
        final PaymentManager instance = PaymentManager.getInstance();
        if (context != null && defListener == null) {
            defListener = new ListenersMixer(new IListener[]{new NativeListener()});
        }
        // States without a case here are ignored.
        switch (state) {
            case CREATE:
                instance.addSystem(new InAppSystem().setDefaultListener(defListener));
                instance.addSystem(new PaymentSystem().setDefaultListener(defListener));
                instance.load(context.getResources().openRawResource(R.raw.payment));
                instance.onCreate(context, handler);
                GreenCityActivity.getInstance_2().addTickListener(
                        new GreenCityActivity.ActivityTickListener() {
                            @Override
                            public void onBeginTick() {

                            }

                            @Override
                            public void onEndTick() {
                                // Called at the end of every activity tick once CREATE has run.
                                PaymentManager.tryProcess();
                            }
                        }
                );
                break;
            case START:
                instance.onStart(context, handler);
            break;
            case STOP:
                instance.onStop(context, handler);
            break;
            case RESUME:
                instance.onResume(context, handler);
            break;
            case DESTROY:
                instance.onDestroy(context, handler);
            break;
        }
    }

    @Override
    public void onRemoveExpansion() {

    }
}
