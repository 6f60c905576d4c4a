/*
 * Checks CoffeeShop's static device queries against values set through Robolectric shadows on the
 * running game. These cover version and language, memory, root and storage state, the obb path,
 * advertising and device ids, and the keys of getConfigString. Device ids are kept in the
 * device_id.xml preferences. Game.forgetIds drops what is held in memory, so each read after it
 * goes back to that file or to the fallback chain of ANDROID_ID, telephony id and random id. The
 * last test also checks the screen-size cut between mobile and tablet.
 */
package com.norrivik.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

/** C2: what the engine asks about the device and the build. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private CoffeeShop game;

    @Before public void start() throws Exception { game = Game.start(); }
    @After public void stop() { Game.stop(game); }

    private static String config(String name) {
        // getConfigString is called by reflection with one String parameter; unknown keys answer
        // "".
        return ReflectionHelpers.callStaticMethod(CoffeeShop.class, "getConfigString", ClassParameter.from(String.class, name));
    }

    private static String uuidOf(String id) {
        // Expected device ids are name-based UUIDs of the source id's UTF-8 bytes.
        return UUID.nameUUIDFromBytes(id.getBytes(UTF_8)).toString();
    }

    @Test public void engineQueriesAnswerFromTheRunningApp() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3221225472 bytes divided by 1048576 is 3072, so getAvailableMemory reports megabytes.
        memory.availMem = 3221225472L;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the "test-keys" build tag and mounted storage set, both checks below answer true.
        ShadowBuild.setTags("test-keys");

        // The language pack is empty, which leaves two spaces between "en" and the app name.
        assertEquals("1.0.0 en  Coffee Shop", CoffeeShop.getCurrentVersion() + " " + CoffeeShop.getCurrentLanguage()
                + " " + CoffeeShop.getCurrentLanguagePack() + " " + CoffeeShop.getAppName());
        assertEquals(3072, CoffeeShop.getAvailableMemory());
        assertTrue(CoffeeShop.isDeviceRooted() && CoffeeShop.isExternalStorageAvailable());
        // The expansion file is named main.<version>.<package>.obb under Android/obb/<package> of
        // external storage, with version 1 here.
        assertTrue(CoffeeShop.getObbDataPath().endsWith("/Android/obb/com.norrivik.coffeeshop/main.1.com.norrivik.coffeeshop.obb"));
        assertEquals(uuidOf(Game.ANDROID_ID), CoffeeShop.getDeviceIdString());
        // The advertising client id is the same value as getIDFA.
        assertEquals(CoffeeShop.getIDFA(), CoffeeShop.getAdvertisingClientID());
        assertFalse(CoffeeShop.getAFID().isEmpty());
        assertNotNull(CoffeeShop.getFCMToken());
    }

    @Test public void deviceIdsFallBackAndPersist() {
        String first = CoffeeShop.getDeviceIdString();
        String generated = CoffeeShop.getGeneratedDeviceId();
        // A new process reads both from the prefs file, whatever ANDROID_ID now says.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With the ids cleared from memory, the stored values win over the changed ANDROID_ID.
        Game.forgetIds();
        assertEquals(first, CoffeeShop.getDeviceIdString());
        assertEquals(generated, CoffeeShop.getGeneratedDeviceId());

        // With nothing stored, that broken ANDROID_ID sends it to the telephony id, else a random id.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        // Emptying the prefs file makes the next read run the fallback again.
        game.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        Game.forgetIds();
        assertEquals(uuidOf("356938035643809"), CoffeeShop.getDeviceIdString());

        // With no telephony id either, the device id becomes a random version 4 UUID and the
        // generated id changes too.
        shadowOf(telephony).setDeviceId(null);
        game.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        Game.forgetIds();
        String random = CoffeeShop.getDeviceIdString();
        assertEquals(4, UUID.fromString(random).version());
        assertNotEquals(generated, CoffeeShop.getGeneratedDeviceId());
        // The random id was stored, so it survives another forgetIds.
        Game.forgetIds();
        assertEquals(random, CoffeeShop.getDeviceIdString());
    }

    @Test public void configKeysThenStringResourcesAndTabletFromSixInches() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A connection with network id 3 and wifi enabled make the wifi key answer "Yes".
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();

        assertEquals("samsung", config("brand"));
        assertEquals("SM-G991B", config("model_name"));
        // The marketing name is the manufacturer with its first letter capitalised, then the
        // model.
        assertEquals("Samsung SM-G991B", config("marketing_name"));
        assertEquals(android.os.Build.VERSION.RELEASE, config("os_version"));
        // Both ids come back unchanged through the config keys.
        assertEquals(CoffeeShop.getDeviceIdString() + CoffeeShop.getGeneratedDeviceId(), config("device_id") + config("gen_device_id"));
        assertEquals(metrics.densityDpi + " " + metrics.widthPixels + "x" + metrics.heightPixels,
                config("dpi") + " " + config("screen_width") + "x" + config("screen_height"));
        assertEquals("No", config("limited_ad_tracking") + config("att_status"));
        assertEquals("Yes", config("wifi"));
        wifi.setWifiEnabled(false);
        assertEquals("No", config("wifi"));
        assertEquals("Coffee Shop", config("app_name"));
        // An unknown key answers an empty string, not null.
        assertEquals("", config("no_such_key"));

        // At 100 dpi, a 360 by 481 pixel screen is 3.6 by 4.81 inches, and sqrt(12.96 + 23.14) ≈
        // 6.008 in gives tablet. With 479 pixels the diagonal is sqrt(12.96 + 22.94) ≈ 5.992 in,
        // which gives mobile.
        metrics.xdpi = metrics.ydpi = 100;
        metrics.widthPixels = 360;
        metrics.heightPixels = 481; // 6.01 in diagonal
        assertEquals("tablet", config("category"));
        metrics.heightPixels = 479; // 5.99 in
        assertEquals("mobile", config("category"));
    }
}
