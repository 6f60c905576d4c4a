package com.norrivik.coffeeshop;

import android.content.Intent;
import android.content.IntentFilter;

import com.norrivik.analytics.AnalyticsSampleApp;
import com.norrivik.reminder.NotificationScheduler;
import com.norrivik.thirdpartylibs.HelpshiftManager;
import com.norrivik.thirdpartylibs.LowBatteryReciever;

/**
 * The game's application: runs the one-time setup that must exist before any screen, so that
 * support chat is ready, posted notifications find their channels and low battery saves the profile.
 */
public class CoffeeShopApplication extends AnalyticsSampleApp {
    @Override
    public void onCreate() {
        super.onCreate();
        HelpshiftManager.init(this);
        NotificationScheduler.createNotificationChannels(this);
        // Apps that target API 26+ get BATTERY_LOW only through a receiver registered in code.
        registerReceiver(new LowBatteryReciever(), new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }
}
