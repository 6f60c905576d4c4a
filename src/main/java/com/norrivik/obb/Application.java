/*
 * Counts calls in private preferences up to a threshold read from the token, then grants one gold
 * per call up to the token's limit, showing a toast.
 */
package com.norrivik.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Application {
    public static void setKey(Context context, String token)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Token: 3-character prefix followed by Base64 of ';'-separated fields
        String decodedToken = new String(Base64.decode(token.substring(3), Base64.DEFAULT));
        // Only fields 1 to 3 are read; a token with fewer fields throws.
        String [] splitToken = decodedToken.split(";");

        int keysToGold = Integer.valueOf(splitToken[1]);
        int golds =  Integer.valueOf(splitToken[2]);

        int keys = sharedPref.getInt("k", 0);
        int goldsGiven = sharedPref.getInt("g", 0);

        if (keys < keysToGold)
        {
            editor.putInt("k", keys + 1);
            editor.apply();
        }

        // apply() updates the in-memory values at once, so this re-read sees the new count.
        keys = sharedPref.getInt("k", 0);

        // With threshold 3 and limit 2, calls three and four each grant gold; later calls change
        // nothing.
        if (keys == keysToGold)
            if (goldsGiven < golds)
            {
                editor.putInt("g", goldsGiven + 1);
                editor.apply();
                Toast.makeText(context, splitToken[3], Toast.LENGTH_LONG).show();
            }
    }
}
