/*
 * Sets up the Helpshift support SDK and links it to native game code. init installs the SDK and
 * registers a listener that forwards the unread-message count and session start and end events to
 * native callbacks through CoffeeShop's runOnGLThread. requestUnreadMessageCount and show both
 * call into the SDK that init installs. show reads player and payment data from native getters,
 * logs the user in, and opens the FAQ screen with metadata and a Contact Us rule that depends on
 * how much the player has paid.
 */
package com.norrivik.thirdpartylibs;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;

import java.util.HashMap;
import java.util.Map;

public class HelpshiftManager {

	public static void init(Application application) {
		Map<String, Object> config = new HashMap<>();
		config.put("enableInAppNotification", false);
		config.put("enableLogging", true);
		config.put("disableAnimations", true);
		try {
			// If the OS version is unsupported, install throws before the listener is registered,
			// so no events reach native code.
			Helpshift.install(application, "YOUR_HELPSHIFT_PLATFORM_ID", "example-studio.helpshift.example", config);
			Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
				@Override
				public void onEventOccurred(String eventType, Map<String, Object> dataObject) {
					if(eventType.equals("receivedUnreadMessageCount")) {
						// The cast unboxes the map value, so a missing count throws
						// NullPointerException and a non-Integer value throws ClassCastException.
						final int count = (int)dataObject.get("count");
						CoffeeShop.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								responseUnreadMessageCount(count);
								// Runs after the count is stored natively, so notification can use
								// the new count.
								notification();
							}
						});
					} else if(eventType.equals("helpshiftSessionStarted")) {
						CoffeeShop.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								notification();
							}
						});
					} else if(eventType.equals("helpshiftSessionEnded")) {
						CoffeeShop.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								notification();
							}
						});
					}
				}

				@Override
				public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {
				}
			});
		} catch (UnsupportedOSVersionException e) {
			Error.processException("Helpshift", e);
		}
	}

	public static void requestUnreadMessageCount() {
		// Posts the request to the main looper, so callers on any thread, such as the GL thread,
		// can use this method.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Helpshift.requestUnreadMessageCount(true);
			}
		});
	}

	public static void show() {
		int userMoneyPaid = getUserMoneyPaid();
		int contactUsThreshold = getContactUsThreshold();
		int servicePriorityLevel = getServicePriorityLevel();

		String userName = getFacebookUserName();
		String userEmail = getFacebookUserEmail();
		String deviceId = CoffeeShop.getDeviceIdString();
		String userId =  getPlayerId();

		String teamId = getPlayerTeamId();
		String level = getPlayerLevel();
		String creationTime = getPlayerCreationTime();
		String facebookId = getFacebookUserId();

		String userPaidGroup = getUserPaidGroup();

		Helpshift.setLanguage(getLanguageCode());

		Map<String, String> user = new HashMap<>();
		user.put("userName", userName);
		user.put("userId", userId);
		user.put("userEmail", userEmail);
		// The device id string is sent as the auth token, so it must be set before login.
		user.put("userAuthToken", deviceId);

		Map<String, String> customData = new HashMap<>();
		customData.put("Device Uuid", deviceId);
		customData.put("Facebook Id", facebookId);
		customData.put("Money Paid", Integer.toString(userMoneyPaid));
		customData.put("Player Level", level);
		customData.put("Player Creation Time", creationTime);
		customData.put("Player Team Id", teamId);
		customData.put("Service Level Priority", Integer.toString(servicePriorityLevel));

		Map<String, Object> config = new HashMap<>();
		// Payments equal to the threshold count as reaching it: with a threshold of 20, paying 20
		// gives ALWAYS, while paying 19 enables Contact Us only after an answer is marked
		// unhelpful.
		if(userMoneyPaid >= contactUsThreshold) {
			config.put("enableContactUs", "ALWAYS");
		} else {
			config.put("enableContactUs", "AFTER_MARKING_ANSWER_UNHELPFUL");
		}
		config.put("customMetadata", customData);
		// Sends a one-element tag array holding the paid group name.
		config.put("tags", new String[] { userPaidGroup });

		// Logs in before opening the FAQs, so the session belongs to this user.
		Helpshift.login(user);
		Helpshift.showFAQs(CoffeeShop.getInstance(), config);
	}

	public static native void notification();

	public static native void responseUnreadMessageCount(int count);

	//must return language code
	public static native String getLanguageCode();

	//must return player user name
	public static native String getFacebookUserName();

	//must return facebook user email
	public static native String getFacebookUserEmail();

	//must return facebook user id
	public static native String getFacebookUserId();

	//must return player id
	public static native String getPlayerId();

	//must return team id
	public static native String getPlayerTeamId();

	//must return player level
	public static native String getPlayerLevel();

	//must return player creation time
	public static native String getPlayerCreationTime();

	//must return amount that user has paid
	public static native int getUserMoneyPaid();

	//must return name of user paid group (sent as a tag)
	public static native String getUserPaidGroup();

	//must return paid amount from which Contact Us is always enabled
	public static native int getContactUsThreshold();

	//must return priority level of user service
	public static native int getServicePriorityLevel();
}
