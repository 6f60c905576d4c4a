/*
 * Covers three services. A low-battery broadcast must reach a receiver the running game registers
 * in code and end in one saveProfile call, counted by ShadowLowBattery. AwardsHelper loads award
 * ids only when the game-circle string resource reads "1". ShadowGameCircleOn forces that value
 * while passing every other string to the real Resources. Cipher must round-trip data with both
 * key variants and still build a cipher when the BC security provider is gone.
 */
package com.norrivik.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.norrivik.thirdpartylibs.Cipher;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.LowBatteryReciever;
import com.norrivik.thirdpartylibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** C7: the low-battery save, the awards config and the cipher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatteryAwardsCipherTest.ShadowLowBattery.class)
public class BatteryAwardsCipherTest {
    /** Counts the engine's saveProfile calls. */
    @Implements(LowBatteryReciever.class)
    public static class ShadowLowBattery extends ShadowBroadcastReceiver {
        /**
         * Static, so the test resets it after starting the game.
         */
        static int saves;

        @Implementation protected static void saveProfile() { saves++; }
    }

    /** Resources of a build with Amazon GameCircle enabled; every other value as shipped. */
    @Implements(Resources.class)
    public static class ShadowGameCircleOn extends ShadowResources {
        @RealObject Resources real;

        @Implementation protected String getString(int id) {
            // Every other id goes through the reflector's @Direct getString, which calls the real
            // Resources code instead of coming back into this shadow.
            return id == R.string.amazon_game_circle_enabled ? "1" : reflector(ResourcesReflector.class, real).getString(id);
        }
    }

    /**
     * Robolectric reflector interface for reaching Resources.getString past its shadow.
     */
    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct String getString(int id);
    }

    private CoffeeShop game;

    @After public void stop() { Game.stop(game); }

    @Test public void lowBatteryBroadcastSavesTheProfile() throws Exception {
        game = Game.start();
        // Reset after the start so only the broadcast below is counted.
        ShadowLowBattery.saves = 0;
        // Apps that target API 26+ get this broadcast only through a receiver registered in code.
        assertEquals(List.of(), game.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BATTERY_LOW).setPackage(game.getPackageName()), 0));
        // Reaches the receiver the game registered; idling the main looper delivers it.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLowBattery.saves);

        LowBatteryReciever receiver = new LowBatteryReciever();
        // A fresh receiver ignores BATTERY_OKAY and an intent with no action, so the count stays
        // at 1.
        receiver.onReceive(game, new Intent(Intent.ACTION_BATTERY_OKAY));
        receiver.onReceive(game, new Intent());
        assertEquals(1, ShadowLowBattery.saves);
    }

    /** The award ids a fresh start leaves loaded. */
    private Collection<String> awardIdsAfterStart() throws Exception {
        Class<?> awards = Class.forName("com.norrivik.thirdpartylibs.AwardsHelper");
        // A new singleton replaces any left by an earlier test's start, so only this start's
        // loading counts.
        ReflectionHelpers.setStaticField(awards, "mInstance", ReflectionHelpers.callConstructor(awards));
        game = Game.start();
        // Copied into an ArrayList because List.equals only matches another List.
        return new ArrayList<>(ReflectionHelpers.<Collection<String>>callInstanceMethod(ReflectionHelpers.getStaticField(awards, "mInstance"), "getAchievementsIds"));
    }

    @Test public void awardsConfigNotReadAsShipped() throws Exception {
        assertEquals(List.of(), awardIdsAfterStart());
    }

    @Test @Config(shadows = {ShadowLowBattery.class, ShadowGameCircleOn.class})
    public void awardsConfigReadFromRawWhenGameCircleEnabled() throws Exception {
        // Under the shadow, the raw config supplies exactly one id.
        assertEquals(List.of("YOUR_ACHIEVEMENT_ID"), awardIdsAfterStart());
    }

    @Test public void cipherRoundTripsWithStrongAndWeakKeys() throws Exception {
        byte[] plain = "coins=1250;level=7".getBytes(UTF_8);
        byte[] strong = Cipher.encrypt(plain);
        byte[] weak = Cipher.encryptWeak(plain);
        // 18 bytes of plaintext come back as 32 bytes, so the output is padded beyond the input,
        // and the two key variants give different bytes.
        assertEquals(32, strong.length);
        assertFalse(Arrays.equals(strong, weak));
        assertArrayEquals(plain, Cipher.decrypt(strong));
        assertArrayEquals(plain, Cipher.decryptWeak(weak));
        // Android 9+ serves no AES from the BC provider; the cipher is made all the same.
        Provider bc = Security.getProvider("BC");
        // insertProviderAt counts positions from 1, so the index found is shifted by one; the
        // finally block puts BC back where it was for later tests.
        int at = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        Security.removeProvider("BC");
        try {
            assertNotNull(ReflectionHelpers.callStaticMethod(Cipher.class, "createCipher"));
        } finally {
            Security.insertProviderAt(bc, at);
        }
    }
}
