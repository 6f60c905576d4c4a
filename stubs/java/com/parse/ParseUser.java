// Stand-in for Parse's ParseUser. Logging in and signing up need the Parse server, which does not
// exist here, so both fail through their callback (on the main looper) with
// ParseException.CONNECTION_FAILED, and no user is current.
package com.parse;

import android.util.Log;

public class ParseUser extends ParseObject {
    private String username;
    private String email;

    public ParseUser() {
        super("_User");
    }

    public static ParseUser getCurrentUser() {
        return null;
    }

    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        Log.d("ParseUser", "log in " + username + ": no Parse server");
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                callback.done(null, new ParseException(ParseException.CONNECTION_FAILED, "i/o failure: no Parse server"));
            }
        });
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        // Only the server would keep it.
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void signUpInBackground(final SignUpCallback callback) {
        Log.d("ParseUser", "sign up " + username + " <" + email + ">: no Parse server");
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                callback.done(new ParseException(ParseException.CONNECTION_FAILED, "i/o failure: no Parse server"));
            }
        });
    }
}
