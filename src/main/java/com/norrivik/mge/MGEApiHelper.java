/*
 * Thin static wrappers that build a NotificationChannel from its three arguments and set a
 * window's display-cutout layout mode on the given LayoutParams.
 */
package com.norrivik.mge;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class MGEApiHelper
{
	public static NotificationChannel createNotificationChannel(String channelId, CharSequence userVisibleName, int channelImportance)
	{
		return new NotificationChannel(channelId, userVisibleName, channelImportance);
	}
	
	public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int value)
	{
		layoutParams.layoutInDisplayCutoutMode = value;
	}
}
