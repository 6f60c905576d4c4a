/*
 * Runs the started app through Helpshift and the age check, comparing recorded natives and logged
 * Helpshift lines. The first test checks that start reports CCPA first, that the unread count
 * comes just before the render-thread notification, and that an AgeSignals made with the game
 * reports its result at once. It also checks that its widget opens as an ACTION_VIEW intent and
 * that a verification id round-trips. The second test sets the paid amount just below and then at
 * the threshold and reads which contact-us mode show logs.
 */
package com.norrivik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrivik.AppStart;
import com.norrivik.thirdpartylibs.AgeSignals;
import com.norrivik.thirdpartylibs.HelpshiftManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;

public class SupportConsentTest extends SocialBase {
    @Test
    public void supportChatConsentAndAgeSignalsOnTheRunningApp() throws Exception {
        start();
        // Index 0 holds because reset cleared calls before start, so nothing may be recorded ahead
        // of the CCPA result.
        assertEquals("ccpa true", calls.get(0));
        // Makes the surface so calls from the render thread can arrive; the notification is
        // therefore awaited rather than read at once.
        AppStart.createSurface(game.getSurfaceView());

        HelpshiftManager.requestUnreadMessageCount();
        idle();
        assertTrue(await("notification"));
        // The unread count must be the entry just before the notification.
        assertEquals("unread 0", calls.get(calls.indexOf("notification") - 1));

        moneyPaid = 500;
        contactUsThreshold = 500;
        HelpshiftManager.show();
        // Paid equal to threshold, 500 against 500, already gives ALWAYS, so the threshold is
        // inclusive.
        assertTrue(logged("Helpshift", "FAQs for", "enableContactUs=ALWAYS", "Money Paid=500"));

        // The engine makes the age check with the game as context.
        Constructor<AgeSignals> make = AgeSignals.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        AgeSignals age = make.newInstance(game);
        // The constructor itself reports the result through the Age shadow, with both flags true
        // and no user status.
        assertTrue(calls.contains("age AgeSignalsResult{userStatus=null} true true"));
        shadowOf(game).clearNextStartedActivities();
        age.openWidget("https://verify.example.invalid/br");
        Intent widget = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, widget.getAction());
        assertEquals(Uri.parse("https://verify.example.invalid/br"), widget.getData());
        age.restorePreviourVerificationId("v-17");
        assertEquals("v-17", age.getRestoredVerificationId());
    }

    @Test
    public void contactUsIsAlwaysOfferedFromTheThresholdOn() throws Exception {
        start();
        contactUsThreshold = 500;
        moneyPaid = 499;
        HelpshiftManager.show();
        assertTrue(logged("Helpshift", "FAQs for", "enableContactUs=AFTER_MARKING_ANSWER_UNHELPFUL"));
        // Clears the first show's log line, which would otherwise not stop the next check from
        // passing on stale output.
        ShadowLog.clear();
        moneyPaid = 500;
        HelpshiftManager.show();
        assertTrue(logged("Helpshift", "FAQs for", "enableContactUs=ALWAYS"));
    }
}
