/*
 * Queues a batch of cloud or PC videos with TransferCentre from a screen's selection. Both entry
 * points stop at once on an empty list or no connection, copy the list, and ask
 * NativePlayerActivity for permission when on mobile data. Only the allow callback adds items,
 * counting those TransferCentre accepts; done then logs, reports one download event and shows a
 * toast. Deny only logs.
 */
package com.altarel.rpplayer.transfer;

import android.app.Activity;
import android.widget.Toast;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the download of the chosen cloud or PC videos, after asking when on mobile data.
 */
public class BatchDownload {

    private static final String TAG = "BatchDownload";

    private Activity mActivity;

    public BatchDownload(Activity activity) {
        mActivity = activity;
    }

    public void start(List<CloudMediaInfo.MediaItem> items) {
        if (items == null || items.isEmpty() || !NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        // Copied so changes the caller makes to its list before the prompt is answered do not
        // change what gets queued.
        final List<CloudMediaInfo.MediaItem> list = new ArrayList<>(items);
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                int added = 0;
                for (CloudMediaInfo.MediaItem item : list) {
                    // A return of -1 means TransferCentre did not add the item, so it is not
                    // counted.
                    if (TransferCentre.getInstance(mActivity).addCloudDownload(item) != -1) {
                        added++;
                    }
                }
                done(RPSourceType.CLOUD, added);
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "cloud download denied on mobile data");
            }
        }, true);
    }

    /**
     * device is final because the allow callback uses it after this method returns.
     */
    public void startForPC(final DevicePingEntity device, List<DeviceMediaInfo.MediaInfo> items) {
        if (items == null || items.isEmpty() || !NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        final List<DeviceMediaInfo.MediaInfo> list = new ArrayList<>(items);
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                int added = 0;
                for (DeviceMediaInfo.MediaInfo item : list) {
                    // Each PC item is queued against the same device.
                    if (TransferCentre.getInstance(mActivity).addPcDownload(device, item) != -1) {
                        added++;
                    }
                }
                done(RPSourceType.PC, added);
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "pc download denied on mobile data");
            }
        }, true);
    }

    /**
     * One download event per batch, not per item, and only when at least one item was added and
     * the tracker exists.
     */
    private void done(RPSourceType source, int added) {
        LogUtil.i(TAG, added + " downloads queued from " + source);
        if (added > 0 && EventTracker.getInstance() != null) {
            EventTracker.getInstance().reportDownload(source);
        }
        // With 3 of 5 items added the first text is formatted with 3; with none added the second
        // text is shown.
        String text = added > 0 ? mActivity.getString(R.string.transfer_download_added, added)
                : mActivity.getString(R.string.transfer_already_queued);
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }
}
