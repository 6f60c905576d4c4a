/*
 * Drives the Google Play client the app creates at start through sign-in, checks, achievements and
 * sign-out. SocialBase's Google shadow records every native the client reaches as a "gp <op>
 * ok|failed|cancel" string, and each test compares these with an expected list. Sign-in screens
 * are answered through Robolectric's shadow of the game activity, either from the next activity
 * started for result or by calling onActivityResult directly. The second test also reads the
 * GPS_SHARED_PREFS file to check that the attempt count and the explicit sign-out flag outlive the
 * client object.
 */
package com.norrivik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.norrivik.googleplay.GooglePlayServicesClient;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

public class GooglePlayTest extends SocialBase {
    /**
     * Request codes the client is expected to start sign-in with: a plain sign-in, and a sign-in
     * opened from showAchievementsUI.
     */
    private static final int RC_SIGN_IN = 4599, RC_ACHIEVEMENTS_AFTER_SIGN_IN = 4600;

    /** Answers the sign-in screen the client opened last, as the player would. */
    private void answerSignIn(int expectedRequestCode, int resultCode) {
        // Fails the test unless the client's latest screen is a sign-in intent with the expected
        // request code. receiveResult then hands that intent and the result code back to the
        // game's onActivityResult.
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(expectedRequestCode, started.requestCode);
        shadowOf(game).receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void engineSignsInChecksAndSignsOutThroughTheGame() throws Exception {
        start();
        GooglePlayServicesClient gp = CoffeeShop.getGooglePlayServicesClient();
        // Drops the sign-in screen opened at start and the calls start made, so answerSignIn and
        // the final list see only this test's steps.
        shadowOf(game).clearNextStartedActivities();
        calls.clear();
        gp.login(1);
        answerSignIn(RC_SIGN_IN, Activity.RESULT_OK);
        gp.checkLogin(2);
        gp.getPlayerInformation(3);
        gp.updateAchievementProgress(game, "first_coffee", 2.5f);
        gp.showAchievementsUI(game);
        answerSignIn(RC_ACHIEVEMENTS_AFTER_SIGN_IN, Activity.RESULT_CANCELED);
        gp.logout(4);

        // Op 3 fails with code 0. The sign-in cancelled from the achievements screen adds no entry
        // before the logout's entry.
        assertEquals(Arrays.asList("gp 1 ok {}", "gp 2 ok {\"check_login\" : false}", "gp 3 failed 0", "gp 4 ok {}"), calls);
        assertEquals(0, AchievementsClient.getRecordedSteps("first_coffee"));
    }

    @Test
    public void attemptsAndExplicitSignOutAreKeptAcrossRuns() throws Exception {
        start();
        GooglePlayServicesClient gp = CoffeeShop.getGooglePlayServicesClient();
        SharedPreferences prefs = game.getApplication().getSharedPreferences("GPS_SHARED_PREFS", Context.MODE_PRIVATE);
        calls.clear();
        // The sign-in screen opened at start is cancelled: one attempt, kept.
        game.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs.getInt("signin_attempts", 0));
        shadowOf(game).clearNextStartedActivities();
        new GooglePlayServicesClient().onResume(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        gp.logout(1);
        assertTrue(prefs.getBoolean("explicit_sign_out", false));
        assertEquals(0, prefs.getInt("signin_attempts", -1));
        new GooglePlayServicesClient().onResume(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        gp.login(2);
        // A result code that is neither OK nor cancelled reaches the engine as the failure code: 7
        // gives "gp 2 failed 7".
        game.onActivityResult(RC_SIGN_IN, 7, null);
        gp.login(3);
        game.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("explicit_sign_out", false));
        game.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("explicit_sign_out", true));
        // Closing the achievements screen with the login id as its result signs the player out.
        game.onActivityResult(RC_ACHIEVEMENTS_AFTER_SIGN_IN, 10001, null);
        assertTrue(prefs.getBoolean("explicit_sign_out", false));

        // No engine call asked for the last two entries: the OK sign-in reports op 10001, and the
        // sign-out from the achievements screen then reports op 10000.
        assertEquals(Arrays.asList("gp 1 ok {}", "gp 2 failed 7", "gp 3 cancel", "gp 10001 ok {}", "gp 10000 ok {}"),
                calls);
    }
}
