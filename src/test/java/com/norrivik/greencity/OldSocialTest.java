/*
 * Robolectric tests drive the older screen's Facebook, Parse and expansion code and check what
 * comes out: native calls, queued graph requests, log lines, a toast and callback order. The
 * FacebookOperations statics are found by name and called through reflection. The tests share
 * static state across steps: the GreenCityTest.engine record, ShadowFbHelpers.sent,
 * OfflineQuery.count, ShadowLog and the active Facebook Session. That is why the session is
 * cleared in each finally block and ShadowLog is cleared before the Parse checks. Work posted to
 * the main looper runs only when a test idles it, so each step that posts must be followed by an
 * idle before its result is asserted.
 */
package com.norrivik.greencity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.norrivik.AppStart;
import com.norrivik.expansions.ExpansionsManager;
import com.norrivik.mge.exp.ActivityState;
import com.norrivik.mge.exp.IEngineExpansion;
import com.norrivik.parse.ParseDelegate;
import com.norrivik.coffeef2p.GreenCity;
import com.norrivik.thirdpartylibs.GreenCityActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** H2: the old Facebook API operations and their native callbacks, Parse, the expansions registry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GreenCityTest.ShadowFbNative.class, GreenCityTest.ShadowJni.class})
public class OldSocialTest {
    // Robolectric keeps captured log lines until ShadowLog.clear, so a match can come from any
    // earlier step of the same test, not only the last call.
    static boolean logged(String prefix) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    /** On the older screen, a graph request needs an open session; its failure reaches native code on the GL thread. */
    @Test
    public void facebookOperationsReportToNative() throws Throwable {
        // Clears the shared record so the zero-size check below counts only calls made by this
        // test.
        GreenCityTest.engine.clear();
        // The method is looked up by its exact (String, int, int) signature, and setAccessible
        // lets invoke reach it whatever its access modifier.
        java.lang.reflect.Method userInfo = Class.forName("com.norrivik.thirdpartylibs.FacebookOperations")
                .getDeclaredMethod("facebookGetUserInfo", String.class, int.class, int.class);
        userInfo.setAccessible(true);
        GreenCity shop = GreenCityTest.open();
        // The surface is created so a GL thread exists; the expected entry ends in "gl", which
        // shows where the failure callback runs.
        AppStart.createSurface(shop.getSurfaceView());
        try {
            // With no active session, the first call must send nothing at all.
            Session.setActiveSession(null);
            userInfo.invoke(null, "me", 5, 6);
            // Idling runs any posted UI work, and the sleep gives other threads time, so a size of
            // zero means nothing was sent rather than nothing yet.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            assertEquals("no session: nothing is sent", 0, GreenCityTest.engine.size());
            // Opens a session from a token that holds only public_profile, which is enough for the
            // request to be sent.
            Session.openActiveSessionWithAccessToken(shop, new AccessToken("tok", "app", "u1",
                    Arrays.asList("public_profile"), null, null), null);
            userInfo.invoke(null, "me", 5, 6);
            shadowOf(Looper.getMainLooper()).idle();
            // The callback arrives from another thread, so the test waits for the record to hold
            // one entry before comparing it.
            GreenCityTest.waitFor(GreenCityTest.engine, 1);
            assertEquals(Arrays.asList("userinfo 1 me 5 6 null gl"), GreenCityTest.engine);
        } finally {
            // The active session is a static, so it is reset here even when an assertion fails,
            // and later tests do not inherit it.
            Session.setActiveSession(null);
            shop.getSurfaceView().preExit();
        }
    }

    // This shadow captures each request instead of running it, so no network is used and the test
    // completes the request's callback by hand.
    @Implements(className = "com.norrivik.thirdpartylibs.Helpers")
    public static class ShadowFbHelpers {
        /**
         * The list is synchronized because requests may be queued from threads other than the
         * test's own.
         */
        static final List<Request> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void runFbRequestOnUiThread(Activity activity, Request request) {
            sent.add(request);
        }
    }

    /** An app request the engine accepts is toasted and deleted; a score is posted. */
    @Test
    @Config(shadows = ShadowFbHelpers.class)
    public void acceptedRequestDeletedAndScorePosted() throws Throwable {
        // Only the class is needed here; ReflectionHelpers resolves each static by name and
        // parameter types.
        Class<?> ops = Class.forName("com.norrivik.thirdpartylibs.FacebookOperations");
        GreenCity shop = GreenCityTest.open();
        AppStart.createSurface(shop.getSurfaceView());
        try {
            Session.openActiveSessionWithAccessToken(shop, new AccessToken("tok", "app", "u1",
                    Arrays.asList("public_profile"), null, null), null);
            // Called first, so the request it queues, GET me/apprequests, sits at index 0 of the
            // captured list.
            ReflectionHelpers.callStaticMethod(ops, "receiveNotify", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 2));
            // A score of 120 queues the POST to /me/scores as the second request.
            ReflectionHelpers.callStaticMethod(ops, "facebookSetUserScore", ClassParameter.from(String.class, ""),
                    ClassParameter.from(int.class, 120), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
            Request list = ShadowFbHelpers.sent.get(0);
            // The request's private callback field is invoked with one app request (id n1, from
            // f1, data gift). That response is what makes the code queue DELETE n1 and show the
            // toast. org.json accepts the unquoted keys and single quotes.
            ReflectionHelpers.<Request.Callback>getField(list, "callback").onCompleted(new Response(list,
                    new GraphObject(new JSONObject("{data:[{id:'n1',from:{id:'f1'},data:'gift'}]}")), null));
            // Waits until the delete has joined the list as its third entry.
            GreenCityTest.waitFor(ShadowFbHelpers.sent, 3);
            // The toast is posted to the main looper, so it exists only after this idle.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[{Request: GET me/apprequests}, {Request: POST /me/scores}, {Request: DELETE n1}]", ShadowFbHelpers.sent.toString());
            assertEquals("recieved request from: f1, data: gift", ShadowToast.getTextOfLatestToast());
        } finally {
            Session.setActiveSession(null);
            shop.getSurfaceView().preExit();
        }
    }

    /** Parse on the older screen: nothing before initParse; then installation data, events, profile, Facebook id, bundles, files. */
    @Test
    public void parseDelegateJobs() throws Throwable {
        GreenCity shop = GreenCityTest.open();
        // Sets ANDROID_ID so a device id can be derived; only non-emptiness is asserted, not its
        // relation to this value.
        android.provider.Settings.Secure.putString(shop.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "abc123");
        String device = GreenCityActivity.getDeviceId_2();
        assertFalse(device.isEmpty());
        // Clears earlier log lines so the checks below see only this test's messages.
        ShadowLog.clear();
        ParseDelegate.logEvent("early");
        // Before initParse, an event must leave no log line.
        assertFalse(logged("event early"));

        // Installation data can be queued before init, with int and boolean values; they later
        // show as level=3 and vip=true.
        ParseDelegate.AddInstallationData("level", 3);
        ParseDelegate.AddInstallationData("vip", true);
        // A Profile already saved under this device id is the one that saveProfile must update;
        // the check on coins below shows the same object was written to.
        ParseObject known = new ParseObject("Profile");
        known.put("deviceId", device);
        known.saveInBackground();
        ParseDelegate.initParse("");
        shadowOf(Looper.getMainLooper()).idle();
        ParseDelegate.saveInstallationData();
        assertTrue(logged("saved _Installation"));
        // reduce keeps the latest matching line, so the most recent installation save is the one
        // checked.
        String installation = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("saved _Installation")).reduce((a, b) -> b).get().msg;
        // The message string is passed as the assertion text, so a failure prints what was
        // actually saved.
        assertTrue(installation, installation.contains("level=3") && installation.contains("vip=true") && installation.contains("UniqueId=" + device));
        assertTrue("unknown user: signs up", logged("log in " + device));

        ParseDelegate.logEvent("open");
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "v");
        ParseDelegate.logEventWithParams("buy", params);
        assertTrue(logged("event open {deviceId=" + device + "}"));
        // The deviceId is put into the caller's own map, as params.get shows after the call.
        assertTrue(logged("event buy {") && params.get("deviceId").equals(device));

        HashMap<String, String> profile = new HashMap<>();
        profile.put("coins", "10");
        ParseDelegate.saveProfile(profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("saved Profile") && profile.get("deviceId").equals(device));
        assertEquals("the device's profile is kept and saved to", "10", known.get("coins"));

        HashMap<String, String> fb = new HashMap<>();
        fb.put("facebookId", "42");
        ParseDelegate.sendFacebookId(fb);
        // Even an empty bundle is saved, and it carries userId set to the device id.
        ParseDelegate.sendDataBundle("Purchases", new HashMap<String, String>());
        File f = new File(shop.getFilesDir(), "save.dat");
        // Three bytes are written so the save log can report "(3 bytes)".
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        ParseDelegate.sendFile(f.getPath(), "save.dat");
        ParseDelegate.resume();
        // The saves only log once the main looper is idled after resume.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("saved AuthorizedUser") && ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("saved AuthorizedUser") && l.msg.contains("facebookId=42")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("saved Purchases") && l.msg.contains("userId=" + device)));
        assertTrue(logged("saved save.dat (3 bytes)"));
        // Setting the static instance to null leaves initParse below with no screen; the test
        // passes if that call returns without throwing.
        GreenCityTest.setStatic("instance", null);
        ParseDelegate.initParse("p1"); // the screen is gone
    }

    /** The Parse server unreachable: a query fails with CONNECTION_FAILED. */
    @Implements(ParseQuery.class)
    public static class OfflineQuery {
        /**
         * Static, so it counts every query made in the test; each getFirstInBackground fails at
         * once on the caller's thread with CONNECTION_FAILED.
         */
        static int count;
        @Implementation
        protected void getFirstInBackground(GetCallback<ParseObject> callback) {
            count++;
            callback.done(null, new ParseException(ParseException.CONNECTION_FAILED, "offline"));
        }
    }

    /** A profile query that fails for want of the server leaves the next save free to try again. */
    @Test
    @Config(shadows = OfflineQuery.class, instrumentedPackages = {"com.norrivik", "com.parse"})
    public void profileSaveAfterAFailedQuery() throws Throwable {
        android.provider.Settings.Secure.putString(GreenCityTest.open().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "abc123");
        ParseDelegate.initParse("");
        ParseDelegate.saveProfile(null);
        ParseDelegate.saveProfile(null);
        // Three queries across initParse and the two saves: had the first failure left the lookup
        // stuck, the second save would not query again and the count would be lower.
        assertEquals(3, OfflineQuery.count);
    }

    // Records each callback as text, in order, so the whole sequence can be compared at once.
    static class Recorder implements IEngineExpansion {
        final List<String> calls = new ArrayList<>();
        public void onAddExpansion() { calls.add("add"); }
        public void onRemoveExpansion() { calls.add("remove"); }
        public void onActivityResult(Context activity, int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        public void onActivitySateChange(ActivityState state, Context activity, Handler handler) { calls.add("state " + state); }
    }

    /** Built from R.array.expansions (empty); added expansions get the fan-out until removed. */
    @Test
    public void expansionsRegistry() {
        Context ctx = RuntimeEnvironment.getApplication();
        ExpansionsManager em = ExpansionsManager.getInstance(ctx);
        // The registry comes from an empty resource array, so it starts with no expansion of any
        // kind.
        assertNull(em.getExpansion(IEngineExpansion.class));
        em.addExpansion(new IEngineExpansion() { // leaves from its own callback while the event goes out
            public void onAddExpansion() {}
            public void onRemoveExpansion() {}
            public void onActivityResult(Context activity, int requestCode, int resultCode, Intent data) {}
            public void onActivitySateChange(ActivityState state, Context activity, Handler handler) { em.removeExpansion(this); }
        });
        Recorder r = new Recorder();
        // addExpansion returns true for a newly added expansion and calls its onAddExpansion,
        // which gives the leading "add".
        assertTrue(em.addExpansion(r));
        assertSame(r, em.getExpansion(Recorder.class));
        // RESUME goes out while the anonymous expansion removes itself; the Recorder must still
        // receive it.
        em.fireActivityStateChange(ActivityState.RESUME, ctx, null);
        em.fireActivityResult(ctx, 7, 0, null);
        assertTrue(em.removeExpansion(r));
        // The second removal returns false because the expansion is already gone.
        assertFalse(em.removeExpansion(r));
        // Request 8 comes after removal, so "result 8" must be absent from the record.
        em.fireActivityResult(ctx, 8, 0, null);
        assertEquals(Arrays.asList("add", "state RESUME", "result 7", "remove"), r.calls);
        em.addExpansion(r);
        // After free, a new getInstance no longer holds the re-added Recorder.
        em.free();
        assertNull(ExpansionsManager.getInstance(ctx).getExpansion(Recorder.class));
    }
}
