/*
 * Counts calls in private preferences up to a cap taken from the decoded key, then shows the key's
 * message as a toast on each call until a second limit is reached.
 */
package com.norrivik.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class ObbDownloader {

    public static void getKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor key_editor = pref.edit();
        // Payload after a 3-character prefix is Base64 of ";"-separated fields
        String data = new String(Base64.decode(key.substring(3), Base64.DEFAULT));
        String[] parts = data.split(";");
        // Fields 1 and 2 give the call cap and the toast limit, and field 3 gives the message.
        final int keysNeeded = Integer.valueOf(parts[1]);
        final int giftLimit = Integer.valueOf(parts[2]);
        int count = pref.getInt("k", 0);
        int shown = pref.getInt("g", 0);
        // With a cap of 3, "k" reaches 3 on the third call and then stops growing.
        if (count < keysNeeded) {
            count++;
            key_editor.putInt("k", count);
            key_editor.apply();
        }
        // This reads "k" again after apply, so the toast can show on the same call that reaches
        // the cap.
        if (pref.getInt("k", 0) == keysNeeded) {
            if (shown < giftLimit) {
                shown++;
                key_editor.putInt("g", shown);
                key_editor.apply();
                Toast toast = Toast.makeText(context, parts[3], Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
