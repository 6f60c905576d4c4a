/*
 * Robolectric base for the social tests. Shadows replace the JNI callbacks of the Facebook bridge,
 * the Google Play client, ads, Helpshift, the game activity and the age check with methods that
 * append one formatted string per call to the static calls list, so a test checks order and
 * content by comparing string lists. Before each test, reset clears that list, the captured Graph
 * callback and the current Facebook token. start() then seeds an Android ID and launches the app,
 * and after each test the surface view's preExit is called. The helpers invoke engine-facing
 * methods by reflection, poll for render-thread calls and search Robolectric's log.
 */
package com.norrivik.social;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.norrivik.AppStart;
import com.norrivik.facebook.FacebookBridge;
import com.norrivik.googleplay.GooglePlayServicesClient;
import com.norrivik.mge.MGEJNIHelper;
import com.norrivik.thirdpartylibs.AdsDelegate;
import com.norrivik.thirdpartylibs.AgeSignals;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.HelpshiftManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Shared setup: the engine's and the SDK callbacks' natives recorded into {@link #calls}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SocialBase.Facebook.class, SocialBase.Google.class, SocialBase.Ads.class,
        SocialBase.Support.class, SocialBase.Shop.class, SocialBase.Age.class, SocialBase.Engine.class,
        SocialBase.Graph.class})
public abstract class SocialBase {
    // Synchronized because the render thread adds entries while the test thread reads them in
    // await and in the assertions.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // Values the Support shadow returns to Helpshift. reset() leaves them as they are, so each
    // test sets them before it calls show.
    static int moneyPaid, contactUsThreshold;
    // Set by start() and null until then.
    CoffeeShop game;

    @Before
    public void reset() {
        calls.clear();
        Graph.last = null;
        // Each test starts with no current Facebook access token.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopRenderThread() {
        // Both checks let a test that never called start, or has no surface view yet, end without
        // an error here.
        if (game != null && game.getSurfaceView() != null) {
            game.getSurfaceView().preExit();
        }
    }

    CoffeeShop start() throws Exception {
        // A real device always has an Android ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c0ffee0beef");
        // Keeps the started activity in game and also returns it.
        return game = AppStart.startApp(true);
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due, since Robolectric does not run
        // them until asked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method the engine calls through JNI (private ones included). */
    static Object call(Object target, String name, Object... args) throws Exception {
        // getDeclaredMethods sees only methods declared on the target's own class, not inherited
        // ones. The first method with a matching name and argument count wins, so same-count
        // overloads are not told apart.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // An exception thrown inside the method arrives wrapped in
                // InvocationTargetException.
                return m.invoke(target, args);
            }
        }
        // Reached when no declared method has that name and argument count.
        throw new NoSuchMethodException(name);
    }

    /** Waits up to 2 s for a call the render thread makes. */
    static boolean await(String call) throws InterruptedException {
        // 200 polls of 10 ms give the 2 s limit. The loop stops early once the entry appears.
        for (int i = 0; i < 200 && !calls.contains(call); i++) {
            Thread.sleep(10);
        }
        // Checked again so that an entry which arrives during the last sleep still counts.
        return calls.contains(call);
    }

    static boolean logged(String tag, String... parts) {
        // True if any entry logged under the tag contains every part. With no parts given, any
        // entry under the tag is enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> Arrays.stream(parts).allMatch(item.msg::contains));
    }

    @Implements(FacebookBridge.class)
    public static class Facebook {
        /**
         * Only the error code is recorded; the error text is dropped, so lists compare by code.
         */
        @Implementation protected void OnSuccess(int op, String data) { calls.add("fb " + op + " ok " + data); }
        @Implementation protected void OnFailed(int op, int code, String error) { calls.add("fb " + op + " failed " + code); }
        @Implementation protected void OnCancel(int op) { calls.add("fb " + op + " cancel"); }
    }

    @Implements(GooglePlayServicesClient.class)
    public static class Google {
        /**
         * Same format as the Facebook entries but with the "gp" prefix, for example "gp 3 failed
         * 0".
         */
        @Implementation protected void OnSuccess(int op, String data) { calls.add("gp " + op + " ok " + data); }
        @Implementation protected void OnFailed(int op, int code, String error) { calls.add("gp " + op + " failed " + code); }
        @Implementation protected void OnCancel(int op) { calls.add("gp " + op + " cancel"); }
    }

    @Implements(AdsDelegate.class)
    public static class Ads {
        /**
         * Static, matching the static natives of AdsDelegate.
         */
        @Implementation protected static void OnVideoAvailable(String source) { calls.add("available " + source); }
        @Implementation protected static void OnVideoComplete(String source) { calls.add("complete " + source); }
        @Implementation protected static void onFetchFailed(String source, int code) { calls.add("failed " + source + " " + code); }
        @Implementation protected static void onVideoHidden(String source) { calls.add("hidden " + source); }
        @Implementation protected static void onVideoImpressionData(String source, String placement, String network,
                String adId, double revenue) {
            // Revenue is printed by Java's double-to-string conversion, so 0.5 reads "0.5".
            calls.add("impression " + source + " " + placement + " " + network + " " + adId + " " + revenue);
        }
    }

    @Implements(HelpshiftManager.class)
    public static class Support {
        @Implementation protected static void notification() { calls.add("notification"); }
        @Implementation protected static void responseUnreadMessageCount(int count) { calls.add("unread " + count); }
        @Implementation protected static int getUserMoneyPaid() { return moneyPaid; }
        @Implementation protected static int getContactUsThreshold() { return contactUsThreshold; }
    }

    @Implements(CoffeeShop.class)
    public static class Shop extends ShadowActivity {
        /**
         * SupportConsentTest expects "ccpa true" to be the first entry after start.
         */
        @Implementation protected void initializedCCPANative(boolean result) { calls.add("ccpa " + result); }
    }

    @Implements(AgeSignals.class)
    public static class Age {
        /**
         * Records the result text and both flags in the order "age <data> <success> <eligible>".
         */
        @Implementation protected void naviveEligibleRequestEnded(String data, boolean success, boolean eligible) {
            calls.add("age " + data + " " + success + " " + eligible);
        }
    }

    /** Frames keep coming, as from a live engine. */
    @Implements(MGEJNIHelper.class)
    public static class Engine {
        /**
         * Returning true on every frame keeps the render loop going, so render-thread calls such
         * as the Helpshift notification can arrive.
         */
        @Implementation protected static boolean render(float delta) { return true; }
    }

    /** Keeps the token and callback of the last Graph request, so a test can hand it a response it builds. */
    @Implements(GraphRequest.class)
    public static class Graph {
        /**
         * Overwritten by each new GraphRequest. reset() clears last but leaves token as it is.
         */
        static GraphRequest.Callback last;
        static AccessToken token;
        @RealObject GraphRequest real;

        @Implementation
        protected void __constructor__(AccessToken token, String path, Bundle params, HttpMethod method,
                                       GraphRequest.Callback callback) {
            last = callback;
            Graph.token = token;
            // After capturing, the real constructor still runs, so the request is built as usual.
            // Only this five-argument constructor is captured.
            Shadow.invokeConstructor(GraphRequest.class, real, from(AccessToken.class, token), from(String.class, path),
                    from(Bundle.class, params), from(HttpMethod.class, method), from(GraphRequest.Callback.class, callback));
        }
    }
}
