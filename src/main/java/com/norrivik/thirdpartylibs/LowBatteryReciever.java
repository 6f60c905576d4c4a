/*
 * Receives battery broadcasts and calls the native saveProfile when the battery is low and the
 * CoffeeShop instance exists.
 */
package com.norrivik.thirdpartylibs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LowBatteryReciever extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The null check skips the save when the broadcast arrives before the CoffeeShop instance
        // exists.
        if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(action) && CoffeeShop.getInstance()!=null)
        {
            Log.d("low battery","detected low battery");
            saveProfile();
        }
    }

    private native static void saveProfile();
}
