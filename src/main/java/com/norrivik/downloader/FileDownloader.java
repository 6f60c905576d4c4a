/*
 * Downloads one URL to one full file path on a background thread, skipping the copy when that path
 * already exists. It gives no completion signal, and any failure goes to processException.
 */
package com.norrivik.downloader;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<String, Void, Void> {
    /**
     * params[0] is the URL and params[1] the destination path; with fewer than two arguments the
     * index fails inside the try and ends up in processException.
     */
    @Override

    protected Void doInBackground(String... params) {
        try {
            downloadFile(params[0], params[1]);
        } catch ( Exception e ) {
            com.norrivik.thirdpartylibs.Error.processException(e);
        }
        return null;
    }

    private void downloadFile(String fileUrl, String fullFilePath) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        boolean complete = false;
        try {
            File file = new File(fullFilePath);
            // An existing file or directory at the path counts as done, so a file already there is
            // never refreshed.
            if (file.exists() || file.isDirectory()) return;

            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            input = new BufferedInputStream(url.openStream(), 8192);
            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            complete = true;
        } finally {
            // output stays null when opening the URL or creating the stream failed first, so then
            // nothing is flushed or deleted here.
            if (output != null) {
                output.flush();
                output.close();
                // A partial file would pass as already present on later calls.
                if (!complete) new File(fullFilePath).delete();
            }

            if (input != null) {
                input.close();
            }
        }
    }

}
