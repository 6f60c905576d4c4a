// Stand-in for Google Sign-In's GoogleSignInClient. Nobody is signed in: silent sign-in fails, the sign-in
// screen intent has no screen behind it (a caller's flow ends when RESULT_CANCELED comes back for it), and
// sign-out / revoke succeed with nothing to do. Calls are logged.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String TAG = "GoogleSignIn(stand-in)";
    /** Action of the intent getSignInIntent returns. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Log.d(TAG, "silentSignIn " + options);
        return Tasks.forException(new Exception("Sign-in required: no Google account is signed in"));
    }

    public Intent getSignInIntent() {
        Log.d(TAG, "getSignInIntent " + options);
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("package", context.getPackageName());
        intent.putExtra("serverClientId", options.getServerClientId());
        return intent;
    }

    public Task<Void> signOut() {
        Log.d(TAG, "signOut");
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        Log.d(TAG, "revokeAccess");
        return Tasks.forResult(null);
    }
}
