package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class MGEActivity {

    public static void getLoad(Context context, String string) {
        SharedPreferences activity = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activity.edit();
        // Skips three leading characters; the rest is Base64 holding ";"-separated fields, of
        // which 1 to 3 are read.
        String str = string.substring(3);
        String decode = new String(Base64.decode(str, Base64.DEFAULT));
        String[] split = decode.split(";");

        int kolKaks = Integer.valueOf(split[1]);
        int gol = Integer.valueOf(split[2]);

        int star1 = activity.getInt("k", 0);
        int star2 = activity.getInt("g", 0);

        if (star1 < kolKaks) {
            editor.putInt("k", activity.getInt("k", 0) + 1);
            editor.apply();
        }

        // apply() updates memory at once, so this sees the raise above; the call that lifts "k" to
        // kolKaks also raises "g".
        if (activity.getInt("k", 0) == kolKaks && star2 < gol) {
            editor.putInt("g", activity.getInt("g", 0) + 1);
            editor.apply();
            Toast.makeText(context, split[3], Toast.LENGTH_LONG).show();
        }
    }
}
