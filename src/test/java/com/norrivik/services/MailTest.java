/*
 * Robolectric tests of the mail intents that the engine requests through CoffeeShop.sendMail and
 * of the error dialog. Each mail is read back as the extra of the last chooser intent the activity
 * started, so every sendMail call is followed by exactly one sentMail. The tests cover the
 * recipient, subject and device-id line for each event name, the content URIs used for
 * attachments, the mailto form used when an app handles that scheme, and the crash-mail path. On
 * that path, System.exit is intercepted by ExitTrap, which records the status instead of ending
 * the test run.
 */
package com.norrivik.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;
import java.util.List;

/** C4: mail the engine asks for, and the error dialog that ends the app. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /** Stops System.exit and keeps its status; left out of instrumentation, as it runs inside permission checks. */
    @DoNotInstrument
    public static class ExitTrap extends SecurityManager {
        /**
         * -1 until an exit is attempted.
         */
        public volatile int status = -1;

        /**
         * Allows every other permission, so installing the manager blocks nothing except exit.
         */
        @Override public void checkPermission(Permission permission) {}

        @Override public void checkExit(int status) {
            this.status = status;
            // Throwing makes System.exit unwind back to the caller instead of ending the JVM.
            throw new SecurityException("exit " + status);
        }
    }

    private CoffeeShop game;

    @Before public void start() throws Exception { game = Game.start(); }
    @After public void stop() { Game.stop(game); }

    /** The mail intent inside the chooser the game started last. */
    private Intent sentMail() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next mail.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void eachMailGoesToItsAddressWithItsAttachments() throws Exception {
        // event, recipient, subject, whether the body carries the device details
        String[][] events = {{"support", "YOUR_SUPPORT_ADDRESS", "Support 1.0.0", "y"}, {"tellafriend", "", "Try this game", ""},
                {"subscribe", "YOUR_SUBSCRIBE_ADDRESS", "Subscribe", ""}, {"feedback", "YOUR_FEEDBACK_ADDRESS", "Feedback 1.0.0", "y"},
                {"send_logs", "YOUR_SEND_LOGS_ADDRESS", "Logs", "y"}};
        // Events with "y" (support, feedback, send_logs) must add the device-id line to the body;
        // tellafriend has an empty recipient.
        for (String[] event : events) {
            CoffeeShop.sendMail(event[0]);
            Intent mail = sentMail();
            assertEquals("text/plain", mail.getType());
            assertArrayEquals(new String[] {event[1]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(event[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // Compares the presence flag with whether the body holds the UUID line for this
            // device.
            assertEquals(!event[3].isEmpty(), mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n UUID " + CoffeeShop.getDeviceIdString()));
        }

        File shot = new File(game.getFilesDir(), "shot.png");
        File metrics = new File(game.getCacheDir(), "metrics.json");
        // Arguments are event, body, screenshot path and metrics path; the attachment URIs are
        // built from the paths, whether or not the files exist.
        CoffeeShop.sendMail("send_logs", "", shot.getPath(), metrics.getPath());
        List<Uri> attached = sentMail().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A file under the files directory maps to the provider's files segment and a file under
        // the cache directory to its cache segment.
        assertEquals(List.of(Uri.parse("content://com.norrivik.coffeeshop.provider/files/shot.png"),
                Uri.parse("content://com.norrivik.coffeeshop.provider/cache/metrics.json")), attached);
    }

    @Test public void mailAppTakesMailtoLinkAndCallerBodyWins() {
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers an activity that accepts ACTION_SEND_MULTIPLE with a mailto scheme, which
        // switches sendMail to its mailto form.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        CoffeeShop.sendMail("feedback", "It is great & fun", "", "");
        Intent mail = sentMail();
        // The recipient, subject and caller body go into the mailto data, percent-encoded (space
        // as %20, & as %26), and the caller's body replaces the default one.
        assertEquals("mailto:YOUR_FEEDBACK_ADDRESS;?subject=Feedback%201.0.0&body=It%20is%20great%20%26%20fun", mail.getDataString());
        // In this form no EXTRA_EMAIL is set.
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test public void errorDialogOffersCrashMailThenExits() throws Exception {
        CoffeeShop.throwExceptionWithYesNoDialog("render failed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(com.norrivik.thirdpartylibs.R.string.send_error_text), shadowOf(dialog).getMessage().toString());

        ExitTrap trap = new ExitTrap();
        SecurityManager before = System.getSecurityManager();
        // The trap is installed only around the click, and the previous manager is restored in
        // finally so that later code can exit normally.
        System.setSecurityManager(trap);
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs tasks posted by the button handler, including the crash mail and the exit.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(before);
        }
        Intent mail = sentMail();
        assertArrayEquals(new String[] {"YOUR_CRASH_LOG_ADDRESS"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Crash log 1.0.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The crash body starts with the error text, followed by the device-id line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("render failed\n UUID "));
        assertTrue(game.isFinishing());
        // The app exits with status 0 after sending.
        assertEquals(0, trap.status);
    }
}
