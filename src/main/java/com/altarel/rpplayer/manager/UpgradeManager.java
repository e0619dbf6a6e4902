/*
 * Checks the server for a newer build, prompts through a dialog, downloads the APK to app storage
 * and launches its install. async() runs checkUpgrade, whose response leads to a forced dialog, an
 * optional dialog or a toast on the main thread. The dialog's install buttons run downloadFile on
 * a background executor; it streams the file, reports progress through ProgressHandler, then
 * renames the file and installs it. One shared instance holds the latest entity, dialog and
 * activity; getInstance swaps in the caller's activity.
 */
package com.altarel.rpplayer.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.ali.UpgradeRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.ali.UpgradeEntity;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPUpgradeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeManager {

  private static final String TAG = "UpgradeManager";

  /**
   * The no-reminder flag only hides the optional prompt on automatic checks. The location key
   * holds the last downloaded APK path for onResume.
   */
  private static final String PREF_NO_REMINDER = "no.upgrade.reminder";
  private static final String PREF_UPGRADE_APK_LOCATION = "upgrade.build.location";

  private static UpgradeManager mInstance;

  private Activity mActivity;
  private UpgradeEntity mUpgradeEntity;
  private RPUpgradeDialog mDialog;
  private UpgradeManagerListener mListener;
  /**
   * Bound to the main looper, so progress messages sent from the download thread update the dialog
   * on the UI thread.
   */
  private ProgressHandler mHandler;


  private UpgradeManager(Activity activity) {
    mActivity = activity;
    mHandler = new ProgressHandler();
  }

  /**
   * The activity is replaced on every call, so dialogs and toasts use the latest caller, while the
   * handler and cached entity persist.
   */
  public static UpgradeManager getInstance(Activity activity) {
    if (mInstance == null) {
      mInstance = new UpgradeManager(activity);
    }
    if (activity != mInstance.mActivity) {
      mInstance.mActivity = activity;
    }
    return mInstance;
  }


  /**
   * Automatic check: no toast on error or when already up to date.
   */
  public void async() {
    checkUpgrade(false);
  }


  public void async(boolean showError) {
    checkUpgrade(showError);
  }


  public UpgradeManager setListener(UpgradeManagerListener listener) {
    mListener = listener;
    return this;
  }


  /**
   * Launches the install again when resuming with an entity still loaded. The stored path is
   * removed first, so this runs at most once per download. The install proceeds only if the APK's
   * parent folder name equals the entity's version code, for example .../upgrade/42/RealPlayer.apk
   * with getVersionCode() of 42.
   */
  public void onResume() {
    if (mUpgradeEntity != null) {
      String fileLocation = AppPref.getPref(PREF_UPGRADE_APK_LOCATION, null);
      AppPref.removePref(PREF_UPGRADE_APK_LOCATION);
      if (fileLocation == null) return;

      File file = new File(fileLocation);
      if (!file.exists()) return;

      File apkFileFolder = file.getParentFile();

      int folderId = Integer.valueOf(apkFileFolder.getName());
      if (folderId == mUpgradeEntity.getVersionCode()) {
        DeviceUtil.install(MyApplication.getInstance().getApplicationContext(), fileLocation);
      }
    }
  }


  public void exit() {
    mUpgradeEntity = null;
    mActivity = null;
    mListener = null;
  }


  private String getString(int id) {
    return mActivity.getString(id);
  }

  /**
   * Create dialog for upgrade
   */
  private RPUpgradeDialog setupDialog(final UpgradeEntity upgradeEntity, final boolean forceToUpgrade) {
    // Cancel button hidden. The message is the version name followed by the forced or the normal
    // comment.
    final RPUpgradeDialog dialog = new RPUpgradeDialog(mActivity);
    dialog.setCancelButtonVisible(false);
    dialog.setTitle(getString(R.string.upgrade));
    dialog.setMessage(new StringBuffer()
        .append(upgradeEntity.getVersionName())
        .append("\n")
        .append(forceToUpgrade ? upgradeEntity.getMinVersionComment() : upgradeEntity.getVersionComment())
        .toString());
    // The dialog stays open so its progress bar can follow the download. The work runs off the
    // main thread because downloadFile does network and file I/O.
    dialog.setPositiveButton(getString(R.string.install), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AsyncTask.execute(new Runnable() {
          @Override
          public void run() {
            try {
              downloadFile(upgradeEntity.getBuildURL(), upgradeEntity.getVersionCode());
            } catch (IOException e) {
              e.printStackTrace();
              DispatchQueue.Main.async(() -> Toast.makeText(MyApplication.getInstance(),
                  R.string.cannot_find_upgrade_build, Toast.LENGTH_LONG).show());
            }
          }
        });
      }
    });
    dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In forced mode, declining closes the activity.
        if (forceToUpgrade) {
          mActivity.finish();
        }
      }
    });

    // Only optional upgrades offer the background and no-reminder choices.
    if (!forceToUpgrade) {
      dialog.setPositiveButton1(getString(R.string.install_background), new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
              try {
                downloadFile(upgradeEntity.getBuildURL(), upgradeEntity.getVersionCode());
              } catch (IOException e) {
                e.printStackTrace();
                DispatchQueue.Main.async(() -> Toast.makeText(MyApplication.getInstance(),
                    R.string.cannot_find_upgrade_build, Toast.LENGTH_LONG).show());
              }
            }
          });
          // Once the dialog is dismissed, progress messages are dropped, because ProgressHandler
          // only updates a showing dialog.
          dialog.dismiss();
        }
      });

      dialog.setPositiveButton2(getString(R.string.install_no_reminder), new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
          AppPref.setPref(PREF_NO_REMINDER, true);
        }
      });
    }
    return dialog;
  }

  /**
   * Check the current version with the latest one
   */
  private void checkUpgrade(final boolean toastError) {
    UpgradeRequest request = new UpgradeRequest();
    request.fetchDataByGet(new RPCoreRequest.Executor() {
      @Override
      public void response(String result, int statusCode) {

        // Stored even when null, which also clears the entity that onResume relies on.
        mUpgradeEntity = GsonUtil.fromJson(result, UpgradeEntity.class);

        if (mUpgradeEntity != null) {

          final int latestCode = mUpgradeEntity.getVersionCode();
          final int currentCode = DeviceUtil.getAppVersionCode();
          DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
              // exit() may have dropped the activity while the request was still running.
              if (mActivity == null || mActivity.isFinishing()) return;

              boolean noReminder = AppPref.getPref(PREF_NO_REMINDER, false);
              // Any dialog from an earlier check is closed before mDialog is replaced.
              if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

              // The forced branch is tested first and ignores the no-reminder flag. Example with
              // min 5 and latest 8: current 5 gets the forced dialog; current 6 gets the optional
              // one unless no-reminder is set on an automatic check; current 8 gets only a toast,
              // and only on a manual check.
              if (currentCode <= mUpgradeEntity.getMinVersionCode()) {
                /** Force user to upgrade to the latest version **/
                mDialog = setupDialog(mUpgradeEntity, true);
                mDialog.show();

              } else if (latestCode > currentCode && (!noReminder || toastError)) {
                /** Prompt the new version, give user selector **/
                mDialog = setupDialog(mUpgradeEntity, false);
                mDialog.show();

              } else if (toastError) {
                /** Alert the latest version, if the user want **/
                Toast.makeText(mActivity, R.string.checking_upgrade_latest, Toast.LENGTH_SHORT).show();
              }
            }
          });
        } else if (toastError) {
          DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
              if (mActivity == null) return;
              Toast.makeText(mActivity, R.string.checking_upgrade_error, Toast.LENGTH_SHORT).show();
            }
          });
        }
        // Called on the callback thread right after the UI work is posted, so the listener may
        // hear before the dialog appears.
        if (mListener != null) {
          mListener.checkDone();
        }
      }


      @Override
      public void error(String result, int statusCode) {
        // checkDone also fires on failure.
        if (mListener != null) mListener.checkDone();
        if (toastError) {
          DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
              if (mActivity == null) return;
              Toast.makeText(mActivity, R.string.checking_upgrade_error, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    });
  }


  /**
   * Downloading upgrade file to the target folder <br>
   * Folder is named by version code <br>
   * Upgrade file name: RealPlayer.apk
   */
  private void downloadFile(String url, final int latestVersionCode) throws IOException {

    // Runs on the background executor. Permission and URL problems post a toast and return; only
    // I/O failures reach the caller's catch.
    final Context context = MyApplication.getInstance().getApplicationContext();
    if (!DeviceUtil.checkPermissions(context)) {
      DispatchQueue.Main.async(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, getString(R.string.no_storage_permission), Toast.LENGTH_LONG).show();
        }
      });
      return;
    }

    LogUtil.i(TAG, "Build url: " + url);
    URL buildUrl = null;
    try {
      buildUrl = new URL(url);
    } catch (MalformedURLException e) {
    }

    if (buildUrl == null) {
      DispatchQueue.Main.async(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, getString(R.string.cannot_find_upgrade_build), Toast.LENGTH_LONG).show();
        }
      });
      return;
    }


    /** Build upgrade file folder path **/
    String appExternalFolder = FileUtil.getAPPDefaultLocation();
    // The layout is <app folder>/upgrade/<versionCode>/RealPlayer.apk, and onResume later parses
    // that version-code folder name.
    String upgradeFolderPath = appExternalFolder + "/upgrade/" + latestVersionCode;

    // A finished APK for this version is installed without downloading again.
    File latestVersionApkFile = new File(upgradeFolderPath + "/RealPlayer.apk");
    /** If the apk file has already downloaded to the specified target, jump to install **/
    if (latestVersionApkFile.exists()) {
      DeviceUtil.install(context, latestVersionApkFile.getPath());
      return;
    }

    // The download goes to file.temp and is renamed only after the stream completes, so an
    // interrupted transfer never leaves a RealPlayer.apk for the check above to install. The whole
    // upgrade folder is deleted first, removing builds of other versions and leftover temp files.
    File upgradeFile = new File(upgradeFolderPath + "/file.temp");
    /** Clean stored old upgrade file **/
    if (upgradeFile.getParentFile().getParentFile().exists()) {
      FileUtil.deleteFile(upgradeFile.getParentFile().getParentFile());
    }
    if (!upgradeFile.getParentFile().exists()) {
      upgradeFile.getParentFile().mkdirs();
    }


    /** Get build file by URL **/
    HttpURLConnection httpConnection = (HttpURLConnection) buildUrl.openConnection();
    int responseCode = httpConnection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_OK) {

      // getContentLength() is -1 when the server sends no length. In that case the bar's maximum
      // is never set and ProgressHandler ignores the messages.
      final int finalTotalSize = httpConnection.getContentLength();

      InputStream inputStream = httpConnection.getInputStream();
      OutputStream outputStream = new FileOutputStream(upgradeFile);
      try {
        if (finalTotalSize > 0 && mDialog != null && mDialog.isShowing()) {
          /** Update the upgrade progress **/
          DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
              mDialog.getProgressBar().setMax(finalTotalSize);
            }
          });
        }

        int byteCount = 0;
        byte[] bytes = new byte[1024];

        while (true) {
          int readByteSize = inputStream.read(bytes);
          if (readByteSize == -1) {
            break;
          }

          outputStream.write(bytes, 0, readByteSize);


          // Running total sent after each read of up to 1024 bytes: what carries the bytes
          // received so far and arg1 the total.
          byteCount += readByteSize;
          Message message = Message.obtain();
          message.arg1 = finalTotalSize;
          message.what = byteCount;
          mHandler.sendMessage(message);
        }

        outputStream.flush();
      } finally {
        inputStream.close();
        outputStream.close();
        httpConnection.disconnect();
      }

      /** Rename **/
      if (upgradeFile.renameTo(latestVersionApkFile)) {
        // Reached only if the rename succeeds. Otherwise the temp file stays and nothing is
        // installed or remembered.
        LogUtil.i(TAG, "Upgrade build: " + latestVersionApkFile.getPath());
        DeviceUtil.install(context, latestVersionApkFile.getPath());
        AppPref.setPref(PREF_UPGRADE_APK_LOCATION, latestVersionApkFile.getPath());
      }

    } else {
      DispatchQueue.Main.async(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, getString(R.string.cannot_find_upgrade_build), Toast.LENGTH_LONG).show();
        }
      });
      LogUtil.e(TAG, "Cannot get connection to " + url);
    }
  }


  /**
   * Turns download messages into a percentage with one decimal place.
   */
  private class ProgressHandler extends Handler {

    public ProgressHandler() {
      super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
      int current = msg.what;
      int total = msg.arg1;
      // An unknown length (-1) gives no percentage.
      if (total <= 0) return;
      // For example, 512 of 2048 bytes gives 25.0, shown as "25.0".
      float process = current * 1f / total * 100.0f;
      String processStr = String.format("%.1f", process);
      if (mDialog != null && mDialog.isShowing()) {
        mDialog.setProgress(current, processStr);
      }
    }
  }


  /**
   * Notified when a check ends, whether it succeeded or failed.
   */
  public interface UpgradeManagerListener {
    void checkDone();
  }

}
