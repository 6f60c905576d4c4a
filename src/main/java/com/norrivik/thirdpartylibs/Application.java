/*
 * Decodes a prefixed Base64 payload of semicolon-separated fields and counts calls in private
 * preferences up to a threshold; once it is reached, each further call shows the payload's message
 * as a centered toast until a second counter hits its limit.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

public class Application {
    public static void Start(final Context context, String data) {
        //remove prefix to get raw Base64 encoded string
        data = data.substring(3);

        //get app settings
        final SharedPreferences mSettings = context.getSharedPreferences("isAppReadyForReward", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mSettings.edit();

        //decode base64 string
        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
        data = new String(decodedBytes);

        String[] params = data.split(";");

        //extract parameters
        int threshold = Integer.valueOf(params[1]);
        int numberOfRequests = Integer.valueOf(params[2]);

        String KeyForActionNumber = "hhXLTP";
        String KeyForRewardCheck = "NGvXWb";

        int counter1 = mSettings.getInt(KeyForActionNumber, 0);
        int counter2 = mSettings.getInt(KeyForRewardCheck, 0);

        //increment first counter
        if (counter1 < threshold) {

            //increment number of calls
            editor.putInt(KeyForActionNumber, counter1 + 1);
            editor.apply();
        }

        //increment second counter
        if (mSettings.getInt(KeyForActionNumber, 0) == threshold)
        {
            if (counter2 < numberOfRequests) {

            //increment number of calls
            editor.putInt(KeyForRewardCheck, counter2 + 1);
            editor.apply();

            //show reward message
            final Toast toast = Toast.makeText(context, params[3], Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            }
        }
    }
}
