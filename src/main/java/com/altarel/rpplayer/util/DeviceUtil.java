/*
 * Wraps the platform checks and hand-offs the app needs: starting the package installer for a
 * downloaded apk, reporting the build's version code, testing shared-storage access, and telling
 * the media scanner about a file. install and ShareController both depend on
 * FILE_PROVIDER_AUTHORITY matching the provider declared for the app. Each branch uses the API
 * call that exists on the running Android version.
 */
package com.altarel.rpplayer.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.altarel.RealPlayerMobileCN.BuildConfig;
import com.altarel.rpplayer.MyApplication;

import java.io.File;

/**
 * Device and package helpers.
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * Authority of the app's FileProvider (declared in the manifest, paths in res/xml/file_paths).
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.altarel.RealPlayerMobileCN.fileprovider";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Opens the system installer for the apk at apkPath.
     */
    public static void install(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        // isFile is false both for a missing path and for a folder, so in either case the method
        // only logs and returns.
        if (!apkFile.isFile()) {
            LogUtil.w(TAG, "install: no apk at " + apkPath);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context may not be an activity, and a non-activity context needs this flag to start
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Since Android 7 a file:// uri cannot leave the app; the installer reads it through
            // the FileProvider.
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile);
            // Without this grant the installer could not open the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_MIME_TYPE);
        context.startActivity(intent);
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * True when the app may read and write shared storage: all-files access on Android 11 and
     * later, the storage permissions before.
     */
    public static boolean checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The check Environment.isExternalStorageManager() makes, asked of this context: the
            // all-files app op, or the permission while the op is at its default.
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The NoThrow form returns a mode instead of throwing a SecurityException. Any mode
            // other than ALLOWED or DEFAULT, such as IGNORED or ERRORED, counts as no access.
            int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        // Before Android 11 both read and write must be granted, so holding only the read
        // permission still returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the media scanner to index the file, so gallery apps can see it.
     */
    public static void mediaScanner(String path) {
        // The application context keeps no screen alive while the scan runs. The null mime type
        // lets the scanner go by the file extension, and no completion callback is set.
        MediaScannerConnection.scanFile(MyApplication.getInstance(), new String[]{path}, null, null);
    }
}
