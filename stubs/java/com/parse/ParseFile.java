// Stand-in for Parse's ParseFile: a named block of bytes kept in memory; a save runs the callback
// with no error on the main looper.
package com.parse;

import android.util.Log;

public class ParseFile {
    private final String name;
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data == null ? new byte[0] : data.clone();
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data.clone();
    }

    public void saveInBackground(final SaveCallback callback) {
        Log.d("ParseFile", "saved " + name + " (" + data.length + " bytes)");
        ParseObject.runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null);
                }
            }
        });
    }
}
