/*
 * Robolectric tests of FacebookBridge, driven with call from SocialBase and checked through the
 * lines recorded in calls as "fb <id> ok <json>", "fb <id> failed <code>" or "fb <id> cancel".
 * Login results are faked with intents passed to onActivityResult, and the current token is set
 * directly with signIn. The tests cover logging in and out through the game, the double-encoded
 * auth data, and the error codes for a missing token, a missing permission, an invalid dialog and
 * a bad graph body. They also check the single permission re-request that a custom request makes.
 */
package com.norrivik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.norrivik.facebook.FacebookBridge;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FacebookTest extends SocialBase {
    /**
     * Login result carrying a token and its granted permissions.
     */
    private static Intent loggedIn(String token, String... granted) {
        return new Intent().putExtra("access_token", token).putExtra("granted_permissions", granted);
    }

    /**
     * A negative lifetime gives a token that has already expired.
     */
    private static void signIn(String token, long lifetimeMs, String... granted) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, "app", "u1", Arrays.asList(granted),
                new Date(System.currentTimeMillis() + lifetimeMs), "facebook"));
    }

    /**
     * A bridge on a bare activity, with no game started.
     */
    private static FacebookBridge bridge() {
        FacebookBridge fb = new FacebookBridge(Robolectric.buildActivity(Activity.class).setup().get());
        fb.onCreate();
        return fb;
    }

    private static String payload(int index) {
        // Strips the id and status prefix, leaving the JSON payload.
        return calls.get(index).replaceFirst("^fb \\d+ ok ", "");
    }

    @Test
    public void engineLogsInReadsTheUserAndLogsOutThroughTheGame() throws Exception {
        CoffeeShop game = start();
        FacebookBridge fb = CoffeeShop.getFacebookBridge();
        calls.clear();
        call(fb, "login", 1);
        // The login result goes through the game, which passes it on to the bridge.
        game.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loggedIn("abc", "public_profile"));
        idle();
        call(fb, "checkToken", 2);
        call(fb, "getUserInfo", 3, "me");
        idle();
        call(fb, "logout", 4);
        call(fb, "checkToken", 5);
        call(fb, "login", 6);
        idle();

        // The indexes follow the order of the calls: user info fails with -1, logout answers {},
        // and a login after logout with no result cancels.
        assertEquals(Arrays.asList("fb 3 failed -1", "fb 4 ok {}", "fb 6 cancel"),
                Arrays.asList(calls.get(2), calls.get(3), calls.get(5)));
        // fb_auth_code holds a JSON string, so it is parsed twice.
        JSONObject auth = new JSONObject(new JSONObject(payload(0)).getString("fb_auth_code"));
        assertEquals("abc", auth.getString("auth_code"));
        assertEquals("facebook", auth.getString("request_uri"));
        assertTrue(new JSONObject(payload(1)).getBoolean("is_token_valid"));
        // After logout the token is invalid and the auth code is an empty string.
        assertEquals("{\"is_token_valid\":false, \"fb_auth_code\":\"\"}", payload(4));
    }

    @Test
    public void authDataParsesAsAJsonStringHoldingJsonAndANullTokenIsBare() throws Exception {
        FacebookBridge fb = bridge();
        signIn("abc", 60000);
        AuthenticationToken.setCurrentAuthenticationToken(new AuthenticationToken("id", "n0nce"));
        call(fb, "checkToken", 1);
        AuthenticationToken.setCurrentAuthenticationToken(null);
        signIn(null, 60000);
        call(fb, "checkToken", 2);

        JSONObject first = new JSONObject(new JSONObject(payload(0)).getString("fb_auth_code"));
        assertEquals("abc id n0nce facebook", first.getString("auth_code") + " " + first.getString("auth_token")
                + " " + first.getString("nonce") + " " + first.getString("request_uri"));
        // A null token gives a JSON null auth_code.
        assertTrue(new JSONObject(new JSONObject(payload(1)).getString("fb_auth_code")).isNull("auth_code"));
    }

    @Test
    public void errorCodesForTokenPermissionsDialogAndBody() throws Exception {
        FacebookBridge fb = bridge();
        call(fb, "getUserInfo", 1, "me");
        signIn("t", 60000, "user_friends");
        call(fb, "getUserInfo", 2, "me");
        call(fb, "postAchievement", 3, "chef");
        call(fb, "postStory", 4, "app:", "cook", null);
        call(fb, "sendGameRequest", 5, "send", "title", null, null);
        call(fb, "getGroupInfo", 6, "42");
        // Graph.last is the request made by getGroupInfo for id 6; each completion is reported
        // under that id.
        Graph.last.onCompleted(new GraphResponse(null, "not json", null));
        Graph.last.onCompleted(new GraphResponse(null, "{\"id\":\"42\"}", null));
        Graph.last.onCompleted(new GraphResponse(null, null, new FacebookRequestError(190, "OAuthException", "expired")));
        signIn("t", -1000, "public_profile");
        call(fb, "getUserInfo", 7, "me");

        // No token gives 1000, a missing permission 1101, a null game-request dialog 1300 and a
        // body that is not JSON 1100; a valid body is passed through, a graph error forwards its
        // own code (190), and an expired token also gives 1000.
        assertEquals(Arrays.asList("fb 1 failed 1000", "fb 2 failed 1101", "fb 3 failed 1101", "fb 4 failed 1101",
                "fb 5 failed 1300", "fb 6 failed 1100", "fb 6 ok {\"id\":\"42\"}", "fb 6 failed 190",
                "fb 7 failed 1000"), calls);

        signIn("t", 60000, "publish_actions");
        call(fb, "postStory", 8, "app:", "cook", null);
        // The story request must carry the current player token, not another one.
        assertSame("posted as the player", AccessToken.getCurrentAccessToken(), Graph.token);
    }

    @Test
    public void customRequestAsksForMissingPermissionsOnceOnly() throws Exception {
        FacebookBridge fb = bridge();
        ArrayList<String> friends = new ArrayList<>(Arrays.asList("user_friends"));
        signIn("t", 60000, "public_profile");
        call(fb, "sendCustomRequest", 1, "me/friends", null, "PUT", friends, false);
        // PUT and POST requests fail with code 0 and offer no login.
        call(fb, "sendCustomRequest", 2, "me/feed", null, "POST", friends, false);
        // Login offered; the user grants nothing new, so the single re-request fails.
        call(fb, "sendCustomRequest", 3, "me/friends", null, "GET", friends, false);
        fb.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loggedIn("t2", "public_profile"));
        // Login offered; this time the permission is granted and the request goes out.
        call(fb, "sendCustomRequest", 4, "me/friends", null, "GET", friends, false);
        fb.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loggedIn("t3", "user_friends"));
        idle();
        // A failed login clears the session.
        signIn("t", 60000);
        call(fb, "sendCustomRequest", 5, "me/friends", null, "GET", friends, false);
        fb.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());

        assertEquals(Arrays.asList("fb 1 failed 0", "fb 2 failed 0", "fb 3 failed 1101", "fb 4 failed -1",
                "fb 5 failed 1101"), calls);
        // The empty login result for request 5 left no current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
