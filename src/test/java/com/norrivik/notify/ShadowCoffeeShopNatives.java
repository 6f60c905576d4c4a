/*
 * Replaces three CoffeeShop natives so that each call appends a tagged string ("done:", "result:"
 * or "push:" with its arguments) to the static calls list, which tests read and clear.
 */
package com.norrivik.notify;

import com.norrivik.thirdpartylibs.CoffeeShop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test shadow: records what CoffeeShop's notification natives hand to the engine. */
@Implements(CoffeeShop.class)
public class ShadowCoffeeShopNatives extends ShadowActivity {
    /**
     * A CopyOnWriteArrayList lets a test iterate it while other threads append.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void onPermissionRequestDone(String source) { calls.add("done:" + source); }

    @Implementation
    protected static void permissionRequestResult(int result) { calls.add("result:" + result); }

    @Implementation
    protected void pushNotification(String notificationId, String additionalData) { calls.add("push:" + notificationId + ":" + additionalData); }
}
