/*
 * Downloads each name-to-URL pair of the first map given to execute into the cache folder, off the
 * UI thread. Once the whole batch has been tried, it calls NativeDelegate.onLoadingFinished on the
 * UI thread. Files already present are skipped. A file that fails is handed to processException,
 * and the remaining entries are still downloaded.
 */
package com.norrivik.downloader;

import android.os.AsyncTask;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.NativeDelegate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class DownloadFileFromURL extends AsyncTask<Map<String, String>, String, String> {
    /**
     * Built when the task is constructed, so the cache path is read then; under cache path "/c", a
     * key "a.png" becomes "/c/a.png".
     */
    private String mPictureCacheFolder = CoffeeShop.getCachePath() + File.separator;

    @Override
    protected String doInBackground(Map<String, String>... params) {

        // Only the first map argument is read; any further maps passed to execute are ignored.
        for (Map.Entry<String, String> keyVal : params[0].entrySet()) {
            String fileName = keyVal.getKey();
            String fileUrl = keyVal.getValue();
            try {
                downloadFile(fileUrl, fileName);
            } catch (Exception e) {
                com.norrivik.thirdpartylibs.Error.processException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String str) {
        // Runs whatever happened to individual files, because doInBackground catches each file's
        // failure itself.
        NativeDelegate.onLoadingFinished();
    }
    private void downloadFile(String fileUrl, String fileName) throws IOException {
        String fullFilePath = mPictureCacheFolder + fileName;
        File file = new File(fullFilePath);
        // already cached
        if (file.exists()) return;
        URL url = new URL(fileUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        OutputStream output = new FileOutputStream(file);
        boolean complete = false;

        try {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }

            output.flush();
            complete = true;
        } finally {
            output.close();
            input.close();
            // A partial file would pass as cached on later runs.
            if (!complete) file.delete();
        }
    }
}
