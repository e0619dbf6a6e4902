/*
 * Queues cloud uploads for a list of phone videos, but only after three checks pass: the user is
 * signed in with a Premium account, there is a connection, and the cellular-transfer prompt allows
 * it. The queuing runs in the prompt's allow() callback. It skips clips that CloudLibrary reports
 * as uploaded, hands the rest to TransferCentre one by one, and shows the resulting count in a
 * toast.
 */
package com.altarel.rpplayer.transfer;

import android.app.Activity;
import android.widget.Toast;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the upload of the chosen phone videos to the cloud (a Premium user's), after asking when
 * on mobile data. Videos the cloud has from this phone already are left out.
 */
public class BatchUpload {

    private static final String TAG = "BatchUpload";

    private Activity mActivity;

    public BatchUpload(Activity activity) {
        mActivity = activity;
    }

    public void run(List<RealVideoInfo> videos) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        UserManager userManager = UserManager.getInstance();
        // isLogin() is tested first, so getUser() is reached only for a signed-in user. The same
        // test picks the dialog text: sign-in for a guest, the Premium message for a signed-in
        // user without Premium.
        if (!userManager.isLogin() || !userManager.getUser().isPremium()) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(mActivity, RPCheckMarkDialog.WARNING);
            dialog.setMessage(mActivity.getString(userManager.isLogin() ? R.string.transfer_cloud_needs_premium
                    : R.string.transfer_sign_in_first));
            dialog.show();
            return;
        }
        if (!NativePlayerActivity.checkConnection(mActivity)) {
            return;
        }
        // The callback can run after run() has returned, so it works on its own copy of the list
        // as it stood at this call.
        final List<RealVideoInfo> list = new ArrayList<>(videos);
        NativePlayerActivity.checkCellularTransferPermission(mActivity, new NativePlayerActivity.PromptCallback() {
            @Override
            public void allow() {
                int added = 0;
                for (RealVideoInfo video : list) {
                    if (CloudLibrary.getInstance().isUploaded(video.getClipUrl())) {
                        LogUtil.d(TAG, "in the cloud already: " + video.getClipUrl());
                        continue;
                    }
                    // addUpload returns -1 when the same file already waits or runs as a cloud
                    // upload, so only newly queued videos are counted.
                    if (TransferCentre.getInstance(mActivity).addUpload(video.getClipUrl(), null) != -1) {
                        added++;
                    }
                }
                LogUtil.i(TAG, added + " cloud uploads queued");
                if (added > 0 && EventTracker.getInstance() != null) {
                    EventTracker.getInstance().reportUpload(RPSourceType.CLOUD);
                }
                // When added is 0, whether each clip was skipped as uploaded or refused as a
                // duplicate, the already-in-cloud text is shown instead of a count.
                String text = added > 0 ? mActivity.getString(R.string.transfer_upload_added, added)
                        : mActivity.getString(R.string.transfer_already_in_cloud);
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "cloud upload denied on mobile data");
            }
        }, false);
    }
}
