/*
 * Writes a Bitmap as a JPEG file into an existing folder and reports success as a boolean.
 */
package com.altarel.rpplayer.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Save Bitmap to file as JPEG
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName, String savePath) {
        boolean result = false;

        Log.d("Save Bitmap", "Save Path=" + savePath);

        // A missing target folder returns false before any file is created.
        if (FileUtil.folderIsExist(savePath)) {
        } else {
            Log.e("Save Bitmap", "TargetPath isn't exist");
            return result;
        }
        File file = new File(savePath, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Quality 100 is the maximum JPEG quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                fos.close();
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
