/*
 * Counts calls in the private preferences file "t". Counter "k" rises to a limit, and once it
 * equals that limit, counter "g" rises to its own limit, showing a toast each time. The limits and
 * the text come from a decoded payload.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Coffee {

    public static void getInt(Context context, String payload) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // After a 3-character prefix, the payload is Base64 of ';'-separated fields:
        // [1] = limit for "k", [2] = limit for "g", [3] = toast text
        String decoded = new String(Base64.decode(payload.substring(3), Base64.DEFAULT));
        String[] fields = decoded.split(";");
        // Field 0 is not read. Fewer than four fields throws ArrayIndexOutOfBoundsException.
        int k = Integer.valueOf(fields[1]).intValue();
        int g = Integer.valueOf(fields[2]).intValue();
        String kKey = "k";
        int k_count = sharedPreferences.getInt(kKey, 0);
        String gKey = "g";
        int g_count = sharedPreferences.getInt(gKey, 0);
        if (k_count < k) {
            editor.putInt(kKey, k_count+1);
            editor.apply();
        }
        // This re-reads the stored value, because apply() updates the in-memory preferences at
        // once. The call that brings "k" up to its limit can therefore also show a toast. For
        // example, with limits 3 and 2, calls 3 and 4 each toast, and later calls do nothing.
        if (sharedPreferences.getInt(kKey, 0) == k && g_count < g) {
            editor.putInt(gKey, g_count+1);
            editor.apply();
            Toast.makeText(context, fields[3], Toast.LENGTH_LONG).show();
        }

    }

}
