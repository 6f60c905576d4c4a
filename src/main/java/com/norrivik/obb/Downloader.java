/*
 * Counts key redemptions in private preferences and, once the count reaches the threshold carried
 * in the key, counts gifts up to the key's limit and shows the key's message.
 */
package com.norrivik.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Downloader {
    public static void getKey(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is a 3-character prefix followed by Base64 of ';'-separated fields
        key = key.substring(3);

        byte[] key64 = key.getBytes();
        byte[] skey = Base64.decode(key64, Base64.DEFAULT);
        String dkey = new String(skey);
        String[] rkey = dkey.split(";");

        // Field 1 is the number of keys needed and field 2 the gift limit; a non-numeric field
        // throws before anything is stored.
        int keysNeeded = Integer.valueOf(rkey[1]);
        int gift_limit = Integer.valueOf(rkey[2]);
        int keyLevel = sp.getInt("k", 0);
        int giftLevel = sp.getInt("g", 0);
        if (keyLevel < keysNeeded ){
            editor.putInt("k", keyLevel + 1);
            editor.apply();
        }
        // The count is read again so that the gift check sees the increment just applied. For
        // example, with 3 needed and 2 stored, k becomes 3 and this same call can grant a gift.
        keyLevel = sp.getInt("k", 0);
        if (keyLevel == keysNeeded && giftLevel < gift_limit) {
            editor.putInt("g", giftLevel + 1);
            editor.apply();
            Toast.makeText(context, rkey[3], Toast.LENGTH_LONG).show();
        }

    }
}
