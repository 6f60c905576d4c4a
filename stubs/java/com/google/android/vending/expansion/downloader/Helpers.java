// Stand-in for the APK expansion downloader library's Helpers: expansion file names and paths, computed as the
// library does: "main|patch.<versionCode>.<package>.obb" under <external storage>/Android/obb/<package>/.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    private Helpers() {
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The folder expansion files are saved in. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString()
                + File.separator + "Android" + File.separator + "obb" + File.separator + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /**
     * True if the saved expansion file exists with the given size. On a size mismatch the file is
     * deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }
}
