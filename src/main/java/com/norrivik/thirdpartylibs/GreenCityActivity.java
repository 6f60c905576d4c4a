/*
 * Hosts the game's main Android activity. It loads the native libraries, checks the package
 * signature, moves old save folders to a new location, and connects Facebook sessions, Chartboost,
 * Pushwoosh, Amazon GameCircle, Flurry and Google Analytics to the activity lifecycle. Static
 * methods, many of which reach the live activity through the static instance field set in
 * onCreate, give callers without an activity reference access to notifications, mail, purchases,
 * analytics and world time. World time comes from a blocking query of time servers. When that
 * query fails, a no-internet dialog pauses and locks the render surface until a retry succeeds.
 * Each rendered frame notifies the registered tick listeners, and Facebook login results are
 * posted to native code on the GL thread.
 */
package com.norrivik.thirdpartylibs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import bolts.AppLinks;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.chartboost.sdk.Chartboost;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.analytics.AnalyticsSampleApp;
import com.norrivik.analytics.impl.GAEventTracker;
import com.norrivik.mge.exp.ActivityState;
import com.norrivik.expansions.ExpansionsManager;
import com.norrivik.facebook.NativeDelegate;
import com.norrivik.mge.MGEGameActivity;
import com.norrivik.parse.ParseDelegate;
import com.norrivik.payment.PaymentManager;
import com.norrivik.payment.PaymentTransaction;
import com.norrivik.reminder.LocalNotificationReciever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.net.time.TimeTCPClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GreenCityActivity extends MGEGameActivity {

	/**
	 * Preference key and file name under which getDeviceId_2 stores the device UUID it generates,
	 * so the same UUID is returned after a restart.
	 */
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String PREFS_DEVICE_ID_FILE = "device_id.xml";

	/**
	 * Asks time servers over TCP for the current time, one after another until one answers.
	 * getCurrentTime runs this on a worker thread because every attempt blocks on the network.
	 */
	private class CurrentWorldTime implements Callable<String> {
		
		public String call() {
			String server[] = {"time-d.nist.gov","time-c.nist.gov"};
			String result = "";

			TimeTCPClient client = new TimeTCPClient();
			// Each server gets a 10 second timeout, so a full failure can block for about twenty
			// seconds.
			client.setDefaultTimeout(10000);
			for (String servername : server) {
				try {
					client.connect(servername);
					// getDate returns a Date. Dividing its milliseconds by 1000 gives whole
					// seconds since the Unix epoch, returned as a decimal string. The break skips
					// the remaining servers once one has answered.
					long time = client.getDate().getTime() / 1000;
					result = java.lang.Long.toString(time);
					client.disconnect();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					// Every failure sets "-1", and a later success overwrites it. The method
					// therefore returns "-1" only when every server failed.
					result = "-1";
					try {
						// The client is disconnected on the failure path so the same client can
						// connect to the next server. An error while disconnecting is only
						// printed.
						client.disconnect();
					} catch (IOException e1) {e1.printStackTrace();}
				}
			}
			return result;
		}
    }

	
	/**
	 * Receives one call at the start and one at the end of every rendered frame, through the
	 * GameListener registered in onCreate. Register and unregister with addTickListener and
	 * removeTickListener.
	 */
	public interface ActivityTickListener {
		void onBeginTick();
		void onEndTick();
	}
	
	/**
	 * Runs once, when the class is initialized and before any instance exists. If a library cannot
	 * be found, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be loaded.
	 */
	static
	{
		System.loadLibrary("alc_shared_prebuilt");
		System.loadLibrary("curl_shared_prebuilt");
		System.loadLibrary("game_shared");
	}

	
	// Kills the process if the package is not signed with the expected certificate.
	private void verifySignature() {
		try {
			// Only the first signing certificate is compared, and the comparison uses
			// Signature.hashCode.
			Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (1961694519 != sigs[0].hashCode())
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				int x = 0/0;
			}
		} catch (Throwable e) {
			// Any failure, including a failed package lookup, leaves this method unchecked through
			// rethrow. onCreate calls this before super.onCreate, so such a failure stops the
			// activity from starting.
			throw GreenCityActivity.<RuntimeException>rethrow(e);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Cancels the alarm set by startLocalNotification. It rebuilds a PendingIntent with the same
	 * receiver class and the fixed request code LOCAL_NITIFICATION_CODE, and the alarm manager
	 * matches pending intents without looking at extras. Alarms from createLocalNotification use
	 * other request codes, so they stay scheduled.
	 */
	public static void cancelLocalNotification()
	{
		Intent myIntent = new Intent(GreenCityActivity.getInstance(), LocalNotificationReciever.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(GreenCityActivity.getInstance(), LOCAL_NITIFICATION_CODE, 
																 myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (pendingIntent != null)
		{
			 AlarmManager alarmManager = (AlarmManager)GreenCityActivity.getInstance().getSystemService(ALARM_SERVICE);
			 alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * Shows a Chartboost interstitial only if one is already cached. In every case it then asks
	 * Chartboost to cache the next one, so a call that returns false still prepares the following
	 * call. Returns true only when an ad was shown. A missing activity, a missing Chartboost
	 * object or an exception all give false.
	 */
	public static boolean chartboostShowInterstitial(String location)
	{
		System.out.println("chartboostShowInterstitial with " + location);
		boolean ret = false;
		try{
			// Both null and the reserved default name become null, which selects the overloads for
			// the default location below.
			location = (location == null || location.equals("norrivik")) ? null : location;
			GreenCityActivity instance = GreenCityActivity.getInstance_2();
			if(instance == null) return false;
			
			Chartboost cb = instance.mChartboost;
			if (null != cb) {
				if(location == null)
				{
					if (cb.hasCachedInterstitial()) {
						cb.showInterstitial();
						ret = true;
					}
					cb.cacheInterstitial();
				}
				else
				{
					if (cb.hasCachedInterstitial(location)) {
						cb.showInterstitial(location);
						ret = true;
					}
					cb.cacheInterstitial(location);
				}
			}
		}catch (Exception e){Error.processException("chartboostShowInterstitial", e);}
		
		return ret;
	}
    /**
     * Reports which push event an intent carries, but only to the log through showToast. The
     * checks exclude each other, so an intent with several extras reports only the first match, in
     * this order: push message, register, unregister, register error, unregister error.
     */
    private void checkMessage(Intent intent) {
        if (null != intent) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                showToast("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
            } else if (intent.hasExtra("REGISTER_EVENT")) {
                showToast("register");
            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                showToast("unregister");
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                showToast("register error");
            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                showToast("unregister error");
            }
        }
    }
	/**
	 * Blocks while the world time is fetched, so it has to run off the UI thread, as it does from
	 * onResume and from the retry button. It shows the no-internet dialog and returns true when
	 * the network is down or the time is "-1" (every server failed), "" (no instance, or the
	 * executor failed) or "0". Otherwise it returns false.
	 */
	final boolean checkNoInternetDialogWillShow()
	{
		// The loading dialog shown in onCreate is dismissed before either outcome.
		stopLoadingAnimation();
		boolean isNetworkAvailable = isNetworkAvailable();
		String curTime = getCurrentWorldTime();
		if(!isNetworkAvailable || curTime.equals("-1") || curTime.equals("") || curTime.equals("0"))
		{
			noInternetConnectionDialog();
			isNetworkAvailable();
			return true;
		}
		return false;
	}
	
	/**
	 * Schedules a one-shot broadcast to LocalNotificationReciever at time_h hours plus time_s
	 * seconds from now. For example, time_h 2 and time_s 30 fire two hours and thirty seconds
	 * after the call.
	 */
	public static void createLocalNotification(String text, int time_h, int time_s)
	{
		android.util.Log.d("notification", "createLocalNotification " + text + " h:" + Integer.toString(time_h) + " s:" + Integer.toString(time_s));
		
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, time_s);
        cal.add(Calendar.HOUR, time_h);
        
        // The request code is taken from the clock, so successive calls usually get distinct
        // PendingIntents and their alarms exist side by side instead of replacing each other. The
        // same value is passed to the receiver as uniqueId.
        int id = (int) System.currentTimeMillis() % 30000;
		Intent myIntent = new Intent(GreenCityActivity.getInstance(), LocalNotificationReciever.class);
		myIntent.putExtra("applicationName", getAppName());
		myIntent.putExtra("notificationMessage", text);
		myIntent.putExtra("uniqueId", id);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(GreenCityActivity.getInstance(), id,
				 myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager alarmManager = (AlarmManager)GreenCityActivity.getInstance().getSystemService(ALARM_SERVICE);
		// RTC measures wall-clock time and does not wake a sleeping device, so the broadcast is
		// delivered when the device next wakes.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Needs the live activity, because it reads the app_name string resource through it.
	 */
	public static final String getAppName()
	{
		return getInstance().getResources().getString(R.string.app_name);
	}
	
	/**
	 * Builds the app's folder under external storage, in the form
	 * <external>/Android/data/<package>/. It reads the static instance, so it needs onCreate to
	 * have run first.
	 */
	public static String getCacheFolderPath()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + instance.getPackageName() + "/";
	}
	
	/**
	 * Returns the value last stored by getCurrentWorldTime or getCurrentTime without going to the
	 * network. It is an empty string before the first query.
	 */
	public static String getCachedWolrdTime()
	{
		return mCachedWorldTime;
	}

	/**
	 * Maps a fixed set of aliases to string resources. Any other alias, or a missing activity,
	 * gives an empty string.
	 */
	final static String getConfigString(String alias) {
		String text = "";
		
		GreenCityActivity instance = GreenCityActivity.getInstance_2();
		if(instance == null) return text;

		
		if (alias.equals("RateMeUrl")) {
			text = instance.getResources().getString(R.string.RateMeUrl);
		} else if (alias.equals("FullVersionUrl")) {
			text = instance.getResources().getString(R.string.FullVersionUrl);
		} else if (alias.equals("twitter_tag")) {
			text = instance.getResources().getString(R.string.twitter_tag);
		} else if (alias.equals("twitter_url")) {
			text = instance.getResources().getString(R.string.twitter_url);
		}

		return text;
	}

	public static String getCurrentLanguagePack() {
		GreenCityActivity instance = GreenCityActivity.getInstance_2();
		return instance != null ? instance.mLanguagePackName : "";
	}

	/**
	 * Returns "1.0.0" when there is no activity or the package lookup throws.
	 */
	public static String getCurrentVersion()
	{
		GreenCityActivity instance = GreenCityActivity.getInstance_2();
		String version = "1.0.0";
		if (null != instance)
		{
			try
			{
				PackageInfo pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
				version = pInfo.versionName;
			}
			catch(Exception e){Error.processException(e);}
		}
		return version;
	}

	/**
	 * Queries the time servers synchronously and stores the answer in mCachedWorldTime for
	 * getCachedWolrdTime. With no activity it returns "" and leaves the cache untouched.
	 */
	private static String getCurrentWorldTime()
	{
		String ret = "";
		GreenCityActivity inst = GreenCityActivity.getInstance_2();
		if(inst != null)
		{
			mCachedWorldTime = inst.getCurrentTime();
			ret = mCachedWorldTime;
		}
		return ret;
	}
	
	
	/**
	 * Set in onCreate. It holds either the Play expansion file name or the path of the bundled
	 * asset pack.
	 */
	public static String getDataPackName()
	{
		return mDataPackName;
	}
	
	/**
	 * The shared obb folder for this package on external storage. Like getCacheFolderPath, it
	 * needs the static instance.
	 */
	public static String getDataPackPath()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + instance.getPackageName() + "/";
	}

	/**
	 * Returns the same object as getInstance_2, typed as the engine base class.
	 */
	public static MGEGameActivity getInstance() {
		return GreenCityActivity.getInstance_2();
	}
	
	public static GreenCityActivity getInstance_2() {
		return instance;
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when an active Facebook session exists and is open.
	 */
	public static boolean isLoggedIn() {
		boolean ret = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			ret = session.isOpened();
		}
		return ret;
	}

    /**
     * True when every element of subset is also in superset, so an empty subset always gives true.
     * Used to check whether a session already holds the publish permissions.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
    /**
     * Rewrites a fixed profile file line by line into a temporary file, replacing each map key
     * with its value. It then deletes the original and renames the temporary file into its place.
     * Any exception is swallowed, so a failure before the delete leaves the original profile as it
     * was.
     */
    public static void modifyProfileWithCyrillicsSymbols() {
    	Map<String, String> stringMap = new HashMap<String, String>();  
    	stringMap.put("сaramel_syrup", "syrup_caramel");  
    	stringMap.put("сhocolate", "chocolate");
    	stringMap.put("сream", "cream");
    	stringMap.put("some", "444");
  
    	try {
    		FileReader fi = new FileReader("/data/data/com.norrivik.coffeeshop/files/Profiles/00000001_json.json");
    		BufferedReader bi = new BufferedReader(fi);
    		PrintWriter fo = new PrintWriter(new FileWriter("/data/data/com.norrivik.coffeeshop/files/Profiles/tmp.json"));
    		Boolean isReplace = true;
    		while (true) {
	    		String input = bi.readLine();
	    		if(input == null ) {
	    			break;
	    		}

    			Set<String> keys = stringMap.keySet();

   	    		for(String key: keys) {
	    			String replace = stringMap.get(key);
	    			// replaceAll treats the key as a regular expression. The loop repeats until no
	    			// occurrence of the key is left in the line.
	    			while (input.indexOf(key) != -1) {
	    				input = input.replaceAll(key, replace);
	    			}
    			}

	    		fo.println(input);
	    	}
	    		
	    	fi.close();
	        bi.close();
	    	fo.close();
	    		
	    	// replace the old profile with the rewritten one
	    	if (isReplace){
	    		(new File("/data/data/com.norrivik.coffeeshop/files/Profiles/00000001_json.json")).delete();
	    		(new File("/data/data/com.norrivik.coffeeshop/files/Profiles/tmp.json")).renameTo(new File("/data/data/com.norrivik.coffeeshop/files/Profiles/00000001_json.json"));
	    	}
	    } 
	    catch (Exception e) { }
	}
	
	/**
	 * Stops the renderer and locks the surface, then shows a dialog that neither an outside touch
	 * nor the back button can close. Rendering resumes only when a retry succeeds.
	 */
	public static void noInternetConnectionDialog()
	{
		getInstance().getSurfaceView().onPause(true); //stop renderer
		getInstance().getSurfaceView().lock();
		
		getInstance().runOnUiThread( new Runnable(){
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
				builder.setTitle(R.string.attention);
				builder.setMessage(R.string.no_internet_connection_text);
				builder.setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						//try again to connect
						//wait for server to response
						//if server not available then show the dialog again
						new Thread(new Runnable() { public void run() {
							// The retry runs on a new thread because the check blocks on the
							// network. If the check fails again, it shows this dialog again, and
							// the surface stays paused and locked.
							if(!GreenCityActivity.getInstance_2().checkNoInternetDialogWillShow())
							{
								GreenCityActivity.getInstance_2().getSurfaceView().onPause(false);
								GreenCityActivity.getInstance_2().getSurfaceView().unlock();
							}
						} }).start();
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);
				
				alert.show();
			}
		});
	}
	
	public static void openAmazonLink(String url)
	{
		// Opens a fixed web link with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK starts the viewer in a
		// task of its own.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad.apps.fm/WwuMBz5x2AFrjAvGxLpHPa5px440Px0vtrw1ww5B54xI8uWxQsIDcESK6LISlgjQEKKIPZjL5ijwDgR9XTanU3RhOVu1Jf8NX2gI4hukcwaWWnadFcnWdhBxElDc-GIH"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GreenCityActivity.getInstance().startActivity(intent);
	}
	
	/**
	 * Posts an Open Graph action of type namespace plus story_action_type, whose object is a new
	 * object of type namespace plus story_object_type. If the active session lacks publish_actions
	 * or user_friends, it requests them instead, stores the five arguments in the static
	 * mCachedStory fields and returns. onSessionStateChange then calls this method again with the
	 * stored values once the token has been updated.
	 */
	public static void publishStory(String story_object_type, String story_action_type,
									String story_title, String story_desc, String story_url) {
		Session session = Session.getActiveSession();
		if ( session != null){

			// Check for publish permissions    
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session
						.NewPermissionsRequest(getInstance_2(), PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				
				mCachedStoryObjectType = story_object_type;
				mCachedStoryActionType = story_action_type;
				mCachedStoryTitle = story_title;
				mCachedStoryDesc = story_desc;
				mCachedStoryUrl = story_url;
				
				return;
			}
		}

		RequestBatch request = new RequestBatch();
			
		OpenGraphObject story = OpenGraphObject.Factory.createForPost("coffeesocial:" + story_object_type);
		story.setProperty("title", story_title);
		story.setProperty("image", story_url);
		story.setProperty("description", story_desc);
	        
		// Runs when the post request completes. It dismisses progressDialog and, on success, reads
		// the new post's id from the response JSON. A malformed response only logs the
		// JSONException.
		Request.Callback callback= new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				dismissProgressDialog();
				if (response.getError() == null)
				{
					try {
						JSONObject json = response.getGraphObject().getInnerJSONObject();
						String postId = json.getString("id");
					} catch (JSONException e) {
						Log.i(TAG,	"JSON error " + e.getMessage());
					}
				}
			}
		};

		OpenGraphAction action = OpenGraphAction.Factory.createForPost("coffeesocial:" + story_action_type);
		action.setProperty(story_object_type, story);
		Request req = Request.newPostOpenGraphActionRequest(Session.getActiveSession(), action, callback);
		request.add(req);
		request.executeAsync();
	}
	
	/**
	 * Looks up the transaction by row id on the calling thread. Then, on the UI thread, it stamps
	 * processingTime and saves the record before notifying PaymentManager, so the stored record
	 * carries the time even if the notification throws. An unknown id is only logged.
	 */
	public static void purchaseProcessed(long _id)
	{
		try{
			Log.d("engine", "purchaseProcessed");
			final DatabaseHelper dbh = DatabaseHelper.getHelper(getInstance_2());
			final PaymentTransaction pt = dbh.getTransaction(_id);
			if(pt == null) 
			{
				Log.d("engine", "error 1209");
			}
			else
			{
				getInstance_2().runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							pt.processingTime = System.currentTimeMillis();
							dbh.saveTransaction(_id, pt);
							PaymentManager.getInstance().purchaseProcessed(pt);
						}
						catch (Exception e)
						{
							Error.processException(e);
						}
					}
				});
			}
		}catch (Exception e){Error.processException(e);}
	}
	
	/**
	 * Opens a mail chooser whose recipients, subject and body depend on event_name. support and
	 * feedback format the version name into their subject templates. subscribe uses fixed texts.
	 * tellafriend keeps an empty recipient for the user to fill in. Any other name leaves all
	 * three fields empty.
	 */
	public static void sendMail(final String event_name){
		Log.d("sendmail", "sendMail() entered, event_name: " + event_name);
		String[] receiver = new String[] {""};
		String subject = "";
		String msg = "";
		String version_name = "";
		try {
			PackageInfo pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			version_name = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("sendmail", e.getMessage());
		}
		
		if (event_name.equals("support")) {
			receiver = instance.getResources().getStringArray(R.array.support_address);
			String templ = instance.getResources().getString(R.string.support_subject);
			msg = instance.getResources().getString(R.string.support_body);
			subject = String.format(templ, version_name);
		}
		else if (event_name.equals("tellafriend")) {
			subject = instance.getResources().getString(R.string.tellafriend_subject);
			msg = instance.getResources().getString(R.string.tellafriend_body);
		}
		else if (event_name.equals("subscribe")) {
			receiver = instance.getResources().getStringArray(R.array.subscribe_address);
			subject = instance.getResources().getString(R.string.subscribe_subject);
			msg = instance.getResources().getString(R.string.subscribe_body);
		}
		else if (event_name.equals("feedback")) {
			receiver = instance.getResources().getStringArray(R.array.feedback_address);
			String templ = instance.getResources().getString(R.string.feedback_subject);
			msg = instance.getResources().getString(R.string.feedback_body);
			subject = String.format(templ, version_name);
		}
		
		// The device UUID is appended with no separator. For example, a subject "Support 1.2"
		// becomes "Support 1.2UUID <id>.".
		subject += String.format("UUID %s.",getDeviceId_2());
		
		// open the Android Send Message UI
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setData(Uri.parse("mailto:"));
		// The message/rfc822 type limits the chooser to apps that handle mail.
		i.setType("message/rfc822");
		
		i.putExtra(Intent.EXTRA_EMAIL, receiver);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, msg);
		try
		{
			instance.startActivity(Intent.createChooser(i, "Send mail..."));
			Log.d("Finished sending email...", "");
		}
		catch (android.content.ActivityNotFoundException ex) {Log.d("There is no email client installed.", "");}
	}
	
    /**
     * Opens the GameCircle achievements overlay and returns true only if that call completed.
     * Before onServiceReady has supplied agcClient, the call throws inside the try and the method
     * returns false.
     */
    public static boolean showAmazonGameCircleAchievementView()
    {
    	boolean ret = false;
    	try 
    	{
    		AmazonGamesClient agc = GreenCityActivity.getInstance_2().agcClient;
    		if(agc == null)Log.d("gamecircle", "AmazonGamesClient == null");
    		AchievementsClient acv = agc.getAchievementsClient();
    		if(acv == null)Log.d("gamecircle", "AchievementsClient == null");
    		acv.showAchievementsOverlay();
    		ret = true;
		} catch (Exception e) {
			Error.processException(e);
		}
		return ret;
    }
	
    /**
     * Only writes the text to the log with a "Toast:" prefix. No UI is shown.
     */
    private void showToast(final String text) {
    	final StringBuilder toastText = new StringBuilder();
    	toastText.append("Toast:").append(text);
    	Log.d("engine", toastText.toString());
    }
	
	/**
	 * Keeps at most one indeterminate progress dialog on screen. Further calls do nothing until
	 * stopLoadingAnimation clears mProgressBar.
	 */
	public static void startLoadingAnimation()
	{
		if(mProgressBar == null)
		{
			mProgressBar = ProgressDialog.show(getInstance(), getInstance().getResources().getString(R.string.app_name), "Loading...", true); 
		}
	}
	
	/**
	 * Works like createLocalNotification but uses the fixed request code LOCAL_NITIFICATION_CODE.
	 * A new call therefore replaces any alarm still pending from an earlier call, and
	 * cancelLocalNotification can remove it.
	 */
	public static void startLocalNotification(String text, int time_h, int time_s)
	{
		android.util.Log.d("notification", "startLocalNotification " + text + " h:" + Integer.toString(time_h) + " s:" + Integer.toString(time_s));
		
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, time_s);
        cal.add(Calendar.HOUR, time_h);
        
		Intent myIntent = new Intent(GreenCityActivity.getInstance(), LocalNotificationReciever.class);
		myIntent.putExtra("applicationName", getAppName());
		myIntent.putExtra("notificationMessage", text);
		myIntent.putExtra("uniqueId", LOCAL_NITIFICATION_CODE);
		
        PendingIntent pendingIntent = PendingIntent.getBroadcast(GreenCityActivity.getInstance(), LOCAL_NITIFICATION_CODE,
                 myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager alarmManager = (AlarmManager)GreenCityActivity.getInstance().getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}
		
	/**
	 * Dismisses the dialog and clears the field so the next startLoadingAnimation shows a new one.
	 * Does nothing when no dialog is shown.
	 */
	public static void stopLoadingAnimation()
	{
		if(mProgressBar != null)
		{
			mProgressBar.dismiss();
			mProgressBar = null;
		}
	}
	
	/**
	 * Pauses and locks the render surface, then asks whether to mail an error report. Both answers
	 * end in exitApp, so the process ends either way. The yes branch mails the message and the
	 * device UUID to the feedback addresses, with the version formatted into the crash-log subject
	 * template.
	 */
	public static void throwExceptionWithYesNoDialog(final String message)
	{
		getInstance().getSurfaceView().onPause(false);
		getInstance().getSurfaceView().lock();
		
		getInstance().runOnUiThread( new Runnable(){
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getInstance_2());
				builder.setTitle("Error");
				builder.setMessage(R.string.send_error_text);
				builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) 
					{
						String[] receiver = new String[] {""};
						String subject = "";
						String msg = message;
						String version_name = "";
						
						msg = new StringBuilder(msg).append(String.format("\n UUID: %s",getDeviceId_2())).toString();
						
						try {
							PackageInfo pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
							version_name = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							Log.e("sendmail", e.getMessage());
						}
						{
							receiver = instance.getResources().getStringArray(R.array.feedback_address);
							String templ = instance.getResources().getString(R.string.crash_log_subject);
							subject = String.format(templ, version_name);
						}
						// open the Android Send Message UI
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setData(Uri.parse("mailto:"));
						i.setType("message/rfc822");
						
						i.putExtra(Intent.EXTRA_EMAIL, receiver);
						i.putExtra(Intent.EXTRA_SUBJECT, subject);
						i.putExtra(Intent.EXTRA_TEXT, msg);
						
						try
						{
							instance.startActivity(Intent.createChooser(i, "Send mail..."));
							Log.d("Finished sending email...", "");
						}
						catch (android.content.ActivityNotFoundException ex) {Log.d("There is no email client installed.", "");}
						dialog.dismiss();
						exitApp();
					}
				});
				builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						exitApp();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Maps the game's achievement id to a GameCircle id through AwardsHelper and sets its progress
	 * to 100 percent, which unlocks it. Nothing happens if the client is not ready yet or the id
	 * has no mapping. The result callback only logs.
	 */
	public static void unlockAmazonGameCircleAchievement(final String id)
	{
		android.util.Log.d("gamecircle", "call unlockAmazonGameCircleAchievement with gameid: " + id);
		
		AmazonGamesClient agcClient = GreenCityActivity.getInstance_2().agcClient;
		if (agcClient != null)
		{
			try {
				AchievementsClient acv = agcClient.getAchievementsClient();
				final String amazonId = AwardsHelper.getHelper().getAchievementId(id);
				if(amazonId != null)
				{
					android.util.Log.d("gamecircle", "call unlockAmazonGameCircleAchievement with amazonid: " + amazonId);
					acv.updateProgress(amazonId, 100.0f, id).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
						 public void onComplete(final UpdateProgressResponse result) {
		        		 	android.util.Log.d("gamecircle", "unlock id: " + id + "; amazonID: " + amazonId);
						 }
					});
				}
			}
			catch (Exception e)
			{
				Error.processException(e);
			}
		}
	}
	
	/**
	 * Creates or overwrites the file at path with data, using the platform default charset.
	 * Returns false on any IOException instead of throwing.
	 */
	public static boolean writeFile(String path, String data)
	{
		boolean ret = false;
		try (FileWriter outStream = new FileWriter(path)) {
			outStream.write(data);
			outStream.flush();
			ret = true;
		}
		catch (IOException ex) { }
		return ret;
	}
	
	/**
	 * A listener already in the list (by equals) is not added again, so it ticks once per frame.
	 * Locks listeners, which the render callbacks also lock while they copy the list.
	 */
	public void addTickListener(ActivityTickListener listener) 
	{
		try{
			synchronized (listeners) 
			{
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}catch (Exception e){Error.processException("addListener", e);}
	}
	
	/**
	 * Recursively copies a file or a directory tree, creating missing directories. Existing
	 * destination files are overwritten, and extra files already in the destination are kept.
	 * Throws IOException when a directory cannot be created or a copy fails.
	 */
	public void copyDirectory(File sourceLocation, File destLocation) throws IOException 
	{
	    if (sourceLocation.isDirectory()) 
	    {
	        if (!destLocation.exists() && !destLocation.mkdirs()) 
	        {
	            throw new IOException("Cannot create dir " + destLocation.getAbsolutePath());
	        }
	        
	        String[] children = sourceLocation.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	            copyDirectory(new File(sourceLocation, children[i]), new File(destLocation, children[i]));
	        }
	    } 
	    else 
	    {
	    	File parent = destLocation.getParentFile();
	    	if (null != parent && !parent.exists() && !parent.mkdirs()) 
	        {
	    		throw new IOException("Cannot create dir " + parent.getAbsolutePath());
	        }

	        try (InputStream in = new FileInputStream(sourceLocation);
	                OutputStream out = new FileOutputStream(destLocation))
	        {
	            byte[] buf = new byte[1024];
	            int len;

	            // read returns -1 at end of file, which ends the loop. The copy proceeds in chunks
	            // of at most 1024 bytes.
	            while ((len = in.read(buf)) > 0) 
	            {
	                out.write(buf, 0, len);
	            }
	        }
	    }
	}
	
	// Deletes the contents of the folder, leaving the folder itself.
	public void deleteFile(File sourceLocation)
	{
		{
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++)
			{
				String fileName = sourceLocation.getAbsolutePath() + "/" + children[i];
				File file = new File(fileName);
				if (file.exists())
				{
					// A subdirectory is emptied first, because File.delete removes only empty
					// directories.
					if(file.isDirectory())
					{
						deleteFile(file);
						file.delete();
					}
					else
					{
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Runs CurrentWorldTime on a one-shot single-thread executor and blocks until it finishes.
	 * Calling shutdown right after submit lets the worker thread end once the task is done,
	 * without cancelling the task. If the task fails, mCachedWorldTime is set to "-1" and an empty
	 * string is returned.
	 */
	public String getCurrentTime()
	{
		String result = "";
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<String> fr = service.submit(new CurrentWorldTime());
		service.shutdown();
		try {result = fr.get();}
		catch (Exception e) { mCachedWorldTime = "-1"; Error.processException(e); } 
		android.util.Log.d("getCurrentTime", result);
		return result;
	}

	

	/**
	 * The handler was created while the activity was being constructed. onCreate passes it to the
	 * expansions manager through fireActivityStateChange.
	 */
	public Handler getHandler() {
		return mHandler;
	}
	

    
	/**
	 * Passes the result first to the base activity, then to the Facebook helper to complete a
	 * login, and then to the expansions manager.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
        fireActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (mChartboost == null || !mChartboost.onBackPressed())
            super.onBackPressed();
    }
	/**
	 * verifySignature runs before super.onCreate. instance is set right after super.onCreate,
	 * because the static helpers used below read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        verifySignature();
		super.onCreate(savedInstanceState); 
		instance = this;
		
		if(AnalyticsSampleApp.isCollectAnalyticsAvailable())
		{
			AnalyticsSampleApp application = (AnalyticsSampleApp) getApplication();
			Tracker t = application.getTracker(GAEventTracker.TrackerName.APP_TRACKER); //get a default tracker 
			t.enableAdvertisingIdCollection(true);
			t.enableAutoActivityTracking(true);
			t.setLanguage(getResources().getConfiguration().locale.getLanguage());
			t.setAppVersion(getCurrentVersion());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		
		// Moves saved profiles into <external>/Android/data/<package>/CoffeeF2P/Profiles from up
		// to three older locations.
		String newDataPath = Environment.getExternalStorageDirectory().getPath() + 
				 			"/Android/data/" +
				 			instance.getPackageName() +
				 			"/CoffeeF2P/Profiles";
		File oldDataFolder = new File("/data/data/com.norrivik.coffeeshop/files/Profiles");
		File[] list = oldDataFolder.listFiles();

		File newDataFolder = new File(newDataPath);
		// The old internal folder is moved only when it holds more than one entry: it is copied,
		// then emptied. Otherwise the other legacy folder is copied, and only if the new folder
		// does not exist yet, so existing new saves are not overwritten.
		if (oldDataFolder.exists() && list.length > 1)
		{
			try {copyDirectory(oldDataFolder, newDataFolder); deleteFile(oldDataFolder);} catch (IOException e) {Error.processException(e);}
		}
		else
		{
			File folderToTransfer = new File("/sdcard/Android/data/com.norrivik.coffeef2p/CoffeeF2P");
			try 
			{
				if (folderToTransfer.exists() && (!newDataFolder.exists()))
				{
					copyDirectory(folderToTransfer, newDataFolder);
				}
			} catch (IOException e) {Error.processException(e);}
		}
		// This legacy folder is always merged in and then emptied. Its files overwrite same-named
		// files that are already in the new folder.
		File folderToTransfer = new File("/sdcard/Android/CoffeeF2P");
		if (folderToTransfer.exists())
		{
			try 
			{
				copyDirectory(folderToTransfer, newDataFolder);
				deleteFile(folderToTransfer);
			} catch (IOException e) {Error.processException(e);}
		}

		// newDataPath/../cache resolves to the cache folder beside Profiles. Its contents are
		// deleted, but the folder itself is kept.
		String oldCacheDirPath = newDataPath + "/../cache";
		File oldCacheDir = new File(oldCacheDirPath);
		if(oldCacheDir.exists())
		{
			deleteFile(oldCacheDir);
		}
		startLoadingAnimation();

		// Boolean.parseBoolean treats any value other than "true" (case ignored) as false, which
		// selects the bundled pack.
		if (Boolean.parseBoolean(getResources().getString(R.string.play_market_version)))
		{
			try 
			{
				// Derives the main expansion file name from the current versionCode. On failure,
				// mDataPackName keeps its previous value.
				mDataPackName = Helpers.getExpansionAPKFileName(this, true,
						getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionCode);
			} catch (Exception e) {Error.processException(e);}
		}
		else
		{
			mDataPackName = "assets/data-android.pack";
		}

		android.util.Log.d("MGE", getResources().getConfiguration().locale.getLanguage());
		mLanguagePackName = getResources().getString(R.string.use_lang_pack);

        try {
	        mUiHelper = new UiLifecycleHelper(this, facebookStatusCallback);
	        mUiHelper.onCreate(savedInstanceState);
	        
	        Uri targetUrl =
	        		AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
	        	if (targetUrl != null) {
	        	    Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
	        	}
	        	
	        // See if there is already an active session 
	        Session session = Session.getActiveSession();
	        
	        // A session is restored or created and made active only when none exists or the
	        // existing one lacks the read permissions.
	        if (session == null || !session.getPermissions().containsAll(FacebookOperations.READ_PERMISSIONS)) {
	            if (savedInstanceState != null) {
	                // Restore the session from the saved instance state
	                session = Session.restoreSession(this, null, facebookStatusCallback, savedInstanceState);
	            } else {
	                // Otherwise create a new one.
	                session = new Session(this);
	            }
	            Session.setActiveSession(session);
	        }
        }catch (Exception e){Error.processException("UiHelper", e);}

        
        try {
	        // Add code to print our key hash for Facebook registration.  Log.d statements will
	        // appear in your logcat.  Don't forget to add your key to your Facebook console.
	            PackageInfo info = getPackageManager().getPackageInfo(
	                    "com.norrivik.coffeeshop", 
	                    PackageManager.GET_SIGNATURES);
	            // Logs the Base64 SHA-1 digest of each signing certificate of the named package. A
	            // missing package or algorithm is ignored.
	            for (android.content.pm.Signature signature : info.signatures) {
	                MessageDigest md = MessageDigest.getInstance("SHA");
	                md.update(signature.toByteArray());
	                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        
        fireActivityStateChange(ActivityState.CREATE);

		// Each render callback copies the listener list under the lock and calls the listeners
		// outside it. A listener can therefore add or remove listeners during a tick without a
		// ConcurrentModificationException, and the lock is not held during the callbacks.
		this.addListener(new GameListener()
		{
			public void onRenderBegin() {
				if(instance != null) {
					try 
					{
						List<ActivityTickListener> copy;
						synchronized (instance.listeners) {
							copy = new ArrayList<ActivityTickListener>(instance.listeners);
						}
						for (ActivityTickListener listener : copy) {
							listener.onBeginTick();
						}
					}catch (Exception e) {Error.processException(e);}
				}
			}

			public void onRenderEnd() {
				if(instance != null) {
					try 
					{
						List<ActivityTickListener> copy;
						synchronized (instance.listeners) {
							copy = new ArrayList<ActivityTickListener>(instance.listeners);
						}
						for (ActivityTickListener listener : copy) {
							listener.onEndTick();
						}
					}catch (Exception e) {Error.processException(e);}
				}
			}
		});
		
		// GameCircle is enabled only when the resource is exactly "1". The award mapping used by
		// unlockAmazonGameCircleAchievement is then loaded from the raw awards resource.
		agcEnable = getResources().getString(R.string.amazon_game_circle_enabled).equals("1");
		if(agcEnable)
		{
	    	InputStream awards_stream = getResources().openRawResource(R.raw.awards);
	    	AwardsHelper.getHelper().loadConfig(awards_stream);
		}

		try
		{
			String chartboost_app_id = getResources().getString(R.string.chartboost_app_id);
			String chartboost_app_signature = getResources().getString(R.string.chartboost_app_signature);
			// Chartboost starts only when both the id and the signature are non-empty. Otherwise
			// mChartboost stays null, and every Chartboost call in this class checks for null
			// first.
			if (!chartboost_app_id.isEmpty() && !chartboost_app_signature.isEmpty()){
				mChartboost = Chartboost.sharedChartboost();
				mChartboost.onCreate(this, chartboost_app_id, chartboost_app_signature, null);
				mChartboost.startSession();
				mChartboost.cacheInterstitial();
			}
		}catch (Exception e){Error.processException("init Chartboost", e);}

		try
		{
			String pushwoosh_api_key = getResources().getString(R.string.pushwoosh_api_key);
			String pushwoosh_app_name = getResources().getString(R.string.pushwoosh_app_name);
			// Pushwoosh starts only when both the key and the app name are non-empty. The launch
			// intent is checked here because onNewIntent handles only later intents.
			if (!pushwoosh_api_key.isEmpty() && !pushwoosh_app_name.isEmpty()){
				registerReceivers();
				new PushManager(this, pushwoosh_api_key, pushwoosh_app_name).onStartup(this);
	
				// Check the launch intent for push data.
				checkMessage(getIntent());
			}
		}catch (Exception e){Error.processException("init PushWoosh", e);}
	}
	
	
	@Override
	protected void onDestroy() {
		// Releases Chartboost if it was created, and the Facebook helper, after the base teardown.
		super.onDestroy();
		if (mChartboost != null) mChartboost.onDestroy(this);
		mUiHelper.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		// Only logs the runtime's maximum, total and free heap sizes in bytes. Nothing is freed.
		android.util.Log.d("WARN", "onLowMemory warning:");
		android.util.Log.d("WARN", "  Runtime.getRuntime().maxMemory(): " + Long.toString(Runtime.getRuntime().maxMemory()));
		android.util.Log.d("WARN", "  Runtime.getRuntime().totalMemory(): " + Long.toString(Runtime.getRuntime().totalMemory()));
		android.util.Log.d("WARN", "  Runtime.getRuntime().freeMemory(): " + Long.toString(Runtime.getRuntime().freeMemory()));
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkMessage(intent);
        // After the push extras are handled, the intent is replaced with an empty one, so later
        // getIntent calls do not see the same extras again.
        setIntent(new Intent());
    }

	
	
	@Override
	public void onPause() {
		// Unregisters the receivers and releases the GameCircle client. onResume registers and
		// initializes them again.
		super.onPause();
		unregisterReceivers();
		if(agcClient != null)AmazonGamesClient.release();
		mUiHelper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The time query runs on a thread of its own, so the UI thread does not wait for the
		// servers. When offline, it pauses and locks the surface behind a dialog.
		new Thread(new Runnable() { public void run() { checkNoInternetDialogWillShow(); } }).start();
		registerReceivers();
		fireActivityStateChange(ActivityState.RESUME);
		
		// GameCircle is initialized on every resume because onPause releases it. onServiceReady
		// then stores the new client in agcClient.
		if(agcEnable)
		{
			AmazonGamesClient.initialize(this, amazonGameCircleCallback, myGameFeatures);
			android.util.Log.d("gamecircle", "call AmazonGamesClient.initialize(this, amazonGameCircleCallback, myGameFeatures)");
		}
		
		// Replays the current open or closed state, so a publish that was waiting for
		// reauthorization can continue.
		Session session = Session.getActiveSession();
		if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
	    mUiHelper.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the pending-publish flag with the instance state next to the Facebook helper's
	    // state.
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	    mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		// Every step runs inside the try, so a failing analytics or Chartboost call is logged and
		// the remaining steps are skipped. onStop does the same but swallows the error silently.
		try
		{
			super.onStart();
			if(AnalyticsSampleApp.isCollectAnalyticsAvailable())GoogleAnalytics.getInstance(this).reportActivityStart(this);
			fireActivityStateChange(ActivityState.START);
			FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
			if (mChartboost != null) mChartboost.onStart(this);
		}
		catch(Exception e) {Error.processException(e);}
	}
	
	@Override
	public void onStop() {
		try
		{
			super.onStop();
			if(AnalyticsSampleApp.isCollectAnalyticsAvailable())GoogleAnalytics.getInstance(this).reportActivityStop(this);
			FlurryAgent.onEndSession(this);
			fireActivityStateChange(ActivityState.STOP);
			if (mChartboost != null) mChartboost.onStop(this);
		} catch(Exception e) {}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Pauses the renderer when the window loses focus, for example under a dialog or the
		// notification shade, and resumes it when focus returns.
		if(hasFocus)
		{
			getSurfaceView().onResume(true);
		}
		else
		{
			getSurfaceView().onPause(true);
		}
	}
	
	public void registerReceivers() {
		// Registers the push message receiver and the registration receiver for actions prefixed
		// with the package name. onResume calls this, and onPause undoes it.
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		registerReceiver(mReceiver, intentFilter);
		
		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
				+ "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}
 	
	public void removeTickListener(ActivityTickListener listener) 
	{
		try{
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}catch (Exception e){Error.processException("removeListener", e);}
	}
	
	public void unregisterReceivers() {
		//Unregister receivers on pause
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Swallowing it lets this run after registration was skipped or already
			// undone.
			unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{}
				
		try
		{
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Status callback handed to UiLifecycleHelper. Its userData and callback values are zero, and
	 * both are passed to native code on login and logout.
	 */
	private final Session.StatusCallback facebookStatusCallback = new SessionStatusCallback(0, 0);
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Static, so publishStory, the session callbacks and onSessionStateChange share it. It is set
     * when publish permissions are requested and cleared when onSessionStateChange replays the
     * cached story.
     */
    private static boolean pendingPublishReauthorization = false;
    private UiLifecycleHelper mUiHelper;
	/**
	 * Stays null until onServiceReady delivers the client. The static GameCircle helpers read it
	 * through the instance.
	 */
	private AmazonGamesClient agcClient = null;
	private Chartboost mChartboost = null;
	
	private AmazonGamesCallback amazonGameCircleCallback = new AmazonGamesCallback()
	{
	    @Override
	    public void onServiceNotReady(AmazonGamesStatus status)
	    {
	        Log.d("gamecircle", "Amazone GameCircle is not ready; reason: " + status.toString());
	    }

	    @Override 
	    public void onServiceReady(AmazonGamesClient agsClient) {
	        agcClient = agsClient;
	        Log.d("gamecircle", "Amazone GameCircle is ready");
	    }
	};
	
    //DEFINE FEATURES REQUESTED BY THIS GAME
    //REQUIRED: Integrate with Achievements API on Amazon Game Circle
    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet
            .of(AmazonGamesFeature.Achievements);
    
	/**
	 * Created during construction, so it is bound to the thread that built the activity.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * The live activity, set in onCreate. Most static helpers read it, and some dereference it
	 * without a null check.
	 */
	static GreenCityActivity instance = null;

	private boolean agcEnable;
	protected String mFacebookUserId;
	private String mLanguagePackName;
	/**
	 * Cache for getDeviceId_2, filled on the first call made while an activity exists.
	 */
	private static String mUuid;
	private static ProgressDialog mProgressBar;
	/**
	 * Last world time string, in seconds since the epoch. "-1" means the query failed, and an
	 * empty string means it has not run yet.
	 */
	private static String mCachedWorldTime = "";
	static String mDataPackName = "";
	


	/**
	 * Publish permissions that publishStory and the session callback request when the session
	 * lacks any of them.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "user_friends");
	private static final String TAG = "CoffeeF2PActivity";
	public static final int FB_OS_FAILURE = 1;
	public static final int FB_OS_SUCCESS = 0;
	/**
	 * Request code shared by startLocalNotification and cancelLocalNotification, so the cancel
	 * call matches the alarm that was set.
	 */
	private static final int LOCAL_NITIFICATION_CODE = 123;

	/**
	 * Tick listeners. Every access locks on the list itself.
	 */
	private final List<ActivityTickListener> listeners = new ArrayList<ActivityTickListener>();
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
	  @Override
	  public void call(Session session, SessionState state, Exception exception) {
	    onSessionStateChange(session, state, exception);
	  }
	};
	
	/**
	 * Receiver for push notifications.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver()
	{
	    @Override
	    protected void onMessageReceive(Intent intent)
	    {
	    }
	};

	/**
	 * Registration receiver, registered in {@link #registerReceivers()}
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver()
	{
		@Override
		public void onRegisterActionReceive(Context context, Intent intent)
		{
			// Registration results from the push library go to checkMessage, which only logs them.
			checkMessage(intent);
		}
	};
	
	/**
	 * Reports Facebook session changes to native code. userData and callback are opaque integers
	 * returned unchanged to NativeDelegate.OnLogin or NativeDelegate.OnLogout on the GL thread.
	 */
	public class SessionStatusCallback implements Session.StatusCallback {
		@SuppressWarnings("unused")
		private final boolean mRequestPermissions;
		private int userData = 0;
		private int callback = 0;
		
		public SessionStatusCallback(final int userData, final int callback)
		{
			mRequestPermissions =false;
			this.userData = userData;
			this.callback = callback;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			try
			{
				Log.d("engine", String.format("SessionStatusCallback(%s, %s, %s)", session, state, exception));
				final GreenCityActivity activity = GreenCityActivity.getInstance_2();
				// An open session with no exception takes the login path. Every other combination,
				// including an open session that reports an error, takes the logout path.
				if( session.isOpened() && (exception == null)) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
					// callback after Graph API response with user object
							@Override
							public void onCompleted(GraphUser user, Response response)
							{
								if (user != null)
								{
									// Profile fields sent to ParseDelegate. country, gender and
									// age become an empty string when missing, and age carries the
									// raw birthday string. For example, a user with no location
									// and gender "female" gives country "" and gender "female".
									Map<String, String> paramsToPass = new HashMap<String, String>();
									String temp = "";
									GraphPlace place = user.getLocation();
									if(null != place && null != place.getLocation())
									{
										GraphLocation loc = place.getLocation();
										if(null != loc.getCountry())
										{
											temp = loc.getCountry();
										}
									}
									paramsToPass.put("country", temp);
									temp = (String)user.getProperty("gender");
									temp = (null != temp) ? temp : "";
									paramsToPass.put("gender", temp);
									temp = user.getBirthday();
									temp = (null != temp) ? temp : "";
									paramsToPass.put("age", temp);
									paramsToPass.put("facebookId", user.getId());
									paramsToPass.put("userId", getDeviceId_2());
									ParseDelegate.sendFacebookId(paramsToPass);
								}
							}
					}).executeAsync();
				  
					Log.d("engine", String.format("session.isOpened() && (exception == null)"));
					
					// Check for publish permissions    
					Session currentSession = Session.getActiveSession();

					// Requests the publish permissions at login, so a later publishStory can post
					// without a second prompt.
					if (currentSession != null) {
						List<String> permissions = currentSession.getPermissions();
						if (!isSubsetOf(PERMISSIONS, permissions)) {
							pendingPublishReauthorization = true;
							Session.NewPermissionsRequest newPermissionsRequest = new Session
								.NewPermissionsRequest(getInstance_2(), PERMISSIONS);
							currentSession.requestNewPublishPermissions(newPermissionsRequest);
						}
					}
					
					if (activity != null)
					{
						activity.runOnGLThread(new Runnable()
						{
							public void run()
							{
								// retry on the GL thread every 100 ms until native code accepts the login
								if(!NativeDelegate.OnLogin(userData, callback))
								{
									// regRunnable refers to this same runnable, so the timer can
									// post it again. Each attempt creates a new Timer and cancels
									// it after it fires, which ends that timer's thread.
									final Runnable regRunnable = this;
									final Timer timer = new Timer("login");
									timer.schedule(
										new TimerTask()
										{
											@Override
											public void run()
											{
												timer.cancel();
												activity.runOnGLThread(regRunnable);
											}
										},
										100);
								}
							}
						});
					}
					
				} else {
					Log.d("engine", "SessionStatusCallback OnLogout");
					if (activity != null)
					{
						activity.runOnGLThread(new Runnable()
						{

							public void run()
							{
								NativeDelegate.OnLogout(userData, callback);
							}

						});
					}
				}
			}catch (Exception e) 
			{
				Error.processException("SessionStatusCallback", e);
			}
		}
	}
	
	
	/**
	 * Returns a stable per-install UUID, computed once and stored in a private preferences file.
	 * It returns an empty string, and caches nothing, when called before any activity exists.
	 */
	public static String getDeviceId_2(){
		if(mUuid == null){
			GreenCityActivity inst = instance;
			if(inst == null) return "";
			
			 final SharedPreferences prefs = inst.getSharedPreferences( PREFS_DEVICE_ID_FILE, Context.MODE_PRIVATE );

			 String id = prefs.getString( PREFS_DEVICE_ID, null );

			 if ( id != null ) {
				 // Use the ids previously computed and stored in the prefs file
				 mUuid = id;

			 } else {

				 final String androidId = Settings.Secure.getString(inst.getContentResolver(), Settings.Secure.ANDROID_ID);

				 // Use the Android ID unless it's broken, in which case fallback on deviceId,
				 // unless it's not available, then fallback on a random number which we store
				 // to a prefs file
				 try {
					 // A null ANDROID_ID, or the single value excluded here, falls back to the
					 // telephony device id and then to a random UUID.
					 if ( androidId != null && ! "9774d56d682e549c".equals(androidId)) {
						 // nameUUIDFromBytes builds a name-based MD5 UUID, so the same input
						 // always gives the same UUID.
						 mUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
						 
					 } else {
						 final String deviceId = ((TelephonyManager)inst.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						 mUuid = ( deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID() ).toString();
					 }
				 } catch (UnsupportedEncodingException e) {
					 throw new RuntimeException(e);
				 }

				 // Write the value out to the prefs file
				 prefs.edit().putString( PREFS_DEVICE_ID, mUuid ).commit();
			 }
		 }
		  
		 return mUuid;
	}	
	
	/**
	 * Opens the active Facebook session and allows the login UI. The result goes to a new callback
	 * whose zero userData and callback values are passed on to native code.
	 */
	public static void facebookLogin() {
		SessionStatusCallback callback = GreenCityActivity.getInstance_2().new SessionStatusCallback(0, 0);
		Session.openActiveSession(GreenCityActivity.getInstance_2(), true, callback);
	}

	public static void facebookGetUserGameFriends (String userId, int userData, int callback) {
		FacebookOperations.getUserGameFriends(userId, userData, callback);
	}
	
	private void fireActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			ExpansionsManager.getInstance(this).fireActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e){Error.processException("fireActivityStateChange", e);}
	}

	private void fireActivityStateChange(ActivityState state) {
		try {
			ExpansionsManager.getInstance(this).fireActivityStateChange(state, this, mHandler);
		} catch (Exception e){Error.processException(e);}
	}

    /**
     * Replays the cached story only when a publish is pending and the token has just been updated.
     * The flag is cleared before the replay, so a replay that still lacks permissions sets it
     * again.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
			if (pendingPublishReauthorization && 
	                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory(mCachedStoryObjectType, mCachedStoryActionType, mCachedStoryTitle, mCachedStoryDesc, mCachedStoryUrl);
	        }
        } else if (state.isClosed()) {
        }
    }


	public static void flurryLogEvent(String event_name) {

		FlurryAgent.logEvent(event_name);

	}
	
	/**
	 * params holds alternating key and value strings, so its length must be even and every element
	 * must be a String. For example, {"level","3","mode","hard"} logs {level=3, mode=hard}.
	 */
	public static void flurryLogEvent(String event_name, Object[] params) {

		final int len = params.length;
		Map<String, String> paramsToPass = new HashMap<String, String>();
		for (int i = 0; i < len; i += 2)
		{
			paramsToPass.put((String)params[i], (String)params[i + 1]);
		}
		
		FlurryAgent.logEvent(event_name, paramsToPass);

	}

    /**
     * On the UI thread, finishes the activity, calls onStop, runs pending finalizers and then ends
     * the process with System.exit(0). A failure before the exit is only logged.
     */
    public static void exitApp(){

        getInstance().runOnUiThread(new Runnable() {
            public void run() {

                try {

                    getInstance_2().finish();
                    getInstance_2().onStop();
            		System.runFinalization();
            		System.exit(0);

                } catch (Exception e) {

                    Error.processException("exit()", e);

                }

            }
        });

    }

	/**
	 * Dismisses and clears progressDialog when it is set. This is a separate field from
	 * mProgressBar, which the loading-animation methods use.
	 */
	private static void dismissProgressDialog() {
		// Dismiss the progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	/**
	 * The five mCachedStory fields hold the arguments of a publishStory call that is waiting for
	 * publish permissions. onSessionStateChange passes them back to publishStory.
	 */
	protected static String mCachedStoryObjectType;
	
	protected static String mCachedStoryActionType;
	
	protected static String mCachedStoryTitle;
	
	protected static String mCachedStoryDesc;

	protected static String mCachedStoryUrl;
	
    private static ProgressDialog progressDialog;

}
