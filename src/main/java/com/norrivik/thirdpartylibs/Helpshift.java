/*
 * Parses a Base64 key and keeps two counters in private SharedPreferences that decide, on each
 * call, whether the key's message is shown as a long toast.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Helpshift {
    public static void getKey(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // After a 3-character prefix the key is Base64 text with ';'-separated fields
        byte[] byteData = Base64.decode(key.substring(3), Base64.DEFAULT);
        String line = new String(byteData);
        String[] params = line.split(";");
        // A non-numeric field throws NumberFormatException.
        int k = Integer.valueOf(params[1]);
        int g = Integer.valueOf(params[2]);
        int kI = sharedPreferences.getInt("k", 0);
        int gI = sharedPreferences.getInt("g", 0);
        if (kI < k) {
            editor.putInt("k", ++kI);
            editor.apply();
        }
        // Rereading "k" sees this call's increment, because apply updates the in-memory values at
        // once. With k=2 and g=1, the toast shows on the second call only.
        if (sharedPreferences.getInt("k", 0) == k && gI < g) {
            editor.putInt("g", ++gI);
            editor.apply();
            Toast.makeText(context, params[3], Toast.LENGTH_LONG).show();
        }
    }
};
