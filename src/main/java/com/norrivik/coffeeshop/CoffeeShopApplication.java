package com.norrivik.coffeeshop;

import com.norrivik.analytics.AnalyticsSampleApp;
import com.norrivik.reminder.NotificationScheduler;
import com.norrivik.thirdpartylibs.HelpshiftManager;

/**
 * The game's application: runs the one-time setup that must exist before any screen, so that
 * support chat is ready and posted notifications find their channels.
 */
public class CoffeeShopApplication extends AnalyticsSampleApp {
    @Override
    public void onCreate() {
        super.onCreate();
        HelpshiftManager.init(this);
        NotificationScheduler.createNotificationChannels(this);
    }
}
