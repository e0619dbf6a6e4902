/*
 * share collects each media item's clip path into a set, which drops duplicates, and passes the
 * set to shareWithPath. shareWithPath turns every valid path into a content URI and builds a
 * single or a multiple send intent with read permission, then opens the chooser. Paths that fail
 * are logged and left out, and when none are left nothing is shown.
 */
package com.altarel.rpplayer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.entity.RealMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands local video files to other apps through the system share sheet, as content URIs of the
 * app's FileProvider.
 */
public class ShareController {
    private static final String TAG = "ShareController";

    public static void share(Set<RealMediaInfo> medias, Activity activity) {
        Set<String> paths = new HashSet<>();
        for (RealMediaInfo media : medias) {
            paths.add(media.getClipUrl());
        }
        shareWithPath(paths, activity);
    }

    /**
     * One file goes out with ACTION_SEND, several with ACTION_SEND_MULTIPLE. Paths the provider
     * cannot serve are skipped.
     */
    public static void shareWithPath(Set<String> paths, Activity activity) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            if (!StringUtil.isStringValid(path)) {
                continue;
            }
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths, so one bad path does not stop the rest.
                uris.add(FileProvider.getUriForFile(activity, DeviceUtil.FILE_PROVIDER_AUTHORITY, new File(path)));
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "cannot share " + path + ": " + e.getMessage());
            }
        }
        if (uris.isEmpty()) {
            LogUtil.w(TAG, "nothing to share");
            return;
        }

        Intent intent;
        // ACTION_SEND takes a single Uri extra while SEND_MULTIPLE needs an ArrayList, so the two
        // cases cannot share one intent.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("video/*");
        // The chooser passes this grant on to whichever app is picked, which lets that app read
        // the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "no app to share with");
        }
    }
}
