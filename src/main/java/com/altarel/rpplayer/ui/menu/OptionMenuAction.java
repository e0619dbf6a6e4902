/*
 * Carries out multi-item actions for any screen and reports the end through TaskStatusListener:
 * commit with a count, error when the action ran and nothing worked, fail when it never ran.
 * Deleting asks first, then runs on its own thread. Phone files and their library rows are removed
 * one by one, while cloud deletes are sent together and waited on with a latch for up to a minute.
 * Sharing a remote item downloads it through TransferCentre behind a progress dialog, then opens
 * the share sheet on the main thread. Uploading to a PC lists the PCs found active and queues one
 * upload per video to the one picked.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.cloud.CloudMediaDeleteRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.ShareDeviceAdapter;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPListDialog;
import com.altarel.rpplayer.view.dialog.RPProgressBarDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The actions on chosen videos that the lists, the item menus and the player menu share: delete
 * (phone files and cloud items), share (a PC or cloud video is downloaded first) and upload to a
 * PC the user picks.
 */
public class OptionMenuAction {

    private static final String TAG = "OptionMenuAction";

    /**
     * How an action ended; called on any thread.
     */
    public interface TaskStatusListener {
        /**
         * The action failed.
         */
        void error();

        /**
         * The action did not run (the user said no, or there was nothing to do).
         */
        void fail();

        /**
         * The action is done.
         *
         * @param param how many videos it took
         */
        void commit(long param);
    }

    /**
     * Asks first, then deletes the phone files (and their library rows) and the cloud items, off
     * the main thread.
     */
    public static void deleteContents(List<RealVideoInfo> localList, List<CloudMediaInfo.MediaItem> cloudList,
                                      Activity activity, TaskStatusListener listener) {
        // A public entry point for showDeleteDialog; the dialog it returns is dropped.
        showDeleteDialog(localList, cloudList, activity, listener);
    }

    /**
     * Returns the dialog so the caller can dismiss it, or null when it has already reported fail.
     */
    static RPAlertDialog showDeleteDialog(List<RealVideoInfo> localList, List<CloudMediaInfo.MediaItem> cloudList,
                                          final Activity activity, final TaskStatusListener listener) {
        // The copies keep the lists the thread deletes apart from the caller's lists, and a null
        // list counts as empty.
        final List<RealVideoInfo> local = new ArrayList<>();
        final List<CloudMediaInfo.MediaItem> cloud = new ArrayList<>();
        if (localList != null) {
            local.addAll(localList);
        }
        if (cloudList != null) {
            cloud.addAll(cloudList);
        }
        int count = local.size() + cloud.size();
        // Cloud items need the network; with none, nothing is deleted, not even the phone files.
        // Example: 0 items, or 1 cloud item while offline, gives fail and null.
        if (count == 0 || (!cloud.isEmpty() && !NativePlayerActivity.checkConnection(activity))) {
            if (listener != null) {
                listener.fail();
            }
            return null;
        }

        final RPAlertDialog dialog = new RPAlertDialog(activity);
        dialog.setTitle(activity.getString(R.string.transfer_delete_title));
        // The count picks the plural form and fills it in: 2 phone files and 1 cloud item ask
        // about 3 videos.
        dialog.setMessage(activity.getResources().getQuantityString(R.plurals.transfer_delete_message, count, count));
        dialog.setPositiveButton(activity.getString(R.string.transfer_delete), v -> {
            dialog.dismiss();
            // The dialog closes first, then the delete runs on a new thread, because file removal
            // and the latch wait below could block for up to a minute.
            new Thread(() -> delete(local, cloud, activity, listener), TAG).start();
        });
        // Cancel and the close button both end as fail, so the caller can undo what it did before
        // asking.
        View.OnClickListener no = v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.fail();
            }
        };
        dialog.setNegativeButton(activity.getString(R.string.cancel), no);
        dialog.setOnCloseButtonListener(no);
        dialog.show();
        return dialog;
    }

    /**
     * Runs on the thread the dialog started, so every listener call made here happens on that
     * thread.
     */
    private static void delete(List<RealVideoInfo> local, List<CloudMediaInfo.MediaItem> cloud,
                               final Activity activity, TaskStatusListener listener) {
        int deleted = 0;
        int failed = 0;
        for (RealVideoInfo video : local) {
            File file = new File(video.getClipUrl());
            // A file that is already gone counts as deleted and still loses its library row; only
            // a failed delete keeps the row and counts as a failure.
            if (file.exists() && !file.delete()) {
                LogUtil.w(TAG, "cannot delete " + video.getClipUrl());
                failed++;
                continue;
            }
            VideoProvider.getInstance(activity).deleteByID(String.valueOf(video.getId()));
            DeviceUtil.mediaScanner(video.getClipUrl());
            deleted++;
        }

        if (!cloud.isEmpty()) {
            // One count per request. Success and error both count down, but only success raises
            // done, so done never exceeds cloud.size().
            final CountDownLatch latch = new CountDownLatch(cloud.size());
            final AtomicInteger done = new AtomicInteger();
            for (CloudMediaInfo.MediaItem item : cloud) {
                new CloudMediaDeleteRequest(item).fetchDataByDelete(new RPCoreRequest.Executor() {
                    @Override
                    public void response(String result, int code) {
                        done.incrementAndGet();
                        latch.countDown();
                    }

                    @Override
                    public void error(String msg, int code) {
                        LogUtil.w(TAG, "cloud delete failed: " + code + " " + msg);
                        latch.countDown();
                    }
                });
            }
            try {
                // Waits at most 60 seconds; requests still unanswered by then count as failed
                // below, even if they succeed later.
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the thread's owner can still see it; the
                // counts below use whatever answers came in.
                Thread.currentThread().interrupt();
            }
            deleted += done.get();
            // Example: 2 cloud items, one answered with success and one with an error or no
            // answer, adds 1 to deleted and 1 to failed.
            failed += cloud.size() - done.get();
            // The cloud list is refreshed only when at least one item was actually removed.
            if (done.get() > 0) {
                CloudMediaInfoSyncHandler.getInstance(activity).refresh();
            }
        }

        LogUtil.i(TAG, "deleted " + deleted + ", failed " + failed);
        if (EventTracker.getInstance() != null) {
            if (!local.isEmpty()) {
                EventTracker.getInstance().reportDelete(RPSourceType.LOCAL);
            }
            if (!cloud.isEmpty()) {
                EventTracker.getInstance().reportDelete(RPSourceType.CLOUD);
            }
        }
        // A partial failure shows the toast and still commits. Example: 3 phone files with 1 that
        // cannot be deleted, plus 2 cloud items with 1 removed, gives deleted 3 and failed 2, so
        // the toast shows and then commit(3) runs.
        if (failed > 0) {
            DispatchQueue.Main.async(() ->
                    Toast.makeText(activity, R.string.transfer_delete_failed, Toast.LENGTH_SHORT).show());
        }
        // When nothing at all was deleted the result is error, not fail, since the user did agree.
        if (listener != null) {
            if (deleted > 0) {
                listener.commit(deleted);
            } else {
                listener.error();
            }
        }
    }

    /**
     * Downloads the PC or cloud video into the share folder, showing the progress, then hands it
     * to the system's share sheet.
     */
    public static void downloadShare(final CloudMediaInfo.MediaItem cloudItem, final DeviceMediaInfo.MediaInfo pcItem,
                                     final DevicePingEntity device, final Activity activity,
                                     final TaskStatusListener listener) {
        // Without a connection the method returns and the listener hears nothing; a denied
        // cellular prompt ends as fail.
        if (!NativePlayerActivity.checkConnection(activity)) {
            return;
        }
        NativePlayerActivity.checkCellularTransferPermission(activity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                shareAfterDownload(cloudItem, pcItem, device, activity, listener);
            }

            @Override
            public void deny() {
                if (listener != null) {
                    listener.fail();
                }
            }
        }, true);
    }

    private static void shareAfterDownload(CloudMediaInfo.MediaItem cloudItem, DeviceMediaInfo.MediaInfo pcItem,
                                           DevicePingEntity device, final Activity activity,
                                           final TaskStatusListener listener) {
        // Exactly one of cloudItem and pcItem is expected. The title comes from the cloud item
        // when there is one, so pcItem must be set otherwise.
        final RPProgressBarDialog dialog = new RPProgressBarDialog(activity);
        dialog.setTitle(activity.getString(R.string.transfer_share_preparing));
        dialog.setMessage(cloudItem != null ? cloudItem.getTitle() : pcItem.getTitle());
        dialog.setProgress(0, "0");

        // The dialog is built before the download starts so the status callbacks can update and
        // close it. Its buttons are set only afterwards, because the cancel action needs the task.
        final DownloadTask task = TransferCentre.getInstance(activity).startShareDownload(cloudItem, device, pcItem,
                new DownloadTask.StatusListener() {
                    @Override
                    public void complete(final DownloadTask task) {
                        // Posted to the main thread. The dialog always closes, but a finishing
                        // activity gets no share sheet and no commit.
                        DispatchQueue.Main.async(() -> {
                            dialog.dismiss();
                            if (activity.isFinishing()) {
                                return;
                            }
                            Set<String> paths = new HashSet<>();
                            paths.add(task.getDownloadPath());
                            ShareController.shareWithPath(paths, activity);
                            if (listener != null) {
                                listener.commit(1);
                            }
                        });
                    }

                    @Override
                    public void error(DownloadTask task, final int msgId) {
                        // An error closes the dialog and shows the message by resource id if the
                        // activity still lives; it always ends as error.
                        DispatchQueue.Main.async(() -> {
                            dialog.dismiss();
                            if (!activity.isFinishing()) {
                                RPCheckMarkDialog error = new RPCheckMarkDialog(activity, RPCheckMarkDialog.ERROR);
                                error.setMessage(activity.getString(msgId));
                                error.show();
                            }
                            if (listener != null) {
                                listener.error();
                            }
                        });
                    }

                    @Override
                    public void progress(DownloadTask task, float progress) {
                        // Progress runs from 0 to 1, so 0.374 shows 37. Unlike complete and error,
                        // this is not posted to the main thread.
                        dialog.setProgress((int) (progress * 100));
                    }
                });

        // Cancelling stops the download and ends as fail; the dialog's close button does the same.
        View.OnClickListener cancel = v -> {
            task.cancel();
            dialog.dismiss();
            if (listener != null) {
                listener.fail();
            }
        };
        dialog.setPositiveButton1(activity.getString(R.string.cancel), cancel);
        dialog.setOnCloseButtonListener(cancel);
        dialog.show();
    }

    /**
     * Lets the user pick one of the PCs that answer now, then queues the upload of the videos to it.
     */
    public static void batchUpload2pc(List<RealVideoInfo> videos, final Activity activity,
                                      final TaskStatusListener listener) {
        // A null or empty list returns at once, with no dialog and no listener call.
        if (videos == null || videos.isEmpty()) {
            return;
        }
        final List<RealVideoInfo> list = new ArrayList<>(videos);
        // Active PCs are requested only when the user is signed in; a null answer or a signed-out
        // user gives an empty list.
        List<DevicePingEntity> active = UserManager.getInstance().isLogin()
                ? PCDeviceSyncHandler.getInstance(activity).getActivePCList() : null;
        // Copied so the picker's positions keep pointing at the same PCs while the dialog is up.
        final List<DevicePingEntity> pcs = active == null ? new ArrayList<>() : new ArrayList<>(active);
        if (pcs.isEmpty()) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(activity, RPCheckMarkDialog.WARNING);
            // The warning names the cause: no answering PC when signed in, sign-in otherwise. Both
            // end as fail.
            dialog.setMessage(activity.getString(UserManager.getInstance().isLogin() ? R.string.transfer_no_pc
                    : R.string.transfer_sign_in_first));
            dialog.show();
            if (listener != null) {
                listener.fail();
            }
            return;
        }

        // Names are built in the order of pcs, so the position the adapter reports indexes pcs
        // directly.
        List<PCDeviceInfo> names = new ArrayList<>();
        for (DevicePingEntity pc : pcs) {
            names.add(new PCDeviceInfo(pc.getInstanceName()));
        }
        final RPListDialog dialog = new RPListDialog(activity);
        dialog.setTitle(activity.getString(R.string.transfer_choose_pc));
        dialog.setAdapter(new ShareDeviceAdapter(activity, names, position -> {
            // The picker closes before the upload checks run, since those may show their own
            // prompts.
            dialog.dismiss();
            upload2pc(list, pcs.get(position), activity, listener);
        }));
        dialog.show();
    }

    private static void upload2pc(final List<RealVideoInfo> list, final DevicePingEntity pc, final Activity activity,
                                  final TaskStatusListener listener) {
        // Without a connection nothing is queued and the listener hears nothing.
        if (!NativePlayerActivity.checkConnection(activity)) {
            return;
        }
        NativePlayerActivity.checkCellularTransferPermission(activity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                int added = 0;
                for (RealVideoInfo video : list) {
                    // addUpload returns -1 for a file that is already queued; such files are
                    // skipped and not counted.
                    if (TransferCentre.getInstance(activity).addUpload(video.getClipUrl(), pc) != -1) {
                        added++;
                    }
                }
                LogUtil.i(TAG, added + " uploads queued to " + pc.getInstanceName());
                if (added > 0 && EventTracker.getInstance() != null) {
                    EventTracker.getInstance().reportUpload(RPSourceType.PC);
                }
                // Example: 3 videos with 1 already queued gives a toast for 2; with 0 added, the
                // already-queued toast shows instead.
                Toast.makeText(activity, added > 0 ? activity.getString(R.string.transfer_upload_added, added)
                        : activity.getString(R.string.transfer_already_queued), Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    // Commits even when 0 were added, so callers must check the count:
                    // MoreOptionsMenu acts only on a count above 0.
                    listener.commit(added);
                }
            }

            @Override
            public void deny() {
                if (listener != null) {
                    listener.fail();
                }
            }
        }, false);
    }
}
