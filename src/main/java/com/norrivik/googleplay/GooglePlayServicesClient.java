/*
 * Connects Google Sign-In and Play Games achievements to native code. Public calls start Google
 * tasks or sign-in screens, and results come back through task listeners or through
 * onActivityResult, which the hosting activity must forward. Each caller's operation id is queued
 * in OperationList with its type, taken off when its result arrives, and reported through the
 * native OnSuccess, OnFailed or OnCancel callbacks. Logins and logouts that no queued call asked
 * for are reported under two fixed external ids. The explicit-sign-out flag and the attempt
 * counter are kept in SharedPreferences and decide whether onResume tries a silent sign-in.
 */
package com.norrivik.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePlayServicesClient
{
    private static final String CLASS_TAG = "[GooglePlayServicesClient]";

    /**
     * Ids passed to the native callbacks when a login or logout happens without a matching queued
     * caller operation, for example after a silent sign-in from onResume.
     */
    private final int LOGOUT_EXTERNAL_OP_ID = 10000;
    private final int LOGIN_EXTERNAL_OP_ID = 10001;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell sign-in
	 * screens from achievement screens.
	 */
	private final int RC_SIGN_IN = 4599;
    private final int RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN = 4600;
    private final int RC_SHOW_ACHIEVEMENT = 4601;
    /**
     * Evaluates to 4602 and is used only for the Play Services error dialog; onActivityResult has
     * no case for it, so its result falls to the default branch and is ignored.
     */
    private final int RC_MAKE_API_AVAILABLE_REQUEST = RC_SHOW_ACHIEVEMENT + 1;
	
	/**
	 * With a limit of 1, onResume tries an automatic sign-in only while no sign-in result has been
	 * counted yet, because any counted result brings signInAttempts to at least 1.
	 */
	private final int MAX_SIGNIN_ATTEMPTS = 1;
	
	private final String GPS_SHARED_PREFS = "GPS_SHARED_PREFS";
	private final String KEY_EXPLICIT_SIGN_OUT = "explicit_sign_out";
	private final String KEY_SIGNIN_ATTEMPTS = "signin_attempts";
    
	/**
	 * Held only in memory, so it lasts for the life of this instance; once set by a cancelled
	 * sign-in, nothing in this class sets it back to false.
	 */
	private boolean isSignInCanceled;
	
	/**
	 * Mirrors of the values stored under KEY_EXPLICIT_SIGN_OUT and KEY_SIGNIN_ATTEMPTS; each
	 * change below is written back with apply(), which saves in the background.
	 */
	private boolean explicitSignOut;
	private int signInAttempts;
	
	/**
	 * Built once and reused for every GoogleSignInClient, so every sign-in path asks for the same
	 * profile and ID token.
	 */
	private GoogleSignInOptions signInOptions;
	
	/**
	 * Pending caller operations in the order they were started; findNearestOpIdForType removes the
	 * first entry of a given type when its result comes back.
	 */
	private ArrayList<Pair<OperationType, Integer>> OperationList;
	
	private enum OperationType
	{
		LOGIN,
		LOGOUT,
		USER_INFO
	}

	public GooglePlayServicesClient()
    {
        OperationList = new ArrayList<>();

        CoffeeShop coffeeShop = CoffeeShop.getInstance();

        // Restores the persisted state so that a sign-out or a counted attempt still holds back
        // automatic sign-in after the app restarts.
        SharedPreferences sharedPrefs = coffeeShop.getApplication().getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE);

        explicitSignOut = sharedPrefs.getBoolean(KEY_EXPLICIT_SIGN_OUT, false);
        signInAttempts = sharedPrefs.getInt(KEY_SIGNIN_ATTEMPTS, 0);
        // Requesting an ID token for this client id is what makes account.getIdToken() return a
        // value in getPlayerInformation.
        String clientId = coffeeShop.getResources().getString(R.string.gp_client_id);
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestIdToken(clientId)
                .build();
    }
	
	public void onResume(Activity activity)
	{
		// Silent sign-in runs only if no account is cached, this instance has seen no cancelled
		// sign-in, the player has not signed out, and the attempt limit is not reached.
		if((!isPlayerSigned(activity)) && (!isSignInCanceled) &&
			!explicitSignOut && (signInAttempts < MAX_SIGNIN_ATTEMPTS))
		{
			silentSignIn(activity);
		}
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        int op_id;

        switch (requestCode)
        {
            case RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN:
                // Every sign-in result is counted, whatever its outcome, so the next onResume will
                // not start another automatic attempt.
                incrementSignInAttempts();
                    switch (resultCode)
                    {
                        case Activity.RESULT_OK:
                            // Reset global variable
                            explicitSignOut = false;

                            // Update SharedPreferences with the updated value
                            SharedPreferences sharedPrefs = CoffeeShop.getInstance().getApplication().getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean(KEY_EXPLICIT_SIGN_OUT, false);
                            editor.apply();

                            CoffeeShop coffeeShop = CoffeeShop.getInstance();

                            GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(coffeeShop);

                            // This sign-in was started from showAchievementsUI rather than by a
                            // caller, so success is reported under the external login id, and the
                            // achievements screen is then opened without a request code.
                            if (signedInAccount != null)
                            {
                                OnSuccess(LOGIN_EXTERNAL_OP_ID, "{}");
                                // Now, need to show corresponding UI
                                Games.getAchievementsClient(coffeeShop, signedInAccount)
                                        .getAchievementsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>()
                                            {
                                                @Override
                                                public void onSuccess(Intent intent)
                                                {
                                                    CoffeeShop coffeeShop = CoffeeShop.getInstance();
                                                    coffeeShop.startActivity(intent);
                                                }
                                            });
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            signInCanceled();
                            break;
                        default:
                            break;
                    }
                break;

            // Breaks instead of returning, so the result of an achievements screen reaches the
            // check after the switch.
            case RC_SHOW_ACHIEVEMENT:
                break;

            case RC_SIGN_IN:
                incrementSignInAttempts();

                // Takes the oldest queued LOGIN id, or -1 when the sign-in screen was opened by
                // silentSignIn or by no caller at all.
                op_id = findNearestOpIdForType(OperationType.LOGIN);

                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        // Reset global variable
                        explicitSignOut = false;

                        // Update SharedPreferences with the updated value
                        SharedPreferences sharedPrefs = CoffeeShop.getInstance().getApplication().getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putBoolean(KEY_EXPLICIT_SIGN_OUT, false);
                        editor.apply();

                        if (op_id != -1)
                        {
                            OnSuccess(op_id, "{}");
                        }
                        else
                        {
                            OnSuccess(LOGIN_EXTERNAL_OP_ID, "{}");
                        }
                        // Returns so that a sign-in result never reaches the sign-out check after
                        // the switch.
                        return;
                    case Activity.RESULT_CANCELED:
                        // Falls through into default on purpose: a cancel first marks the session
                        // as cancelled and then is reported as OnCancel, while any other result
                        // code is passed to OnFailed as its error code; with op_id -1 neither is
                        // reported.
                        signInCanceled();
                    default:
                        if (op_id != -1)
                        {
                            if (resultCode == Activity.RESULT_CANCELED)
                            {
                                OnCancel(op_id);
                            }
                            else
                            {
                                OnFailed(op_id, resultCode, "");
                            }
                        }
                        return;
                }

            default:
                return;
        }

        // An achievements screen result equal to the login op id is treated as a sign-out
        if (resultCode == LOGIN_EXTERNAL_OP_ID)
        {
            explicitSignOut();
            OnSuccess(LOGOUT_EXTERNAL_OP_ID, "{}");
        }
	}
	
	private void signInCanceled() 
	{
        isSignInCanceled = true;
    }
	
	private void incrementSignInAttempts()
	{
		signInAttempts++;
		
		SharedPreferences sharedPrefs = CoffeeShop.getInstance().getApplication().getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putInt(KEY_SIGNIN_ATTEMPTS, signInAttempts);
    	editor.apply();
	}
	
	private boolean checkAndResolveApiAvailability()
	{
        final CoffeeShop coffeeShop = CoffeeShop.getInstance();
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any code other than ConnectionResult.SUCCESS counts as unavailable, even when a dialog
        // is shown to let the user repair it, so the calling operation fails right away.
        final int errorCode = api.isGooglePlayServicesAvailable(coffeeShop);

        boolean isAvailable = errorCode == ConnectionResult.SUCCESS;

		// Check if we can resolve current issue with Google Play Services
		if (!isAvailable && api.isUserResolvableError(errorCode))
		{
            // The error dialog has to be created and shown on the UI thread, which is why it is
            // posted instead of shown from the calling thread.
            coffeeShop.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                    api.getErrorDialog(coffeeShop, errorCode, RC_MAKE_API_AVAILABLE_REQUEST).show();
                }
            });
		}
		return isAvailable;
	}

	public void checkLogin(final int op_id)
	{
		final CoffeeShop coffeeShop = CoffeeShop.getInstance();
		
		// Without a cached account the answer is false right away; with one, a silent sign-in
		// confirms that the account is still valid. The op id is answered directly and never
		// queued.
		if (!isPlayerSigned(coffeeShop))
		{
			OnSuccess(op_id, String.format("{\"check_login\" : false}"));
			return;
		}

        GoogleSignInClient signInClient = GoogleSignIn.getClient(coffeeShop, signInOptions);

        signInClient
                .silentSignIn()
                .addOnCompleteListener(coffeeShop,
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful())
                                {
                                    // The signed in account is stored in the task's result.
                                    GoogleSignInAccount signedInAccount = task.getResult();

                                    OnSuccess(op_id, String.format("{\"check_login\" : true}"));
                                }
                                else
                                {
                                    OnSuccess(op_id, String.format("{\"check_login\" : false}"));
                                }
                            }
                        });
	}
	
	public void login(int op_id)
	{
		final CoffeeShop coffeeShop = CoffeeShop.getInstance();

		// Verify that we can successfully log-in into Google Play Services
        boolean isApiAvailable = checkAndResolveApiAvailability();

        if(isApiAvailable)
		{
			// The id is queued before the sign-in screen opens so that onActivityResult can find
			// it under RC_SIGN_IN.
			OperationList.add(new Pair<>(OperationType.LOGIN, op_id));
            interactableSignIn(coffeeShop);
		}
		else
		{
			// If we failed to resolve the issue, notify user of an unknown error
			OnFailed(op_id, 100, "Google play services unavailable");
			return;
		}
	}
	
	public void logout(int op_id)
	{
		final CoffeeShop coffeeShop = CoffeeShop.getInstance();

        boolean isApiAvailable = checkAndResolveApiAvailability();

        if(isApiAvailable)
		{
			OperationList.add(new Pair<>(OperationType.LOGOUT, op_id));
            signOut(coffeeShop);
		}
		else
		{
			// If we failed to resolve the issue, notify user of an unknown error
			OnFailed(op_id, 100, "Google play services unavailable");
			return;
		}
	}
	
	public void getPlayerInformation(int op_id)
	{
		final CoffeeShop coffeeShop = CoffeeShop.getInstance();
		
		// Queued and then taken off straight away by the Activity overload, because player details
		// are read from the cached account without waiting for any result.
		OperationList.add(new Pair<>(OperationType.USER_INFO, op_id));
		
		getPlayerInformation(coffeeShop);
	}
	
	//
	// Internal methods
	//
	
	private void silentSignIn(final Activity activity)
	{
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);

        signInClient
                .silentSignIn()
                .addOnCompleteListener(activity,
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful())
                                {
                                    // The signed in account is stored in the task's result.
                                    GoogleSignInAccount signedInAccount = task.getResult();

                                    OnSuccess(LOGIN_EXTERNAL_OP_ID, "{}");
                                }
                                else
                                {
                                   // When silent sign-in fails, the sign-in screen is shown
                                   // instead; its result comes back under RC_SIGN_IN with no
                                   // queued LOGIN, so success is reported under
                                   // LOGIN_EXTERNAL_OP_ID.
                                   interactableSignIn(activity);
                                }
                            }
                        });
	}
	
	void interactableSignIn(Activity activity)
	{
        activity.startActivityForResult(GoogleSignIn.getClient(activity, signInOptions).getSignInIntent(), RC_SIGN_IN);
	}
	
	private void signOut(final Activity activity)
	{
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        // The listener runs whether or not sign-out succeeded, and each time it takes the oldest
        // LOGOUT id and reports success for it.
        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                final int op_id = findNearestOpIdForType(OperationType.LOGOUT);
                explicitSignOut();
                OnSuccess(op_id, "{}");
            }
        });

        // Started right after signOut without waiting for it; its task is not observed, so its
        // outcome is never reported.
        signInClient.revokeAccess();
	}
	
	private void explicitSignOut()
	{
		explicitSignOut = true;
		// The counter is reset, but the explicit flag still blocks automatic sign-in until a later
		// RESULT_OK sign-in clears it.
		signInAttempts = 0;
		
		SharedPreferences sharedPrefs = CoffeeShop.getInstance().getApplication().getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putInt(KEY_SIGNIN_ATTEMPTS, signInAttempts);
    	editor.putBoolean(KEY_EXPLICIT_SIGN_OUT, true);
    	editor.apply();
    }
	
	/**
	 * Dequeues the USER_INFO entry even when no account is cached, and in that case reports a
	 * failure for it.
	 */
	void getPlayerInformation(Activity activity)
	{
		int op_id = findNearestOpIdForType(OperationType.USER_INFO);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		if (account != null)
		{
            String playerId = account.getId();
            String playerName = account.getDisplayName();
            String tokenId = account.getIdToken();
            String authCode = account.getServerAuthCode();
            Uri avatarUrl = account.getPhotoUrl();
            // Missing name, photo, token or auth code become empty strings in the JSON.
            String avatarUrlString = avatarUrl != null ? avatarUrl.toString() : "";
            OnSuccess(op_id, String.format(
                "{\"player_id\" : \"%s\", \"player_name\" : %s, \"avatar_url\" : {\"url\" : \"%s\"}, \"token_id\" : \"%s\", \"auth_code\" : \"%s\"}",
                playerId,
                JSONObject.quote(playerName),
                avatarUrlString != null ? avatarUrlString : "",
                tokenId != null ? tokenId : "",
                authCode != null ? authCode : ""));
        }
		else
		{
			OnFailed(op_id, 0, "No signed in player");
		}
	}
	
	//
	// Helper methods
	//
	
	private boolean isPlayerSigned(Activity activity)
	{
		// Checks only the locally cached account, so it returns quickly but does not prove that
		// the sign-in is still valid on the server.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

		return account != null;
	}

	public void showAchievementsUI(final Activity activity)
	{
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null)
        {
            Games
                .getAchievementsClient(activity, account)
                .getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if(task.isSuccessful())
                        {
                            // When this screen closes, its result goes through the
                            // RC_SHOW_ACHIEVEMENT case and on to the sign-out check after
                            // the switch.
                            activity.startActivityForResult(task.getResult(), RC_SHOW_ACHIEVEMENT);
                        }
                        else
                        {
                            // If the achievements screen cannot be opened with the cached account,
                            // the player is sent through sign-in, and onActivityResult opens
                            // achievements once that sign-in returns RESULT_OK.
                            Intent signInIntent = GoogleSignIn.getClient(activity, signInOptions).getSignInIntent();
                            activity.startActivityForResult(signInIntent, RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN);
                        }
                    }
                });
        }
        else
        {
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
            activity.startActivityForResult(signInClient.getSignInIntent(), RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN);
        }
	}
	
	public void updateAchievementProgress(Activity activity, String achievementId, float progress)
	{	
		// Check whether user is currently signed-in or not
		if (!isPlayerSigned(activity))
		{
			return;
		}

        AchievementsClient client = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));

		if(achievementId == null)
		{
			return;
		}

		// Math.round turns the float into whole steps, so 2.6f gives 3 and 0.4f gives 0; increment
		// adds these steps to the achievement's stored count rather than setting the total.
		int currentProgress = Math.round(progress);
		
		client.increment(achievementId, currentProgress);
	}
	
	/**
	 * Searches from the front, so the oldest entry of the type wins; for the list
	 * [(LOGIN,5),(USER_INFO,7),(LOGIN,9)], LOGIN returns 5 and leaves [(USER_INFO,7),(LOGIN,9)].
	 */
	private int findNearestOpIdForType(OperationType op)
	{
		int size = OperationList.size();
		for(int i = 0; i < size; i++)
		{
			if(OperationList.get(i).first == op)
			{
				int op_id = OperationList.get(i).second;
				OperationList.remove(i);
				return op_id;
			}
		}

		// Returned when no entry of that type is queued; callers in onActivityResult check for it
		// before reporting.
		return -1;
	}
	
	//
	// Requires external implementation
	//
	
	private native void OnFailed(int operationId, int errorCode, String errorMessage);
	/**
	 * Declared native, so these callbacks are carried out in native code through JNI, and every
	 * result in this class reaches the caller through them.
	 */
	private native void OnSuccess(int operationId, String message);
	private native void OnCancel(int operationId);

}
