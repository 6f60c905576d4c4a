/*
 * Connects a native game engine, loaded from the game_shared library, to Android services and
 * third-party SDKs. onCreate stores the activity in a static instance field, and the static
 * methods that native code calls reach payment, notification, storage, device-id and mail helpers
 * through it, so most of them need onCreate to have run first. The lifecycle callbacks forward to
 * the Facebook bridge, the payment manager, the Google client and IronSource. Product and purchase
 * results go back to native code on the GL thread. Device identifiers are cached in static fields
 * and persisted in shared preferences.
 */
package com.norrivik.thirdpartylibs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ironsource.mediationsdk.IronSource;
import com.norrivik.analytics.AnalyticsUtil;
import com.norrivik.analytics.EventTracker;
import com.norrivik.coffeeshop.CoffeeShopApplication;
import com.norrivik.coffeeshop.RootChecker;
import com.norrivik.downloader.FileDownloader;
import com.norrivik.facebook.FacebookBridge;
import com.norrivik.googleplay.GooglePlayServicesClient;
import com.norrivik.mge.MGEApplication;
import com.norrivik.mge.MGECrashlytics;
import com.norrivik.mge.MGEGameActivity;
import com.norrivik.mge.MGESurfaceView;
import com.norrivik.payment.PaymentListener;
import com.norrivik.payment.PaymentManager;
import com.norrivik.reminder.NotificationScheduler;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Also acts as the PaymentListener handed to PaymentManager in onCreate, so onSkuUpdate and
 * onPurchase are its callbacks, and it receives runtime-permission results through
 * onRequestPermissionsResult.
 */
public class CoffeeShop extends MGEGameActivity implements PaymentListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Filled from Build.VERSION.SDK_INT in onCreate and checked in onWindowFocusChanged before the
	 * system UI flags are applied again.
	 */
	private int m_currentApiVersion;
	/**
	 * System UI visibility mask set on the decor view in onCreate, when focus returns, and
	 * whenever the fullscreen bit gets cleared.
	 */
	private final int UI_FLAG = 5895;
	/**
	 * Preference file for the notification permission flow; onRequestPermissionsResult writes both
	 * keys below, and shouldRequestNotifications reads them through
	 * isNotificationFirstRequestShowed and isNotificationWasGranted.
	 */
	public static final String NOTIFICATIONS_SHARED_PREFS = "NOTIFICATIONS_SHARED_PREFS";
	public static final String KEY_FIRST_REQUEST_SHOWED = "first_request_showed";
	public static final String KEY_NOTIFICATION_GRANTED = "notification_granted";

	private static final int RC_UNUSED = 5001;
	private static final int RC_SHARE_TO_MESSENGER = 5002;
	/**
	 * The only request code that onRequestPermissionsResult acts on; results for any other code
	 * are ignored.
	 */
	public static final int NOTIFICATIONS_PERMISSION_REQUEST_CODE = 112;
	public static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 113;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	protected static String mCachedStoryActionType;
	protected static String mCachedStoryDesc;
	protected static String mCachedStoryObjectType;
	protected static String mCachedStoryTitle;
	protected static String mCachedStoryUrl;
	/**
	 * Assigned once in the static initializer below.
	 */
	private static final List<String> PERMISSIONS;
	protected String mFacebookUserId;
	/**
	 * Created late in onCreate; onActivityResult checks it for null before forwarding to it.
	 */
	private GooglePlayServicesClient mGoogleClient = null;
	private FacebookBridge mFacebookBridge = null;
	private AdsDelegate mAdsDelegate = null;
	private CCPA mCCPA = null;
	/**
	 * Stays null until the asynchronous token request started in onCreate succeeds; a failed
	 * request leaves it null.
	 */
	private String mFCMToken = null;
	/**
	 * Looked up in onCreate; startLoadingAnimation shows it and stopLoadingAnimation hides it, and
	 * both allow it to be null.
	 */
	private View mSplashScreen = null;
	private DatabaseHelper mDatabaseHelper = null;
	/**
	 * Created only when null in onCreate, then driven by the lifecycle callbacks and by the static
	 * paymentSystem methods.
	 */
	private PaymentManager mPaymentSystem = null;
	/**
	 * Returns null while no activity has run onCreate; the same holds for the two accessors below.
	 */
	public static FacebookBridge getFacebookBridge()
	{
		if(CoffeeShop.getInstance() != null)
		return CoffeeShop.getInstance().mFacebookBridge;
		else return null;
	}
	public static GooglePlayServicesClient getGooglePlayServicesClient()
	{
		if(CoffeeShop.getInstance() != null)
			return CoffeeShop.getInstance().mGoogleClient;
		else return null;
	}
	public static CCPA getCCPABridge()
	{
		if(CoffeeShop.getInstance() != null)
			return CoffeeShop.getInstance().mCCPA;
		else return null;
	}

	/**
	 * Returns null until the FCM token fetch that onCreate starts has completed successfully.
	 */
	public static String getFCMToken()
	{
		return CoffeeShop.getInstance().mFCMToken;
	}

	private final String CACERT_PEM = "cacert.pem";

	/**
	 * Assigned in onCreate; every static bridge method reads activity state through this field.
	 */
	private static CoffeeShop instance = null;

	public static CoffeeShop getInstance()
	{
		return instance;
	}


	/**
	 * Returns the two-letter language of the current locale, or "en" while no instance exists.
	 */
	public static String getCurrentLanguage()
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		return instance != null ? instance.getResources().getConfiguration().locale.getLanguage() : "en";
	}

	/**
	 * Returns "" without an instance; with one, the value comes from the use_lang_pack string
	 * resource, which onCreate reads.
	 */
	public static String getCurrentLanguagePack()
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		return instance != null ? instance.mLanguagePackName : "";
	}
	private String mLanguagePackName = null;
	
	public static boolean isDeviceRooted() {
		return RootChecker.isDeviceRooted();
	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only mount or an unmounted state both give false.
	 */
	public static boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {	    	
	        return true;	        
	    } else {
	        return false;
	    }
	  }

	/**
	 * Falls back to "1.0.0" when there is no instance or the package lookup throws; onCreate
	 * splits this result on dots.
	 */
	public static String getCurrentVersion()
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		if (instance != null)
		{
			try
			{
				return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
			}
			catch (Exception e)
			{
				Error.processException(e);
			}
		}
		return "1.0.0";
	}

	/**
	 * Expansion-file path computed in onCreate; it stays null if that computation throws.
	 */
	private String mObbDataPath = null;

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and
	 * runnables posted to it run on the main thread.
	 */
	final Handler mHandler = new Handler();

	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Cleared only by dismissProgressDialog.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Saved into the instance state under PENDING_PUBLISH_KEY by onSaveInstanceState.
	 */
	private static boolean pendingPublishReauthorization = false;

	/**
	 * One preference file holds both the derived id (device_id) and the random id (gen_device_id).
	 */
	private static final String PREFS_DEVICE_ID_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
    private static final String PREFS_GEN_DEVICE_ID = "gen_device_id";
	/**
	 * Used as both the preference file name and the key inside it for the stored major.minor
	 * version.
	 */
	private static final String LAST_APP_VERSION = "last_app_version";

	/**
	 * Per-process caches that let repeated id requests skip the preference file.
	 */
	private static String mUuid;
    private static String mGeneratedUuid;

	/**
	 * Stays false until GetAdsLimitStatusTask posts its result; getConfigString reports it as
	 * "Yes" or "No".
	 */
	private static Boolean isLimitAdsTrckgEnabled = false;
	
	private boolean agcEnable;

	static {
        // Loading the library in the static initializer makes the native methods declared in this
        // class resolvable before any instance can call them.
        System.loadLibrary("game_shared");
        PERMISSIONS = Arrays.asList("publish_actions", "user_friends");
    }

	/**
	 * Wraps a billing ProductDetails so native code (through onSkuUpdateNative) can read id,
	 * title, description and price without depending on the billing types.
	 */
	public class SkuDetails
	{
		private ProductDetails mDetails;

		public SkuDetails(ProductDetails det)
		{
			mDetails = det;
		}

		public String getProductId()
		{
			return mDetails.getProductId();
		}

		public String getTitle()
		{
			return mDetails.getTitle();
		}

		public String getDescription()
		{
			return mDetails.getDescription();
		}

		/**
		 * In-app products read the one-time offer, and subscriptions read the first pricing phase
		 * of their first offer. Other product types, or any exception such as a missing offer or
		 * an empty list, give null.
		 */
		public String getPriceCurrencyCode()
		{
			try
			{
				if(mDetails.getProductType().equals(BillingClient.ProductType.INAPP))
					return mDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
				else if(mDetails.getProductType().equals(BillingClient.ProductType.SUBS))
				{
					// Whichever phase comes first in the first offer's list is reported, so a
					// leading introductory phase determines the currency and, in getPrice, the
					// price.
					ProductDetails.PricingPhase phase = mDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
					return phase.getPriceCurrencyCode();
				}
			}
			catch (Exception e)
			{
				Error.processException(e);
			}

			return null;
		}

		public String getPrice()
		{
			try
			{
				if(mDetails.getProductType().equals(BillingClient.ProductType.INAPP))
				return mDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
				else if(mDetails.getProductType().equals(BillingClient.ProductType.SUBS))
				{
					ProductDetails.PricingPhase phase = mDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
					return phase.getFormattedPrice();
				}
			}
			catch (Exception e)
			{
				Error.processException(e);
			}

			return null;
		}

		/**
		 * Micros are the price times 1,000,000, so 0.99 becomes 990000. The fallback of 0 means a
		 * missing price cannot be told apart from a free one.
		 */
		public long getPriceAmountMicros()
		{
			try
			{
				if(mDetails.getProductType().equals(BillingClient.ProductType.INAPP))
					return mDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
				else if(mDetails.getProductType().equals(BillingClient.ProductType.SUBS))
				{
					ProductDetails.PricingPhase phase = mDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
					return  phase.getPriceAmountMicros();
				}
			}
			catch (Exception e)
			{
				Error.processException(e);
			}

			return 0;
		}
	}

	public static void showGoogleAchievements()
	{

	}

	public static void showGoogleLeaderboard()
	{

	}

	public static void updateGooglePlayAchievement(String achievementID, int percent)
	{

	}

	/**
	 * With a non-null argument, the surface view resumes when the window gains focus and pauses
	 * when it loses focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(this.getSurfaceView() != null)
		{
			if(hasFocus)
			{
				this.getSurfaceView().onResume(true);
			}
			else
			{
				this.getSurfaceView().onPause(true);
			}
		}

        // The flags are applied again only when focus is gained, and only on API 19 and above.
        if(m_currentApiVersion>=Build.VERSION_CODES.KITKAT && hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(UI_FLAG);
        }
	}

	/**
	 * Each result goes to the payment manager and the Facebook bridge without filtering by request
	 * code; the Google client gets it only if it exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		mPaymentSystem.onActivityResult(this, requestCode, resultCode, data);
		mFacebookBridge.onActivityResult(requestCode, resultCode, data);

		if (mGoogleClient != null)
		{
			mGoogleClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static final String getAppName()
	{
		return getInstance().getResources().getString(R.string.app_name);

	}

	/**
	 * Converts seconds to milliseconds and maps id 0 to LOCAL_NOTIFICATION_CODE. For example, 90
	 * seconds with id 0 schedules id 123 after 90000 ms. Exceptions are printed and not rethrown.
	 */
	public static void startLocalNotification(String title, String tickerText, String message, String channel, long seconds, int notificationId)
	{
		try
		{
			Log.d("notification", "startLocalNotification " + channel + " t:" + message + " c:" + title + " s:" + Long.toString(seconds));

			if (notificationId == 0)
			{
				notificationId = LOCAL_NOTIFICATION_CODE;
			}

			long millis = seconds * 1000;
			NotificationScheduler.startLocalNotification(CoffeeShop.getInstance(), title, tickerText, message, channel, millis, notificationId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps id 0 the same way, so a notification started with id 0 can be cancelled with id 0.
	 */
	public static void cancelLocalNotification(int notificationId)
	{
		if (notificationId == 0)
		{
				notificationId = LOCAL_NOTIFICATION_CODE;
		}

		NotificationScheduler.cancelLocalNotification(CoffeeShop.getInstance(), notificationId);
	}

	public static boolean areNotificationsEnabled()
	{
		return NotificationScheduler.areNotificationsEnabled(CoffeeShop.getInstance());
	}

	/**
	 * Checks run in order: enabled notifications give false, a first prompt never shown gives
	 * true, and then the scheduler's verdict or an earlier grant gives true. For example, if the
	 * user granted earlier and later disabled notifications in settings, the grant flag makes this
	 * return true.
	 */
	public static boolean shouldRequestNotifications()
	{
		if (!isNotificationPermissionFlowAvailable()) {
			Log.v("RequestPermission", "shouldRequestNotifications isNotificationPermissionFlowAvailable = false");
			return false;
		}

		if (NotificationScheduler.areNotificationsEnabled(CoffeeShop.getInstance())) {
			return false;
		}

		if (!isNotificationFirstRequestShowed()) {
			Log.v("RequestPermission", "shouldRequestNotifications isNotificationFirstRequestShowed = false");
			return true;
		}

		if (NotificationScheduler.shouldRequestNotifications()) {
			return true;
		}

		if (isNotificationWasGranted()) {
			return true;
		}

		return false;
	}

	public static boolean isNotificationPermissionFlowAvailable()
	{
		Boolean isNotificationPermissionRequired = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			isNotificationPermissionRequired = true;
		}

		return true;
	}

	public static void goToDeviceNotificationSettings()
	{
		NotificationScheduler.goToDeviceNotificationSettings(CoffeeShop.getInstance());
	}

	public static void showPermissionRequestCustomView()
	{
		Log.v("RequestPermission", "showPermissionRequestCustomView");
		NotificationScheduler.showPermissionRequestCustomView(CoffeeShop.getInstance());
	}

	public static void showPermissionRequest()
	{
		Log.v("RequestPermission", "showPermissionRequest");
		NotificationScheduler.showPermissionRequest();
	}

	/**
	 * Reads from the activity's preferences, so it needs a live instance, and it defaults to false
	 * when the key was never written.
	 */
	public static Boolean isNotificationFirstRequestShowed()
	{
		Context context = getInstance();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_SHARED_PREFS, Context.MODE_PRIVATE);

		return prefs.getBoolean(KEY_FIRST_REQUEST_SHOWED, false);
	}

	public static Boolean isNotificationWasGranted()
	{
		Context context = getInstance();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_SHARED_PREFS, Context.MODE_PRIVATE);

		return prefs.getBoolean(KEY_NOTIFICATION_GRANTED, false);
	}

	/**
	 * Removes only the grant flag and keeps the first-request flag, so afterwards
	 * shouldRequestNotifications depends on the scheduler's answer.
	 */
	public static void removeNotificationGrandStatus()
	{
		Context context = getInstance();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs.contains(KEY_NOTIFICATION_GRANTED))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(KEY_NOTIFICATION_GRANTED);
			editor.apply();
		}
	}

    /**
     * Implemented in native code; onRequestPermissionsResult calls it with "system" before it
     * reports the actual result.
     */
    public native void onPermissionRequestDone(String source);
	public static native void permissionRequestResult(int result);

	/**
	 * Handles only the notification permission. It records the outcome in
	 * NOTIFICATIONS_SHARED_PREFS and reports 1 for granted or 0 for denied to native code through
	 * permissionRequestResult.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An empty result array, which a cancelled prompt produces, returns here, so the custom
		// view stays open and native code is not told.
		if (grantResults.length == 0) return;

		if (requestCode == NOTIFICATIONS_PERMISSION_REQUEST_CODE) {

			// The custom view is closed and native code is notified before the grant result is
			// read, so this happens for both outcomes.
			NotificationScheduler.closePermissionRequestCustomView();
			CoffeeShop.getInstance().onPermissionRequestDone("system");

			if (grantResults.length > 0)
			{
				int grantResult = grantResults[0];

				if (grantResult == PackageManager.PERMISSION_GRANTED)
				{
					Log.v("RequestPermission", "Notification permission granted");

					CoffeeShop instance = CoffeeShop.getInstance();
					Application application = instance.getApplication();
					SharedPreferences prefs = application.getSharedPreferences(NOTIFICATIONS_SHARED_PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// A grant sets both flags, so later checks see that the first prompt was shown
					// and that permission was granted.
					editor.putBoolean(KEY_FIRST_REQUEST_SHOWED, true);
					editor.putBoolean(KEY_NOTIFICATION_GRANTED, true);
					editor.apply();

					permissionRequestResult(1);

					// After a grant, this may open the exact-alarm settings screen when exact
					// alarms are not allowed.
					checkAlarmPermission(CoffeeShop.getInstance());
				}
				else if (grantResult == PackageManager.PERMISSION_DENIED)
				{
					Log.v("RequestPermission", "Notification permission denied");

					CoffeeShop instance = CoffeeShop.getInstance();
					Application application = instance.getApplication();
					SharedPreferences prefs = application.getSharedPreferences(NOTIFICATIONS_SHARED_PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// On a denial, the first-request flag is set only if it was not set yet and
					// the system would still show a rationale, which is the state after a first
					// plain denial.
					if (!isNotificationFirstRequestShowed())
					{
						if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
						{
							Log.v("RequestPermission", "Notification permission denied first time");
							editor.putBoolean(KEY_FIRST_REQUEST_SHOWED, true);
						}
					}

					// The grant flag is always cleared on denial, even when it was never set.
					editor.putBoolean(KEY_NOTIFICATION_GRANTED, false);
					editor.apply();

					permissionRequestResult(0);
				}
			}
		}
	}

	/**
	 * On API 31 and above, opens the system screen for exact-alarm access when it is missing.
	 * NEW_TASK lets the context be something other than an activity. Older versions do nothing.
	 */
	public static void checkAlarmPermission(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			boolean isExactAlarmAccessible = alarmManager.canScheduleExactAlarms();
			if (!isExactAlarmAccessible)
			{
				//Request the permission to schedule exact alarms.
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
				context.startActivity(intent);
			}
		}
	}


	/**
	 * Copies a file or directory tree recursively, creating target directories as needed and
	 * overwriting existing files; failures are reported as IOException, not through the return
	 * value.
	 */
	public static boolean copyDirectory(File sourceLocation , File targetLocation) throws IOException
	{
		boolean result = true;
		if (sourceLocation.isDirectory())
		{
			// A target directory that already exists is reused, and its extra files are left in
			// place.
			if (!targetLocation.exists() && !targetLocation.mkdirs())
			{
				throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++)
			{
				result = copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		}
		else
		{
			// make sure the parent directory of the target exists
			File directory = targetLocation.getParentFile();
			if (directory != null && !directory.exists() && !directory.mkdirs())
			{
				throw new IOException("Cannot create dir " + directory.getAbsolutePath());
			}

			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetLocation))
			{
				result = true;

				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				// The loop stops when read returns -1 at end of stream; each chunk is at most 1024
				// bytes.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
		}

		return result;
	}

	/**
	 * Deletes everything inside the given directory, emptying each subdirectory before removing
	 * it, but keeps the directory itself. For example, deleteFile(cacheDir) leaves an empty
	 * cacheDir.
	 */
	public static void deleteFile(File sourceLocation)
	{
		if(sourceLocation == null) return;
		
		String[] children = sourceLocation.list();
		for (int i=0; i<children.length; i++)
		{
			File file = new File(sourceLocation.getAbsolutePath() + "/" + children[i]);
			if(file.exists())
			{
				if(file.isDirectory())
					{
						deleteFile(file);
						file.delete();
					}
				else		
				file.delete();
			}
		}
	}

	/**
	 * Written by the background lookup threads started in onCreate or updateAdvertisingID, and
	 * polled by getAdvertisingClientID.
	 */
	String mDeviceUid="";
	boolean mAdsInitialized=false;
	
	/**
	 * Blocks the calling thread, checking every 500 ms, until a background lookup has set
	 * mAdsInitialized; then it returns the id it stored. Returns "" when no instance exists.
	 */
	public static String getAdvertisingClientID()
	{
		CoffeeShop instance = getInstance();
		if(instance!=null)
		{
			while(! instance.mAdsInitialized)
			{
				try 
				{
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					Thread.currentThread().interrupt();
				}
			}
			return instance.mDeviceUid;
		}
		return "";
	}
	
	/**
	 * Sets mDeviceUid before mAdsInitialized, so a poller that sees the flag set reads an id that
	 * is already assigned.
	 */
	private void updateAdvertisingID()
	{
        new Thread(new Runnable()
        {
			public void run()
			{				
			        mDeviceUid = AnalyticsUtil.getUserId(CoffeeShop.this);
			        mAdsInitialized=true;
			        Log.d("CoffeeShop", "updateAdvertisingID: " + mDeviceUid);				
			}
		  }
		).start();
	}

    //copy the restore folder into the given directory
    public static boolean tryRestoreProgress (String cacheDir)
    {
        // Returns true when there is no instance. Otherwise it copies the folder named by the
        // restore_folder resource into cacheDir and deletes the folder's contents only if the copy
        // did not throw.
        CoffeeShop instance = CoffeeShop.getInstance();
        if(instance == null) return true;

        String restoreFolder = instance.getResources().getString(R.string.restore_folder);


        File sourceF = new File(restoreFolder);
        File tergetF = new File(cacheDir);
        boolean res = true;
        try
        {
            res = copyDirectory(sourceF, tergetF);
            deleteFile(sourceF);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return res;
    }

	/**
	 * availMem is in bytes and is divided by 1048576 with truncation, so 1,610,612,736 bytes gives
	 * 1536.
	 */
	public static int getAvailableMemory()
	{
		ActivityManager actManager = (ActivityManager) CoffeeShop.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		int availableMb = (int) (memInfo.availMem / 1048576);
		Log.v("CoffeeShop", "Available Memory: " + availableMb + "MB");
		return availableMb;
	}
	
    public static void inviteThroughFB() {
    }

	public static void shareContent()
	{
	}

	/**
	 * Does not close either stream; extractCACert closes both in its finally block.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Copies the CA bundle asset into the cache directory unless a file of the same length is
	 * already there; only the length is compared. openFd needs the asset to be stored
	 * uncompressed, and if it throws the method just logs.
	 */
	private void extractCACert()
	{
		AssetManager am = this.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;
    	try
    	{
    		AssetFileDescriptor fileDescriptor = am.openFd(CACERT_PEM);
            Long sourceFileSize = fileDescriptor.getLength();

            fileDescriptor.close();
            
    		File outFile = new File(getCachePath(), CACERT_PEM);

    		if (outFile.exists())
    		{
    			long destinationFileSize = outFile.length();
    			
    			if (sourceFileSize.equals(destinationFileSize))
    			{
    				return;
    			}
    			
    			// A file with a different length is removed before the fresh copy is written.
    			outFile.delete();
    		}

    		inputStream = am.open(CACERT_PEM);
    		outputStream = new FileOutputStream(outFile);
    		Log.d("CoffeeShop", getCachePath() + CACERT_PEM);
    		copyFile(inputStream, outputStream);
    	}
    	catch (Exception e)
    	{
    		Log.d("CoffeeShop", "Exception " + CACERT_PEM);
	  	}
		finally
		{
		    try
		    {
		    	if (inputStream != null)
					inputStream.close();
		        if (outputStream != null)
		            outputStream.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Guarded by synchronizing on the list itself; addTickListener skips listeners that are
	 * already in it.
	 */
	private final List<ActivityTickListener> listeners = new ArrayList<ActivityTickListener>();
	
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		ActivityLifecycle.init(this.getApplication(), this);

		// Analytics collection is switched on and both analytics and ad storage consent are set to
		// granted when the activity is created.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new HashMap<>();
		consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
		consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
		mFirebaseAnalytics.setConsent(consent);

		OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");

		// Tapping a OneSignal notification passes its id and launch URL to native
		// pushNotification; the tap is ignored if no instance exists.
		OneSignal.getNotifications().addClickListener((INotificationClickEvent event) -> {
			CoffeeShop coffeeShop = CoffeeShop.getInstance();

			if (coffeeShop != null) {
				INotification notification = event.getNotification();
				coffeeShop.pushNotification(notification.getNotificationId(), notification.getLaunchURL());
			}
		});

		mSplashScreen = findViewById(R.id.splashScreen);

    	// Steps later in this method, such as getGeneratedDeviceId and getCurrentVersion, read
    	// instance, so this assignment has to stay ahead of them.
    	instance = this;

    	mDatabaseHelper = DatabaseHelper.getHelper(this);
    	
 		// An existing bridge is kept, so only the first onCreate constructs one.
 		if (mFacebookBridge == null)
		{
			mFacebookBridge = new FacebookBridge(this);
		}

		mFacebookBridge.onCreate();
    	// The OneTrust callbacks tell native code whether CCPA consent setup succeeded, through
    	// initializedCCPANative.
    	mCCPA = new CCPA(this, new OTCallback()
			{
				@Override
				public void onSuccess(OTResponse response)
				{
					Log.i("CCPA", "Init success");
					CoffeeShop.this.initializedCCPANative(true);
				}
				@Override
				public void onFailure(OTResponse response)
				{
					Log.i("CCPA", "Init error " + response.getResponseMessage());
					CoffeeShop.this.initializedCCPANative(false);
				}
			});

		// Requests the FCM token asynchronously; getFCMToken returns null until this listener
		// stores a successful result.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>()
				{
					@Override
					public void onComplete(Task<String> task)
					{
						if (!task.isSuccessful())
						{
							Log.d("CoffeeShop", "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();
						CoffeeShop.this.mFCMToken = token;
					}
				});

		Intent intent = getIntent();
		// A "push" bundle extra in the launch intent is logged to Facebook as a push-notification
		// open.
		Bundle extras = intent.getBundleExtra("push");
		if(extras != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Log.d("fb-push", "Facebok push");
			logger.logPushNotificationOpen(extras, intent.getAction());
		}
		else Log.d("fb-push", "Facebok push empty bunlde");

		ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		Log.v("neom", "mema " + memInfo.availMem / 1024 / 1024);

		m_currentApiVersion = Build.VERSION.SDK_INT;
		getWindow().getDecorView().setSystemUiVisibility(UI_FLAG);

		final View decorView = getWindow().getDecorView();
		// Whenever the fullscreen bit is cleared, for example when the user reveals the system
		// bars, the listener puts the full flag set back.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{

			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					decorView.setSystemUiVisibility(UI_FLAG);
				}
			}
		});

		// Runs off the main thread, which the advertising-id API needs, and fills
		// isLimitAdsTrckgEnabled when it finishes.
		new GetAdsLimitStatusTask().execute();
        
        EventTracker.initInstance(this);

		AppsFlyerConversionListener conversionDataListener  =new AppsFlyerConversionListener(){
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String attrName : conversionData.keySet())
					Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
			}
			@Override
			public void onConversionDataFail(String errorMessage) {
				Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				for (String attrName : attributionData.keySet())
					Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
			}

		};

		// AppsFlyer is initialised with the key from resources, its customer id is set to the
		// generated device id, and then it is started; the conversion listener only logs.
		String appsFlyerKey=getResources().getString(R.string.AppsFlyerKey);
		AppsFlyerLib.getInstance().init(appsFlyerKey, conversionDataListener, this);
		AppsFlyerLib.getInstance().setCustomerUserId(getGeneratedDeviceId());
		AppsFlyerLib.getInstance().start(this);


    	// Both branches start a background lookup that fills mDeviceUid and sets mAdsInitialized;
    	// only updateAdvertisingID also logs the id.
    	if (CoffeeShopApplication.isCollectAnalyticsAvailable())
    	{
    	        new Thread(new Runnable()
    	        {
    				public void run()
    				{				
    				        mDeviceUid = AnalyticsUtil.getUserId(CoffeeShop.this);
    				        mAdsInitialized=true;
    				}
    			  }
    			).start();
    	}
    	else
    	{
    		updateAdvertisingID();
    	}
    	    	    	
    	// Moves user data from the old fixed external path into the shared path when the old
    	// directory has more than one entry.
    	File oldDir = new File("/sdcard/Android/data/com.norrivik.coffeeshop/CoffeeF2P");
    	File newDir = new File(getSharedPath());	
    
    	// Only logs when the directory is missing; nothing here creates it.
    	if (! newDir.exists()) 
    	{
    		Log.d("CoffeeShop", "Can't create shared storage");
    	}
    	
    	if (oldDir.exists() && oldDir.getAbsolutePath() != newDir.getAbsolutePath() && oldDir.listFiles().length > 1)
    	{
    		MGECrashlytics.messageLogged("Moving user data from " + oldDir.getPath() + " to path " + newDir.getPath());

    		try
			{
				copyDirectory(oldDir, newDir);
				deleteFile(oldDir);
			} catch (IOException e)
			{
				Error.processException(e);
			}

    	}

		// Stores only major.minor, so "2.7.3" is saved as "2.7". A change to either part clears
		// the cache directory's contents, while a patch change does not. versionName must contain
		// a dot, or verArray[1] throws.
		SharedPreferences prefs = this.getSharedPreferences(LAST_APP_VERSION, MODE_PRIVATE); //Use this object to get and set values
		String last_app_ver = prefs.getString(LAST_APP_VERSION, "");
		String appVersion = getCurrentVersion();
		String[] verArray = appVersion.split("\\.");
		appVersion = verArray[0] + "." + verArray[1];
		if (!last_app_ver.equals(appVersion))
		{
			try
			{
				File cacheDir = new File(getCachePath());
				if (cacheDir.exists())
				{
					deleteFile(cacheDir);
				}
			}
			catch (Exception e)
			{
				Error.processException(e);
			}

			//Setting the last Version Code to the latest updated value
			prefs.edit().putString(LAST_APP_VERSION, appVersion).apply();
		}

    	// Shows the splash view; native code hides it later through stopLoadingAnimation.
    	startLoadingAnimation();

		// OBB file data
    	try
    	{
    	  // The true argument selects the main expansion file, and the name is built from the
    	  // installed versionCode.
    	  mObbDataPath = com.google.android.vending.expansion.downloader.Helpers.generateSaveFileName(this, 
    	  com.google.android.vending.expansion.downloader.Helpers.getExpansionAPKFileName(this, true, this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));
    	  MGECrashlytics.messageLogged("Use data " + mObbDataPath);
    	} 
    	catch (Exception e)
    	{
    		Error.processException(e);
    	}

    	// onResume calls this client without a null check, so it must be created in onCreate.
    	mGoogleClient = new GooglePlayServicesClient();
              
    	if (mPaymentSystem == null)
    	{
    		mPaymentSystem = new PaymentManager(this, this);
    	}
    	    	
    	mPaymentSystem.onCreate();

        Log.d("MGE", getResources().getConfiguration().locale.getLanguage());
        
        mLanguagePackName = getResources().getString(R.string.use_lang_pack);


		// Get key hashes
        try
		{
			// Logs a base64 SHA-1 hash of each signing certificate for the package named here; any
			// failure is ignored.
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.norrivik.coffeeshop", PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {

		}

		// Awards are loaded from the raw resource only when the amazon_game_circle_enabled string
		// is exactly "1".
		String agcEnabled = getResources().getString(R.string.amazon_game_circle_enabled);
		agcEnable = agcEnabled.equals("1");

		if (agcEnable)
		{
			InputStream in = getResources().openRawResource(R.raw.awards);
        	AwardsHelper.getHelper().loadConfig(in);
		}

		mAdsDelegate = new AdsDelegate();
		mAdsDelegate.init();
	}

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

    	mFacebookBridge.onDestroy();
    	mPaymentSystem.onDestroy();
    
    }
        
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
    	super.onSaveInstanceState(savedState);
    	savedState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }
    

    
    
    @Override
    protected void onNewIntent (Intent intent) 
    {
    	try
    	{
	        // При переходе на эту активити из приложения, ссылка будет
	        // содержаться в intent'e.
	    	super.onNewIntent(intent);        

	        // setIntent makes handleDeepLink, which reads getIntent(), see this new intent instead
	        // of the launch intent.
	        setIntent(intent);
	        
	        Log.d(LOG_TAG, "onNewIntent");
			handleDeepLink();
    	}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onNewIntent error", e);
			Error.processException(e);
		}	    
    }    

    /** onStart. */
    @Override
    public void onStart()
    {
        // Because handleDeepLink reads getIntent(), every start processes the current intent's
        // link again. extractCACert runs on every start and returns early when the cached copy has
        // the same length.
        try
        {
            super.onStart();

            Log.d(LOG_TAG, "onStart");

			handleDeepLink();

            extractCACert();
             
            mFacebookBridge.onStart();
            mPaymentSystem.onStart();
        }
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onStart error", e);
			Error.processException(e);
		}

    }
   
    
    
	/** onStop. */
    @Override
    public void onStop()
    {
    	// Exceptions from stopping the payment manager or the bridge are discarded without
    	// logging.
    	try
    	{
    		super.onStop(); 
    		
    		mPaymentSystem.onStop();
    		mFacebookBridge.onStop();
    	} 
    	catch (Exception e)
    	{
    	}
    }
    
    

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/** onPause. */
    @Override
    public void onPause()
    {    	
        super.onPause();
	    	
        mFacebookBridge.onPause();
        mPaymentSystem.onPause();
        IronSource.onPause(this);


    }
    
    /** onResume. */
    @Override
    public void onResume()
    {
        // Facebook app activation runs only when analytics collection is allowed and the
        // application instance exists.
        super.onResume();
        if (CoffeeShopApplication.isCollectAnalyticsAvailable() && MGEApplication.getInstance() != null)
        	AppEventsLogger.activateApp(MGEApplication.getInstance());
        
        mFacebookBridge.onResume();
        mPaymentSystem.onResume();
        
        mGoogleClient.onResume(this);

        IronSource.onResume(this);
    }
  
    /**
     * The "dynamic_link" extra wins over the intent data. For the mycafegame scheme, a campaign
     * longer than 45 characters becomes the query of an API-host URL, and a shorter one becomes a
     * path on the link host. Only an API-host URL reaches native code, as its encoded query, so a
     * 10-character campaign is dropped.
     */
    private void handleDeepLink()
    {
		String deepLink = null;
		
		deepLink = getIntent().getStringExtra("dynamic_link");
		
		if(deepLink == null)
		{
			deepLink = getIntent().getDataString();
			if(deepLink != null)
			{
				Uri inUri = Uri.parse(deepLink);
				if(inUri != null)
				{
					String scheme = inUri.getScheme();
					if("mycafegame".equals(scheme))
					{
						String campaign = inUri.getQueryParameter("campaign");
						if(campaign != null)
						{
							if(campaign.length() > 45)
							deepLink = "http://api.game-studio.example/?" + campaign;
							else
							deepLink = "http://link.game-studio.example/" + campaign; 
						}							
					}
				}
			}
		}	  

		if (deepLink == null)
		{
			return;
		}
		
		Uri uri = Uri.parse(deepLink);
		
		if (uri == null)
		{
			return;
		}
		
		if("api.game-studio.example".equals(uri.getHost()))
		{
			setDeepLinkEncoded(uri.getEncodedQuery());
		}
	}
    
	/**
	 * Returns false when no payment manager was created.
	 */
	public static boolean paymentSystemIsAvailable()
	{
		if (CoffeeShop.getInstance().mPaymentSystem != null)
		{
			return CoffeeShop.getInstance().mPaymentSystem.isAvailable();
		}
		
		return false;
	}
	
	/**
	 * Arrays.asList wraps the array as a fixed-size list without copying it.
	 */
	public static boolean paymentSystemQuerySku(String[] skus, boolean forceUpdate)
	{
		return CoffeeShop.getInstance().mPaymentSystem.querySku(Arrays.asList(skus), forceUpdate);	
	}
	
	public static boolean paymentSystemBuySku(String sku)
	{
		return CoffeeShop.getInstance().mPaymentSystem.buySky(sku, CoffeeShop.getInstance());
	}
	
	public static void paymentSystemAcknowledge(String sku)
	{
		CoffeeShop.getInstance().mPaymentSystem.acknowledge(sku);
	}

	public static void paymentSystemConsume(String sku)
	{
		CoffeeShop.getInstance().mPaymentSystem.consume(sku);
	}

	/**
	 * Runs the pending-purchase check on the UI thread, whatever thread the native caller is on.
	 */
	public static void paymentSystemCheckPendingPurchases()
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				instance.mPaymentSystem.checkPendingPurchases();
			}
		});
	}

	/**
	 * Wraps each product in SkuDetails and makes one native call per product on the GL thread, in
	 * list order.
	 */
	public void onSkuUpdate(List<ProductDetails> inventory)
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run()
			{
				for (ProductDetails df : inventory)
				{
					onSkuUpdateNative(new SkuDetails(df));
				}
			}
		});
	}	
	
	private native void onSkuUpdateNative(SkuDetails item);

	/**
	 * Hands the state and purchase to native code on the GL thread through final locals captured
	 * by the runnable.
	 */
	public void onPurchase(int purchaseState, Purchase purchaseInfo)
	{
		final Purchase purchase = purchaseInfo;
		final int state = purchaseState;
		
		runOnGLThread (new Runnable(){
			
			@Override
			public void run()
			{
				onPurchaseNative(state, purchase);
			}
		});
	}
	
	
	private native void onPurchaseNative(int purchaseState, Purchase purchaseInfo);
		
	public void addTickListener(ActivityTickListener tickListener)
	{
		try 
		{
			synchronized (this.listeners) 
			{
				if (!this.listeners.contains(tickListener)) 
				{
					this.listeners.add(tickListener);
				}
				
			}
		}
		catch (Exception e) 
		{
			Error.processException("addListener", e);
		}
	}
	
	public void removeTickListener(ActivityTickListener tickListener)
	{
		try 
		{
			synchronized (this.listeners) 
			{
				this.listeners.remove(tickListener);
			}
		}
		catch (Exception e) 
		{
			Error.processException("removeListener", e);
		}
	}

	/**
	 * Returns true for an empty subset, and false as soon as one element is missing from the
	 * superset.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
		for (String string : subset)
		{
			if (!superset.contains(string)) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds newline-separated diagnostics: device id, OS version, device, app version and
	 * language always appear. Lines for the stored keys appear only when localStorageHas finds
	 * them, and the IDFA comes last. It needs a live instance.
	 */
	private static String getEmailDetails()
	{
		StringBuilder out = new StringBuilder();
		String lang = instance.getResources().getConfiguration().locale.getLanguage();
		
		out.append( String.format( "\n UUID %s.", getDeviceIdString()));
		out.append( String.format( "\n Android ver: %s", Build.VERSION.RELEASE));
		out.append( String.format( "\n Device: %s" , getDeviceName()));
		out.append( String.format( "\n Application ver: %s", getCurrentVersion() ));		
		out.append( String.format( "\n Lang: %s", lang ));
		
		if(localStorageHas("FacebookUserId"))
		{
			out.append(String.format("\n fbid: %s", localStorageGet("FacebookUserId")));
		}
		if(localStorageHas("PlayerID"))
		{
			out.append(String.format("\n PlayerID: %s", localStorageGet("PlayerID")));
		}
		if(localStorageHas("CppServerVersion"))
		{
			out.append(String.format("\n CppServerVersion: %s", localStorageGet("CppServerVersion")));
		}
		if(localStorageHas("EventProcessorCodeVersion"))
		{
			out.append(String.format("\n EventProcessorCodeVersion: %s", localStorageGet("EventProcessorCodeVersion")));
		}
		if(localStorageHas("MyTeamID"))
		{
			out.append(String.format("\n MyTeamID: %s", localStorageGet("MyTeamID")));
		}
		out.append(String.format("\n IDFA: %s", getIDFA()));
		
		return out.toString();
	}
	
	public static void sendMail(final String event_name)
	{
		sendMail(event_name, "", "", "");
	}
	
    /**
     * event_name selects the recipients, subject and default body. An unknown name leaves one
     * empty recipient and an empty subject. The screenshot and metrics paths become attachments
     * when they are not empty.
     */
    public static void sendMail(final String event_name, String body, final String screenshotPath, final String metricsPath)
    {
    	Log.d("sendmail", "sendMail() entered, event_name: "+event_name);
    	
		String application_version = "";
		String [] to={""};
		String subject = "";
		String defaultBody = "";
		// Get the application's version from the AndroidManifest.xml
		try
		{
			PackageInfo pinfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			application_version = pinfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("sendmail", e.getMessage());
			
		}
		
		// Support
		if(event_name.equals("support"))
		{
			to = instance.getResources().getStringArray(R.array.support_address);
			String subjectString = instance.getResources().getString(R.string.support_subject);
			String bodyString = instance.getResources().getString(R.string.support_body);
			subject = String.format(subjectString, application_version);
			defaultBody = String.format("%s%s", bodyString, getEmailDetails());
		}
		else if (event_name.equals("tellafriend"))
		{
			subject = instance.getResources().getString(R.string.tellafriend_subject);
			defaultBody = instance.getResources().getString(R.string.tellafriend_body);
		}
		else if (event_name.equals("subscribe"))
		{
			to = instance.getResources().getStringArray(R.array.subscribe_address);
			subject = instance.getResources().getString(R.string.subscribe_subject);
			defaultBody = instance.getResources().getString(R.string.subscribe_body);
		}
		else if (event_name.equals("feedback"))
		{
			to = instance.getResources().getStringArray(R.array.feedback_address);
			String subjectString = instance.getResources().getString(R.string.feedback_subject);
			String bodyString = instance.getResources().getString(R.string.feedback_body);
			subject = String.format(subjectString, application_version);
			defaultBody = String.format("%s%s", bodyString, getEmailDetails());
		}
		else if (event_name.equals("send_logs"))
		{
			to = instance.getResources().getStringArray(R.array.send_logs_address);
			subject = instance.getResources().getString(R.string.send_logs_subject);
			defaultBody = getEmailDetails();
		}
		// A non-empty body passed by the caller replaces the default body for the event.
		if (body.isEmpty())
			body=defaultBody;

		try {
			// Create email callback intent.
			Intent mailLink = new Intent(Intent.ACTION_SEND_MULTIPLE);
			String to_string = "mailto:";
			// Each address is encoded and followed by ";", so two addresses a and b give
			// "mailto:a;b;?subject=...&body=...".
			for (int i = 0; i < to.length; i++)
			{
				to_string = to_string + Uri.encode(to[i]) + ";";
			}
			to_string = to_string + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
			mailLink.setData(Uri.parse(to_string));
			PackageManager pm = instance.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(mailLink, 0);
			if (!list.isEmpty())
			{
			}
			else
			// There are no apps that support email callbacks on phone.
			{
				// When nothing resolves the mailto intent, a plain-text intent is built instead,
				// and it carries only the first recipient.
				mailLink = new Intent(Intent.ACTION_SEND_MULTIPLE);
				mailLink.setType("text/plain");
				mailLink.putExtra(Intent.EXTRA_EMAIL, new String[] { to[0] });
				mailLink.putExtra(Intent.EXTRA_SUBJECT, subject);
				mailLink.putExtra(Intent.EXTRA_TEXT, body);
			}
			
			// On API 24 and above, attachments use content URIs from FileProvider, so this
			// authority must match a provider declared in the manifest; older versions use file
			// URIs.
			final String authorities = instance.getPackageName() + ".provider";
			ArrayList<Uri> uris = new ArrayList<>();
			if(! screenshotPath.isEmpty())
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					uris.add(FileProvider.getUriForFile(CoffeeShop.getInstance(), authorities, new File(screenshotPath)));
				else
					uris.add(Uri.fromFile(new File(screenshotPath)));
			}
			if(! metricsPath.isEmpty())
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					uris.add(FileProvider.getUriForFile(CoffeeShop.getInstance(), authorities, new File(metricsPath)));
				else
					uris.add(Uri.fromFile(new File(metricsPath)));
			}
			if(! uris.isEmpty())
			mailLink.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			try {
				// Open email client to send email.
				instance.startActivity(Intent.createChooser(mailLink,"Send mail..."));
				Log.d("CoffeeShop","Finished sending email...");
			}
			// There is no email client installed.
			catch (ActivityNotFoundException ex)
			{
				Log.d("CoffeeShop","There is no email client installed.");
				ex.printStackTrace();
			}
			// Cannot send mail coz more likely permissions aren't granted
			//by user or by default
			catch (RuntimeException ex)
			{
				Log.d("CoffeeShop","Cannot send mail coz more likely permissions " +
						"aren't granted.");
				ex.printStackTrace();
			}
			
		}
		finally
		{
			Log.d("CoffeeShop","Error has occurred while mail sending");
		}
	}


	/**
	 * Named keys return device facts, and "att_status" is always "". Any other name is looked up
	 * as a string resource, so "app_name" returns the app's name and an unknown name returns "",
	 * as does a call with no instance.
	 */
	static final String getConfigString(String name) throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		String result = "";
		if (instance == null) return result;

		if (name.equals("brand"))
		{
			result = Build.MANUFACTURER;
		}
		else if (name.equals("category"))
		{		
			result = isTablet() ? "tablet" : "mobile";
		}
		else if (name.equals("limited_ad_tracking"))
		{
			result = isLimitAdsTrckgEnabled ? "Yes":"No";
		}
		else if (name.equals("marketing_name"))
		{
			result = getDeviceName();
		}
		else if (name.equals("model_name"))
		{
			result = Build.MODEL;
		}
		else if (name.equals("os_version"))
		{
			result = String.valueOf(Build.VERSION.RELEASE);
		}
		else if (name.equals("device_id"))
		{
			result = getDeviceIdString();
		}
        else if (name.equals("gen_device_id"))
        {
            result = getGeneratedDeviceId();
        }
		else if (name.equals("dpi"))
		{
			result = String.valueOf(instance.getResources().getDisplayMetrics().densityDpi);
		}
		else if (name.equals("att_status"))
		{
			result = "";
		}
		else if (name.equals("wifi"))
		{
			result = iskWifiOnAndConnected() ? "Yes" : "No";
		}
		else if (name.equals("screen_width"))
		{
			result = String.valueOf(instance.getResources().getDisplayMetrics().widthPixels);
		}
		else if (name.equals("screen_height"))
		{
			result = String.valueOf(instance.getResources().getDisplayMetrics().heightPixels);
		}
		else
		{
			String package_name = instance.getPackageName();
			int resource_id = instance.getResources().getIdentifier(name, "string", package_name);
			
			if (resource_id != 0)
			{
				result = instance.getResources().getString(resource_id);
			}
		}
		
		return result;
	}
	
	/**
	 * A network id of -1 means Wi-Fi is on but not associated with a network, which counts as not
	 * connected.
	 */
	public static boolean iskWifiOnAndConnected()
	{
        WifiManager wifiManager = (WifiManager)instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) 
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getNetworkId() != -1;
        } 
        
        return false;
    }
	
	/**
	 * Screen size in inches is pixels divided by dpi on each axis. For example, 1080x1920 at 480
	 * dpi is 2.25 by 4 inches with a diagonal of about 4.59, so it counts as mobile, while
	 * 1600x2560 at 320 dpi has a diagonal of about 9.43, so it counts as a tablet.
	 */
	public static boolean isTablet()
	{
		boolean result = false;
		try
		{
			DisplayMetrics displayMetrics = instance.getResources().getDisplayMetrics();
			float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
			float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
			double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			result = diagonalInches >= 6.0;
		} 
		catch (Throwable t)
		{
			Log.e("Get screen size failed", t.toString());
		}
		
		return result;
	}

	/**
	 * Returns the cached id if there is one, then the stored one. Otherwise it derives an id from
	 * the Android ID, or else the telephony id, or else a random UUID.
	 */
	public static String getDeviceIdString()
	{
		if (mUuid != null)
		{
			return mUuid;
		}

		// Returns "" without caching it, so a later call made once an instance exists still
		// computes the id.
		if (instance == null) return "";

		SharedPreferences prefs = instance.getSharedPreferences(PREFS_DEVICE_ID_FILE, Context.MODE_PRIVATE);

		final String id = prefs.getString(PREFS_DEVICE_ID, null );

		if (id != null)
		{
			// Use the ids previously computed and stored in the prefs file
			mUuid = id;

		}
		else
		{

			final String androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);

			// Use the Android ID unless it's broken, in which case
			// fallback on deviceId,
			// unless it's not available, then fallback on a random
			// number which we store to a prefs file
			try
			{
				// Any Android ID other than the single value compared here is hashed into a
				// name-based UUID, so the same Android ID always gives the same UUID. That one
				// value, or no Android ID, sends the code to the telephony id, and then to a random UUID.
				if (androidId != null && !"9774d56d682e549c".equals(androidId))
				{
					mUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();

				}
				else
				{
					final String deviceId = ((TelephonyManager)instance.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
					mUuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
				}
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}

			// Persisting the result keeps even a random fallback stable across later launches.
			prefs.edit().putString(PREFS_DEVICE_ID, mUuid).apply();
		}

		return mUuid;
	}

    /**
     * A random UUID unrelated to the hardware; onCreate gives it to AppsFlyer as the customer id.
     * It is written back to preferences on every call that is not served from the static cache.
     */
    public static String getGeneratedDeviceId()
    {
        if (mGeneratedUuid != null)
        {
            return mGeneratedUuid;
        }

        if (instance == null) return "";

        SharedPreferences prefs = instance.getSharedPreferences(PREFS_DEVICE_ID_FILE, Context.MODE_PRIVATE);

        final String id = prefs.getString(PREFS_GEN_DEVICE_ID, null );

        if (id != null)
        {
            // Use the ids previously computed and stored in the prefs file
            mGeneratedUuid = id;

        }
        else
        {
            mGeneratedUuid = UUID.randomUUID().toString();
        }

        prefs.edit().putString(PREFS_GEN_DEVICE_ID, mGeneratedUuid).apply();

        return mGeneratedUuid;
    }

    public void onLowMemory()
    {
        super.onLowMemory();

        // Native code is told about low memory before the heap figures are logged.
        onLowMemoryMGE();
        
		Log.d("WARN", "onLowMemory warning:");
		Log.d("WARN", "  Runtime.getRuntime().maxMemory(): " + Long.toString(Runtime.getRuntime().maxMemory()) );
		Log.d("WARN", "  Runtime.getRuntime().totalMemory(): " + Long.toString(Runtime.getRuntime().totalMemory()) );
		Log.d("WARN", "  Runtime.getRuntime().freeMemory(): " + Long.toString(Runtime.getRuntime().freeMemory()) );
		
    }
        
    private native void initializedCCPANative(boolean result);
	private native void pushNotification(String notificationId, String additionalData);
	private native void setDeepLink(String deepLink);
	private native boolean setDeepLinkEncoded(String deepLink);


	/**
	 * On the UI thread, it waits one second, then finishes the activity, calls onStop directly and
	 * ends the process. It does nothing if no instance exists or the activity is already
	 * finishing.
	 */
	public static void exitApp() 
	{
		getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				if (CoffeeShop.getInstance() != null && !CoffeeShop.getInstance().isFinishing()) 
				{
					try
					{
						Thread.sleep(1000);
						CoffeeShop.getInstance().finish();
						CoffeeShop.getInstance().onStop();
						System.runFinalization();
						System.exit(0);
						
						
					} catch (Exception e)
					{
						Error.processException("exit()", e);
					}
				}
			
			}
		});
	}

	
	public static void throwExceptionWithYesNoDialog(final String message)
	{
		MGECrashlytics.logException(new Exception("Exception dialog: " + message));
		
		// Pauses and locks the surface view before the dialog appears, so the game stops rendering
		// behind it.
		MGESurfaceView view = getInstance().getSurfaceView();		
		if(view != null)
		{
			view.onPause(true);
			view.lock();
		}
		
		getInstance().runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				if(CoffeeShop.getInstance() != null && !CoffeeShop.getInstance().isFinishing()) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(CoffeeShop.getInstance());
					builder.setTitle("Error");
					builder.setMessage(R.string.send_error_text);
					
					// Yes builds a crash-report email from the message plus getEmailDetails and
					// opens a chooser for it; both Yes and No then call exitApp.
					builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
							{
	
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									String message_to_send = message;
									message_to_send = message_to_send + CoffeeShop.getEmailDetails();
									String application_version = "";
									// Get the application's version from the AndroidManifest.xml
									try
									{
										PackageInfo pinfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
										application_version = pinfo.versionName;
									} 
									catch (PackageManager.NameNotFoundException e)
									{
										Log.e("sendmail", e.getMessage());
										
									}
					
									String[] to = instance.getResources().getStringArray(R.array.crash_log_address);
									String subjectString = instance.getResources().getString(R.string.crash_log_subject);
									String subject = String.format(subjectString, application_version);
									
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.setData(Uri.parse("mailto:"));
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message_to_send);
									
									try 
									{   
										instance.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
										Log.d("CoffeeShop","Finished sending email...");
									}	    
									catch (ActivityNotFoundException ex) 
									{    
										Log.d("CoffeeShop","There is no email client installed.");
									}
									
									dialog.dismiss();
	
									exitApp();
								}
							});
					
						builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() 
						{
	
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								exitApp();
								
							}
						});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}	
				
			}
				
		});
	}


	public static void localStorageSet(String key, String value)
	{
		// getBytes uses the platform default charset, and localStorageGet decodes with the same
		// default, so a value round-trips unchanged.
		getInstance().mDatabaseHelper.saveFile(key, value.getBytes());
	}
	
	public static boolean localStorageHas(String key)
	{
		return getInstance().mDatabaseHelper.isExists(key);
	}
	
	public static void localStorageDel(String key)
	{
		getInstance().mDatabaseHelper.fileDelete(key);
	}

	/**
	 * getEmailDetails calls localStorageHas before each get.
	 */
	public static String localStorageGet(String key)
	{
		byte[] data = getInstance().mDatabaseHelper.getFile(key);
		
		String result = new String(data);
		
		return result; 
	}

	/**
	 * If the model already starts with the manufacturer name, only the model is capitalised;
	 * otherwise the manufacturer is capitalised and prefixed. The check is case-sensitive:
	 * manufacturer "acme" with model "X1" gives "Acme X1".
	 */
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}

	
	/**
	 * Returns "" for null or empty input and changes only the first character.
	 */
	private static String capitalize(String s)
	{
		if (s == null || s.length() == 0)
		{
			return "";
		}
		
		char first = s.charAt(0);
		
		if (Character.isUpperCase(first))
		{
			return s;
		}
		else
		{
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	@Override
    protected void attachBaseContext(Context newBase) 
    {
        super.attachBaseContext(newBase);
    }

	public static void downloadFile(final String address, final String fileName)
	{
		// Starts the download with execute and returns without waiting for it.
		FileDownloader downloadTask = new FileDownloader();
		downloadTask.execute(address, fileName);	
	}

	/**
	 * Returns "" if the lookup throws.
	 */
	public static String getIDFA()
	{
		String adId = "";
		try
		{
			adId = AnalyticsUtil.getIDFA(getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    return adId;
	}
	public static String getAFID()
	{
		return AppsFlyerLib.getInstance().getAppsFlyerUID(CoffeeShop.getInstance());
	}
	
	/**
	 * Can be called from any thread, because the visibility change is posted to the UI thread.
	 */
	public static void stopLoadingAnimation()
	{
		Runnable action = new Runnable() {
			@Override
			public void run() {
				View splash = CoffeeShop.getInstance().mSplashScreen;
				if(splash != null) {
					splash.setVisibility(View.GONE);
				}
			}
		};
		CoffeeShop.getInstance().runOnUiThread(action);
	}

	public void startLoadingAnimation()
	{
		if(mSplashScreen != null && ! mSplashScreen.isShown()) {
			mSplashScreen.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when there is no instance or when onCreate could not compute the path.
	 */
	public static String getObbDataPath()
	{
		CoffeeShop instance = CoffeeShop.getInstance();
		if(instance != null)
		{
			return instance.mObbDataPath;
		}
		else
		{
			Log.e(LOG_TAG, "getDataPackPath()");
			return null;
		}
	}
	
	/**
	 * Replaces any existing file, writes with the platform default charset, and returns false on
	 * IOException.
	 */
	public static boolean writeFile(String path, String text)
	{
		try (FileWriter fstream = new FileWriter(path))
		{
			fstream.write(text);
			fstream.flush();
		} catch (IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Objects registered through addTickListener and removed through removeTickListener.
	 */
	public interface ActivityTickListener
    {
    	
    	void onBeginTick();
    	void onEndTick();
    }
    
	/**
	 * Queries the limit-ad-tracking setting in doInBackground. An IOException or a Play services
	 * exception leaves the result false, and onPostExecute stores the result in the static field
	 * on the UI thread.
	 */
	private class GetAdsLimitStatusTask extends AsyncTask<String, Integer, Boolean>
    {

        @Override
        protected Boolean doInBackground(String... strings)
        {
            Boolean isLimitAdsTracking = false;

            try
            {
                isLimitAdsTracking = AdvertisingIdClient.getAdvertisingIdInfo(CoffeeShop.this).isLimitAdTrackingEnabled();

            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e)
            {
                e.printStackTrace();
            }

            return isLimitAdsTracking;
        }

        @Override
        protected void onPostExecute(Boolean isLimitAdsTracking)
        {
            CoffeeShop.isLimitAdsTrckgEnabled = isLimitAdsTracking;

        }

    }
   
    public static final String LOG_TAG = "CoffeeShop";
    /**
     * Used instead of a notification id of 0 by startLocalNotification and
     * cancelLocalNotification.
     */
    private static final int LOCAL_NOTIFICATION_CODE = 123;

}
