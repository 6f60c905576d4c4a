/*
 * Schedules and cancels local notifications through AlarmManager and sets up the notification
 * channel they use. fireNotification packs the application name, category, title, message and id
 * into an Intent aimed at LocalNotificationReciever, and AlarmManager broadcasts it at the given
 * time. The uniqueId is also the PendingIntent request code, so the same id ties together
 * scheduling, replacing and cancelling one alarm. createNotificationChannels registers the single
 * "ingame" channel that Android 8.0 and later require for notifications to appear.
 */
package com.norrivik.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.R;

public class MyNotificationManager {

	// channel used for scheduled, in-game related notifications
	private static final String CHANNEL_INGAME_ID = "ingame";

	public static void createNotificationChannels(Context context)
	{
		// NotificationChannel only exists from API 26, so older devices skip channel setup
		// entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// ingame notification channel
			{
				CharSequence name = context.getString(R.string.channel_ingame_notifications_name);
				String description = context.getString(R.string.channel_ingame_notifications_description);

				// Re-creating a channel that already exists only updates its name and description,
				// so calling this on every start is harmless.
				NotificationChannel channel = new NotificationChannel(CHANNEL_INGAME_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription(description);

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
	
	public static void startLocalNotification(Context context, String notificationCategory, String notificationTitle, String notificationMessage, long notificationDelay, int uniqueId) {
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same id, so the new extras
		// replace stale ones.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		fireNotification(context, notificationCategory, notificationTitle, notificationMessage, notificationDelay, uniqueId, flags);
	}
	
	public static void cancelLocalNotification(Context context, int uniqueId)
	{
		Intent intent = new Intent(context, LocalNotificationReciever.class);
		// Matching ignores extras, so a bare Intent with the same receiver and uniqueId finds the
		// scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	protected static void fireNotification(Context context, String notificationCategory, String notificationTitle, String notificationMessage, long notificationDelay, int uniqueId, int flags) {

		String applicationName = CoffeeShop.getAppName();

		Intent intent = new Intent(context,LocalNotificationReciever.class);
		intent.putExtra("applicationName", applicationName);
		intent.putExtra("notificationCategory", notificationCategory);
		intent.putExtra("notificationMessage", notificationMessage);
		intent.putExtra("notificationTitle", notificationTitle);
		intent.putExtra("uniqueId", uniqueId);

		// An alarm set with an existing uniqueId replaces the previous one rather than adding a
		// second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueId, intent, flags);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC takes an absolute wall-clock time in epoch milliseconds, so notificationDelay of now
		// plus 60000 fires about a minute later; it does not wake a sleeping device.
		alarmManager.set(AlarmManager.RTC, notificationDelay, pendingIntent);
	}

	/**
	 * groupId is ignored; every group maps to the one ingame channel.
	 */
	public static String getNotificationChannelId(String groupId)
	{
		return CHANNEL_INGAME_ID;
	}
}
