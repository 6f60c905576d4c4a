/*
 * Keeps two counters in the private preferences file "t", driven by a Base64 payload whose
 * semicolon-separated fields give limits and a message. Each call raises "k" until it reaches its
 * limit, and the call that brings "k" to that limit also raises "g" below its own limit and shows
 * the fourth field as a toast.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class MGEActivity {

    public static void getLoad(Context context, String string) {
        SharedPreferences preferences = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The first three characters are dropped before decoding, so a shorter string throws.
        String str = string.substring(3);
        String decode = new String(Base64.decode(str, Base64.DEFAULT));
        String[] split = decode.split(";");

        // Fields 1 and 2 are the limits, and non-numeric text throws. For example, with "x;2;1;Hi"
        // the second call sets k=2 and g=1 and shows "Hi", and later calls change nothing.
        int kLimit = Integer.valueOf(split[1]);
        int gLimit = Integer.valueOf(split[2]);

        int kCount = preferences.getInt("k", 0);
        int gCount = preferences.getInt("g", 0);

        if (kCount < kLimit) {
            editor.putInt("k", preferences.getInt("k", 0) + 1);
            editor.apply();
        }

        // apply() updates memory at once, so this sees the raise above; the call that lifts "k" to
        // kLimit also raises "g".
        if (preferences.getInt("k", 0) == kLimit && gCount < gLimit) {
            editor.putInt("g", preferences.getInt("g", 0) + 1);
            editor.apply();
            Toast.makeText(context, split[3], Toast.LENGTH_LONG).show();
        }
    }
}
