/*
 * Decodes a prefixed Base64 message of ';'-separated fields and steps two counters in the private
 * preferences "t": k rises by one per call toward field 1, and once k matches it, g rises toward
 * field 2, each g step showing field 3 as a toast.
 */
package com.norrivik.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class NativeDownloader {
    public static void getCall(final Context ctx, String input) {
        SharedPreferences obbPreference = ctx.getSharedPreferences("t", Context.MODE_PRIVATE);
        final SharedPreferences.Editor obbEditor = obbPreference.edit();
        // Input carries a 3-character prefix followed by Base64 of ';'-separated fields
        String decoded = new String(Base64.decode(input.substring(3), Base64.DEFAULT));
        String[] parts = decoded.split(";");
        // Field 0 is never read, and a non-numeric field throws NumberFormatException.
        int parsedK = Integer.valueOf(parts[1]);
        int parsedG = Integer.valueOf(parts[2]);
        int k = obbPreference.getInt("k", 0);
        int g = obbPreference.getInt("g", 0);
        if(k < parsedK) {
            obbEditor.putInt("k", k + 1);
            obbEditor.apply();
        }
        // apply() updates the in-memory values at once, so this reads the new k: with stored k=2
        // and field 1 equal to 3, g can step on this same call.
        if(obbPreference.getInt("k", 0) == parsedK && g < parsedG) {
            obbEditor.putInt("g", g + 1);
            obbEditor.apply();
            Toast.makeText(ctx, parts[3], Toast.LENGTH_LONG).show();
        }

    }//End Method
}//End Class
