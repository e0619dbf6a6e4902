/*
 * Builds and handles the overflow popup for whatever the shared player holds, reading the current
 * item and its source type from MediaPlayerService.SourceContent when the menu opens. Each choice
 * runs a chain of checks (connection, cellular prompt, sign-in) and then either queues a transfer
 * in TransferCentre or hands the work to OptionMenuAction, which also owns the delete dialog.
 * Results go back to the screen through Listener. Every callback checks the listener first, so
 * calling uninit before the screen goes away turns late results into no-ops. Call setListener
 * before show, or pause, resume and finish are never heard.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The overflow menu of the player and the mini bar, for the video now playing: download it, upload
 * it, share it, delete it, cast it. Playback pauses while the delete question is open.
 */
public class MoreOptionsMenu {

    private static final String TAG = "MoreOptionsMenu";

    /**
     * Implemented by the screen that owns the menu; the menu drives playback and transfers only
     * through it and never touches the player itself.
     */
    public interface Listener {
        void play();

        void pause();

        /**
         * The video is gone (isDelete) or the screen should close; called on the main thread.
         */
        void finish(boolean isDelete);

        void cast();

        /**
         * @param task  the download, null while it waits in the queue
         * @param token the transfer's id
         */
        void download(DownloadTask task, long token);

        /**
         * @param task  the upload, null while it waits in the queue
         * @param token the transfer's id
         */
        void upload(UploadTask task, long token);
    }

    private final Activity mActivity;
    private final View mAnchor;
    /**
     * Chooses how a PC or cloud share runs: true waits in a progress dialog, false starts a
     * download that the player screen shows.
     */
    private final boolean mFromMinibar;
    private Listener mListener;
    /**
     * Kept so dismissDialogs can close the popup; replaced on each show.
     */
    private PopupMenu mPopupMenu;
    /**
     * Set by delete; null when the dialog could not open because there was nothing to delete or no
     * connection.
     */
    private RPAlertDialog mDeleteDialog;

    public MoreOptionsMenu(Activity activity, View anchor) {
        this(activity, anchor, false);
    }

    public MoreOptionsMenu(Activity activity, View anchor, boolean fromMinibar) {
        mActivity = activity;
        mAnchor = anchor;
        mFromMinibar = fromMinibar;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show() {
        // Null means nothing has been played yet, so there is no item to act on and no menu opens.
        final RPSourceType type = MediaPlayerService.SourceContent.getInstance().getCurrSourceType();
        if (type == null) {
            return;
        }
        mPopupMenu = new PopupMenu(mActivity, mAnchor);
        mPopupMenu.inflate(R.menu.menu_more_options);
        Menu menu = mPopupMenu.getMenu();
        // Download shows only for PC and cloud items, both uploads only for a phone file, and
        // delete for everything but a PC item; share and cast stay as the menu resource has them.
        // Example: a cloud item shows download and delete and hides both uploads.
        menu.findItem(R.id.more_download).setVisible(type != RPSourceType.LOCAL);
        menu.findItem(R.id.more_upload_cloud).setVisible(type == RPSourceType.LOCAL);
        menu.findItem(R.id.more_upload_pc).setVisible(type == RPSourceType.LOCAL);
        menu.findItem(R.id.more_delete).setVisible(type != RPSourceType.PC);
        // The type is the one read when the menu opened, so a source change while the popup is up
        // does not change what a click acts on; returning true marks every click as handled.
        mPopupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.more_download) {
                download(type);
            } else if (id == R.id.more_upload_cloud) {
                uploadToCloud();
            } else if (id == R.id.more_upload_pc) {
                uploadToPc();
            } else if (id == R.id.more_share) {
                share(type);
            } else if (id == R.id.more_delete) {
                delete(type);
            } else if (id == R.id.more_cast) {
                if (mListener != null) {
                    mListener.cast();
                }
            }
            return true;
        });
        mPopupMenu.show();
    }

    /**
     * Either the popup or the dialog may never have been created, hence the null checks.
     */
    public void dismissDialogs() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
    }

    /**
     * After this, callbacks still pending (a permission answer, a finished delete) find no
     * listener and do nothing.
     */
    public void uninit() {
        dismissDialogs();
        mListener = null;
    }

    /**
     * Queues the current PC or cloud item for download after the connection and cellular checks;
     * nothing happens if either one stops it.
     */
    private void download(final RPSourceType type) {
        if (!NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        final MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                TransferCentre centre = TransferCentre.getInstance(mActivity);
                long token;
                DownloadTask task;
                if (type == RPSourceType.PC) {
                    DevicePingEntity device = source.getDevicePingEntity();
                    DeviceMediaInfo.MediaInfo item = source.getDeviceItem();
                    // Both add methods return -1 when the item is already queued. The task lookup
                    // may give null while the new transfer waits, which Listener.download accepts.
                    token = centre.addPcDownload(device, item);
                    task = TransferManager.getInstance().getPcDownloadTask(device.getInstanceId(), item);
                } else {
                    CloudMediaInfo.MediaItem item = source.getCloudItem();
                    token = centre.addCloudDownload(item);
                    task = TransferManager.getInstance().getCloudDownloadTask(item.getMediaId());
                }
                // The duplicate is reported before anything is tracked or sent to the listener, so
                // a second tap counts no download.
                if (token == -1) {
                    Toast.makeText(mActivity, R.string.transfer_already_queued, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (EventTracker.getInstance() != null) {
                    EventTracker.getInstance().reportDownload(type);
                }
                if (mListener != null) {
                    mListener.download(task, token);
                }
            }

            @Override
            public void deny() {
            }
        }, true);
    }

    /**
     * Cloud upload of the playing phone file. Sign-in and premium are checked first, then the
     * connection, then whether the cloud library already holds the path, and only then the
     * cellular prompt.
     */
    private void uploadToCloud() {
        UserManager userManager = UserManager.getInstance();
        if (!userManager.isLogin() || !userManager.getUser().isPremium()) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(mActivity, RPCheckMarkDialog.WARNING);
            // Being signed in means the missing piece is premium; otherwise the user is asked to
            // sign in first.
            dialog.setMessage(mActivity.getString(userManager.isLogin() ? R.string.transfer_cloud_needs_premium
                    : R.string.transfer_sign_in_first));
            dialog.show();
            return;
        }
        if (!NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        final String path = MediaPlayerService.getSource();
        if (CloudLibrary.getInstance().isUploaded(path)) {
            Toast.makeText(mActivity, R.string.transfer_already_in_cloud, Toast.LENGTH_SHORT).show();
            return;
        }
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                TransferCentre centre = TransferCentre.getInstance(mActivity);
                // A null second argument makes this a cloud upload; upload2pc in OptionMenuAction
                // passes the chosen PC there instead.
                long token = centre.addUpload(path, null);
                if (token == -1) {
                    Toast.makeText(mActivity, R.string.transfer_already_queued, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (EventTracker.getInstance() != null) {
                    EventTracker.getInstance().reportUpload(RPSourceType.CLOUD);
                }
                if (mListener != null) {
                    mListener.upload(centre.getAccurateUploadTask(null, path), token);
                }
            }

            @Override
            public void deny() {
            }
        }, false);
    }

    /**
     * Hands the playing file to the PC picker as a one-item list; the picker reports how many
     * uploads it queued.
     */
    private void uploadToPc() {
        final String path = MediaPlayerService.getSource();
        OptionMenuAction.batchUpload2pc(Collections.singletonList(currentLocalVideo()), mActivity,
                new OptionMenuAction.TaskStatusListener() {
                    @Override
                    public void error() {
                    }

                    @Override
                    public void fail() {
                    }

                    @Override
                    public void commit(long param) {
                        // The picker gives no transfer id, so -1 goes as the token. A count of 0
                        // (all already queued) tells the listener nothing.
                        if (mListener != null && param > 0) {
                            mListener.upload(TransferCentre.getInstance(mActivity).getUploadTask(null, path), -1);
                        }
                    }
                });
    }

    /**
     * A phone file is shared at once by path. A PC or cloud item has to be downloaded first, in
     * one of two ways chosen by mFromMinibar.
     */
    private void share(RPSourceType type) {
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        if (type == RPSourceType.LOCAL) {
            Set<String> paths = new HashSet<>();
            paths.add(MediaPlayerService.getSource());
            ShareController.shareWithPath(paths, mActivity);
        } else if (mFromMinibar) {
            // the mini bar shows no transfer: the share waits in a progress dialog
            OptionMenuAction.downloadShare(type == RPSourceType.CLOUD ? source.getCloudItem() : null,
                    type == RPSourceType.PC ? source.getDeviceItem() : null,
                    type == RPSourceType.PC ? source.getDevicePingEntity() : null, mActivity, null);
        } else {
            // the player shows the download and shares the file when it is complete
            shareInPlayer(type, source);
        }
        // Tracked once per menu choice, whichever path the share took.
        if (EventTracker.getInstance() != null) {
            EventTracker.getInstance().reportShare(type);
        }
    }

    /**
     * Starts the share download with no status listener of its own; the screen gets the task with
     * token -1 and follows it from there.
     */
    private void shareInPlayer(final RPSourceType type, final MediaPlayerService.SourceContent source) {
        if (!NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                DownloadTask task = TransferCentre.getInstance(mActivity).startShareDownload(
                        type == RPSourceType.CLOUD ? source.getCloudItem() : null,
                        type == RPSourceType.PC ? source.getDevicePingEntity() : null,
                        type == RPSourceType.PC ? source.getDeviceItem() : null, null);
                if (mListener != null) {
                    mListener.download(task, -1);
                }
            }

            @Override
            public void deny() {
            }
        }, true);
    }

    /**
     * PC items never reach here because the item is hidden for them. A LOCAL or CLOUD type fills
     * exactly one of the two lists.
     */
    private void delete(RPSourceType type) {
        List<RealVideoInfo> local = type == RPSourceType.LOCAL ? Collections.singletonList(currentLocalVideo()) : null;
        List<CloudMediaInfo.MediaItem> cloud = type == RPSourceType.CLOUD
                ? Collections.singletonList(MediaPlayerService.SourceContent.getInstance().getCloudItem()) : null;
        // Playback pauses before the question shows; error and fail resume it, and commit closes
        // the screen.
        if (mListener != null) {
            mListener.pause();
        }
        // When the dialog cannot open, fail has already run and resumed playback before this
        // returns, and mDeleteDialog becomes null.
        mDeleteDialog = OptionMenuAction.showDeleteDialog(local, cloud, mActivity,
                new OptionMenuAction.TaskStatusListener() {
                    @Override
                    public void error() {
                        resume();
                    }

                    @Override
                    public void fail() {
                        resume();
                    }

                    @Override
                    public void commit(long param) {
                        // The delete result arrives on the worker thread that did the deleting, so
                        // finish is posted to the main thread as Listener.finish requires.
                        DispatchQueue.Main.async(() -> {
                            if (mListener != null) {
                                mListener.finish(true);
                            }
                        });
                    }
                });
    }

    /**
     * Shared by error and fail, because in both cases the video is still there and playback goes
     * on.
     */
    private void resume() {
        if (mListener != null) {
            mListener.play();
        }
    }

    /**
     * The local video now playing: its library id and path.
     */
    private RealVideoInfo currentLocalVideo() {
        // Built from the service's source path and the id SourceContent holds, which is -1 if no
        // local id was set. Example: a path ending in /Movies/a.mp4 gives the clip name a.mp4.
        String path = MediaPlayerService.getSource();
        RealVideoInfo video = new RealVideoInfo();
        video.setId(MediaPlayerService.SourceContent.getInstance().getLocalMediaId());
        video.setClipUrl(path);
        video.setClipName(new File(path).getName());
        return video;
    }
}
