/*
 * Groups the app's file helpers: finding or creating its external folder, deleting whole trees,
 * testing paths, and formatting byte counts for display.
 */
package com.altarel.rpplayer.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * File helpers.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    private static final String APP_FOLDER = "RealPlayer";

    /**
     * The app's folder on external storage ("RealPlayer"), created when missing.
     */
    public static String getAPPDefaultLocation() {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        // A failed mkdirs is only logged. The path is returned anyway, so callers must cope with a
        // folder that does not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            LogUtil.w(TAG, "cannot create " + folder.getPath());
        }
        return folder.getAbsolutePath();
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error. The children's results are not checked, but if
            // any child remains, the folder's own delete fails and false is returned.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean folderIsExist(String path) {
        return StringUtil.isStringValid(path) && new File(path).isDirectory();
    }

    public static boolean fileIsExist(String path) {
        return StringUtil.isStringValid(path) && new File(path).isFile();
    }

    /**
     * Size in bytes as text: "512 B", "1.5 KB", "12.3 MB", "1.2 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        // Example: 1536 gives 1.5 KB, and 1572864 is 1536 KB, divided once more to 1.5 MB. Past TB
        // the loop stops and the number simply grows.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
