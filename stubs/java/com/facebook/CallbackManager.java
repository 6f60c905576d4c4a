// Stand-in for the Facebook SDK's CallbackManager: hands activity results to the callback that
// LoginManager or GameRequestDialog registered for that request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /** Request code of login results (the SDK's default offset 0xface). */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /** Request code of game request dialog results. */
    public static final int GAME_REQUEST_CODE = 0xface + 1;

    /** What a registered part does with its activity result. */
    public interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** A later registration for the same code replaces the earlier one. */
    public synchronized void registerHandler(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler;
        synchronized (this) {
            handler = handlers.get(requestCode);
        }
        return handler != null && handler.onActivityResult(resultCode, data);
    }
}
