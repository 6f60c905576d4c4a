/*
 * Static wrapper around the Parse SDK that ties this device to a backend user and a Profile row.
 * initParse subscribes to push, tags the installation with the device id and language, logs in a
 * user whose name and password are both the device id (signing one up when it is unknown), and
 * looks up the device's Profile id. Three static fields are shared by all methods: profileObjectId
 * caches the Profile id, isInitialized gates the event, profile and upload methods so initParse
 * must run first, and savingProfile blocks overlapping profile saves. Values staged with
 * AddInstallationData reach the server only through saveInstallationData.
 */
package com.norrivik.parse;

import android.app.NotificationManager;
import android.content.Context;

import com.norrivik.thirdpartylibs.GreenCityActivity;
import com.norrivik.thirdpartylibs.Log;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class ParseDelegate 
{
	protected static final String TAG = "ParseDelegate";
	
	/**
	 * Object id of this device's Profile row. It is seeded from initParse's argument or filled by
	 * a background query, so that saveProfile can update the row without searching for it.
	 */
	private static String profileObjectId = null;
	private static boolean isInitialized = false;
	/**
	 * Set by saveProfile and cleared by sendProfile's callback or by a failed lookup. While it is
	 * true, further saveProfile calls are dropped, not queued.
	 */
	private static boolean savingProfile = false;

	/**
	 * Stages the value on the current installation only locally; it is not sent until
	 * saveInstallationData is called.
	 */
	public static void AddInstallationData(String key, int value)
	{
		ParseInstallation.getCurrentInstallation().put(key, value);
	}

	public static void AddInstallationData(String key, String value) 
	{
		ParseInstallation.getCurrentInstallation().put(key, value);
	}
	
	public static void AddInstallationData(String key, boolean value)
	{
		ParseInstallation.getCurrentInstallation().put(key, value);
	}
	
	public static void initParse(String storedProfileId)
	{
		profileObjectId = storedProfileId;
		
		final String deviceId = GreenCityActivity.getDeviceId_2();
		
		// The empty channel name is the broadcast channel, as the log text below says.
		ParsePush.subscribeInBackground("", new SaveCallback() {
		  @Override public void done(ParseException e) {
		    if (e == null) {
		      Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
		    } else {
		      Log.d("com.parse.push", "failed to subscribe for push");
		    }
		  }
		});
		
		ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		currentInstallation.put("UniqueId", deviceId);
		String lang = "en";
		// The language comes from the activity's resources, so "en" is kept when no activity
		// instance exists.
		if (GreenCityActivity.getInstance_2() != null)
			lang = GreenCityActivity.getInstance_2().getResources().getConfiguration().locale.getLanguage();
		currentInstallation.put("Lang", lang);
		
		// Login with the device id as both name and password. OBJECT_NOT_FOUND means no such user,
		// so an account with the same credentials is signed up. Other errors are only logged.
		ParseUser.logInInBackground(deviceId, deviceId, new LogInCallback() {
				
				@Override
				public void done(ParseUser user, ParseException e) {
					if(e != null) 
					{
						com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
						
						// unknown user: register the device as a new one
						if(e.getCode() == ParseException.OBJECT_NOT_FOUND) 
						{
							ParseUser parseUser = new ParseUser();
							parseUser.setUsername(deviceId);
							parseUser.setPassword(deviceId);
							parseUser.setEmail(deviceId + "@studio.example");

							parseUser.signUpInBackground(new SignUpCallback() {

								@Override
								public void done(ParseException e) {
									if(e != null) 
										com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
								}
							});
						}
					}
				}
		});
		
		// The lookup runs only for a missing or empty stored id. Its result arrives later, so a
		// saveProfile call made before then performs its own lookup.
		if (profileObjectId == null || profileObjectId.isEmpty())
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
			query.whereEqualTo("deviceId", deviceId);
			query.getFirstInBackground(new GetCallback<ParseObject>() {
			  public void done(ParseObject object, ParseException e) {
			    if (object != null) {
			      	profileObjectId = object.getObjectId();
			    } else if (e != null) {
			    	com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
			    }
			  }
			});
		}
		
	    ParseACL defaultACL = new ParseACL();      
	    defaultACL.setPublicReadAccess(true);		
	    // Every object created afterwards is publicly readable. The true flag also gives the
	    // current user access.
	    ParseACL.setDefaultACL(defaultACL, true);
	    ParseAnalytics.trackAppOpened(null);
	    // This is set synchronously, before the login and lookup callbacks finish, so later calls
	    // can run while those are still pending.
	    isInitialized = true;
	    
	    
	    // remove notifications
	    if (GreenCityActivity.getInstance_2() != null)
	    {
	    	NotificationManager notificationManager = (NotificationManager) GreenCityActivity.getInstance_2().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.cancelAll();
	    }
	}
	
	/**
	 * With a non-null objectId the save updates that existing Profile row; with null it creates a
	 * new row. The callback clears savingProfile on success and on failure alike.
	 */
	private static void sendProfile(Map<String, String> profile, final String objectId)
	{		
		final ParseObject profileObj = new ParseObject("Profile");
		profileObj.setObjectId(objectId);
		
	    for (Map.Entry<String, String> entry : profile.entrySet()) 
	    	profileObj.put(entry.getKey(), entry.getValue());
	    
	    profileObj.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e != null) 
					com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());

				savingProfile = false;
			}
		});
    }
	
	public static void logEvent(String eventName)
	{
		// Events sent before initParse are silently discarded.
		if (isInitialized)
		{
			String deviceId = GreenCityActivity.getDeviceId_2();
			Map<String, String> params = new HashMap<String, String>();
			params.put("deviceId", deviceId);
			ParseAnalytics.trackEvent(eventName, params);			
		}
	}
	
	public static void logEventWithParams(String eventName, Object o)
	{
		if (isInitialized)
		{
			Map<String, String> params;
			// Only a HashMap is used; any other object, including other Map types, becomes an
			// empty map. The caller's map is modified in place when deviceId is added.
			if (o != null && o instanceof HashMap<?,?>)
				params = (HashMap<String, String>) o;
			else
				params = new HashMap<String, String>();
			
			params.put("deviceId", GreenCityActivity.getDeviceId_2());
			
			ParseAnalytics.trackEvent(eventName, params);			
		}
	}
	
	public static void resume()
	{
		final String deviceId = GreenCityActivity.getDeviceId_2();
		
		// Logs in again when there is no current user or the user's name differs from the device
		// id. Unlike initParse, sign-up here also requires a null user.
		if (ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().getUsername().equals(deviceId))
		{	
			ParseUser.logInInBackground(deviceId, deviceId, new LogInCallback() {
				
				@Override
				public void done(ParseUser user, ParseException e) {
					if (user == null && e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND)
					{
						ParseUser parseUser = new ParseUser();
						parseUser.setUsername(deviceId);
						parseUser.setPassword(deviceId);
						parseUser.setEmail(deviceId + "@studio.example");

						parseUser.signUpInBackground(new SignUpCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e != null) 
									com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
							}
						});
					}
				}
			});
		}
	}
	
	public static void saveInstallationData()
	{
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}

	public static void saveProfile(Object o) 
	{
		// A call made while a save is in flight is lost, so its profile values are never sent.
		if (!isInitialized || savingProfile)
			return;
		
		savingProfile = true;
		
		Map<String, String> profile;
		if (o != null && o instanceof HashMap<?,?>)
			profile = (HashMap<String, String>) o;
		else
			profile = new HashMap<String, String>();
		
		profile.put("deviceId", GreenCityActivity.getDeviceId_2());
		
		// For example, if initParse found id "abc", this sends an update of row "abc" right away,
		// with no query.
		if (profileObjectId != null && !profileObjectId.isEmpty())
		{
			sendProfile(profile, profileObjectId);
			return;
		}
		
		final String deviceId = GreenCityActivity.getDeviceId_2();
		final Map<String, String> profileParams = profile;
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
		query.whereEqualTo("deviceId", deviceId);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
		  public void done(ParseObject object, ParseException e) {
		    if (object != null) 
		    {
		    	profileObjectId = object.getObjectId();
		    	sendProfile(profileParams, profileObjectId);
		    } 
		    else if (e != null)
		    {
		    	// no stored profile yet: create a new one
		    	if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
		    		sendProfile(profileParams, null);
		    	else
		    		savingProfile = false;
		    	
		    	com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
		    }
		  }
		});
	}
	
	/**
	 * Copies every entry into a new AuthorizedUser object and saves it without a callback.
	 * Exceptions raised while building it go to the shared error handler.
	 */
	public static void sendFacebookId(Map<String, String> facebookInfo)
	{
		if (!isInitialized)
			return;
		
		try
		{
			final ParseObject fbObject = new ParseObject("AuthorizedUser");
			
			for (String key : facebookInfo.keySet()) {
				fbObject.put(key, facebookInfo.get(key));
			}
			
			fbObject.saveInBackground();
		}
		catch (Exception e) {
			com.norrivik.thirdpartylibs.Error.processException(e);
		}
	}
	
	public static void sendDataBundle(String dataBundleName, Object o)
	{
		if (!isInitialized)
			return;
		
		Map<String, String> dataBundle;
		if (o != null && o instanceof HashMap<?,?>)
			dataBundle = (HashMap<String, String>) o;
		else
			dataBundle = new HashMap<String, String>();
		
		try
		{
			// The caller chooses the class name. userId is put after the entries, so it overwrites
			// any "userId" key in the bundle.
			final ParseObject object = new ParseObject(dataBundleName);
			
		    for (Map.Entry<String, String> entry : dataBundle.entrySet()) 
		    	object.put(entry.getKey(), entry.getValue());
		    
		    object.put("userId", GreenCityActivity.getDeviceId_2());
		    
		    object.saveInBackground();
		}
		catch (Exception e) {
			com.norrivik.thirdpartylibs.Error.processException(e);
		}
	}
	
	public static void sendFile(String path, final String fileName)
	{
		Log.d("sendFile", path);
		
		RandomAccessFile f = null;
		try
		{
			String userId = GreenCityActivity.getDeviceId_2();
			
	        f = new RandomAccessFile(path, "r");
	        // The buffer is sized to the whole file length and read in one call.
	        byte[] data = new byte[(int)f.length()];
	        f.read(data);
	        final ParseFile file = new ParseFile(fileName, data);
	        file.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if(e != null) 
						com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
				}
			});
	        
			// The Profile object referencing the file is saved right away, without waiting for the
			// file upload's callback.
			final ParseObject applicant = new ParseObject("Profile");
			applicant.put("applicantName", "CoffeTest");
			applicant.put("applicantResumeFile", file);
			applicant.put("userId", userId);
			applicant.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if(e != null) 
						com.norrivik.thirdpartylibs.Log.e(TAG, e.getMessage());
				}
			});
		}
		catch (Exception e) {
			com.norrivik.thirdpartylibs.Error.processException(e);
		}
		finally {
			// Close errors are swallowed so that they cannot replace the handling done in the
			// catch block.
			try { if (f != null) f.close(); } catch (Exception e) {}
		}
	}
}
