/*
 * Forwards a filtered subset of game analytics events, and every purchase, to the Amplitude SDK's
 * shared instance, while writing a debug log line for every call. Events outside the chosen set
 * are only logged locally and never reach Amplitude.
 */
package com.norrivik.analytics.impl;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.norrivik.analytics.IEventTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeEventTracker implements IEventTracker {

    @Override
    public void trackEvent(String event, Map<String,String> params){
        Log.d("AmplitudeTracker"," trackEvent:"+event+" params:"+params);
        // The complex-event lookup runs for every event, so events outside the name list can still
        // be sent when they match one of the two coin-level types.
        ComplexGameEvent eventType = EventHelper.getComplexEvent(event);
        if(event!=null && (event.equals(GameEvent.first_tutorial_complete.name())||event.equals(GameEvent.complete_purchase.name())
                ||event.equals(GameEvent.add_friend.name())||event.equals(GameEvent.refer_friend.name())||event.equals(GameEvent.rate_game.name())
                ||event.equals(GameEvent.social_login_accept.name()) ||event.equals(GameEvent.level.name())
                ||event.equals(GameEvent.dialog_spending.name()) || event.equals(GameEvent.buy_recipe.name()))
                ||eventType!=null && (eventType.equals(ComplexGameEvent.FIRST_m_coins_XX_level) || eventType.equals(ComplexGameEvent.m_coins_XX_level))){
            JSONObject eventProperties = new JSONObject();
            try {
                // Parameter values are copied as strings; a JSONException skips the remaining
                // keys, yet the event is still logged with what was copied.
                for (String key : params.keySet()) {
                    eventProperties.put(key, params.get(key));
                }
            }catch (JSONException e){}
            Amplitude.getInstance().logEvent(event, eventProperties);
        }
    }

    @Override
    public void trackEcommerceEvent(String orderID, String categoryName, Double price, String itemSKU, String itemName, String purchaseData, String dataSignature){
        Log.d("AmplitudeTracker"," trackEcommerceEvent:ecommerce orderID:"+orderID+" categoryName:"+categoryName+" price:"+price+" itemSKU:"+itemSKU+" itemName:"+itemName+" signature:"+dataSignature);

        // Each purchase counts as quantity 1 at the full price, and price is unboxed here, so it
        // must not be null.
        Amplitude.getInstance().logRevenue(itemSKU, 1, price.doubleValue(), purchaseData, dataSignature);
    }
}
