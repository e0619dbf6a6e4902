/*
 * Built once with a source type, then filled by the matching setData overload before each show.
 * show builds a new dialog, hides the entries the source cannot use, and wires each entry so a tap
 * closes the dialog and then runs the action. Every action branches on mSourceType and reads only
 * the fields that source's setData filled: the cursor row for LOCAL, the device and item for PC,
 * and the media item for anything else. Deletes report back through OnProcessListener once they
 * commit.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchDownload;
import com.altarel.rpplayer.transfer.BatchUpload;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.zzz.RPActionType;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.view.dialog.RPBaseDialog;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The "more" menu of one list row: play, download, upload to the cloud or a PC, share, favorite and
 * delete, as far as the row's source (phone, PC, cloud) allows.
 */
public class ItemMoreOptionsMenu {

    private static final String TAG = "ItemMoreOptionsMenu";

    public interface OnProcessListener {
        /**
         * @param id the local video's _ID for PHONE_DELETE, the row position for CLOUD_DELETE
         */
        void actionFinished(int id, RPActionType type);
    }

    private final Activity mActivity;
    /**
     * Null when the menu is built from an Activity; play and toggleFavorite read it for the LOCAL
     * and cloud sources.
     */
    private final Fragment mFragment;
    private final RPSourceType mSourceType;
    private OnProcessListener mListener;

    /**
     * Row position in the list. It is used to start local playback, to redraw the row after a
     * favorite toggle, and as the id reported for a cloud delete.
     */
    private int mPosition;
    /**
     * Handed to the local player together with mPosition.
     */
    private Cursor mCursor;
    private RealVideoInfo mLocalItem;
    private CloudMediaInfo.MediaItem mCloudItem;
    private DevicePingEntity mDevice;
    private DeviceMediaInfo.MediaInfo mPcItem;
    /**
     * The PC list that opened the menu. PC playback starts from it, and it redraws its own row
     * after a favorite toggle.
     */
    private PCVideoListFragment mPcFragment;
    private MenuDialog mDialog;

    public ItemMoreOptionsMenu(Fragment fragment, RPSourceType sourceType) {
        mFragment = fragment;
        // Taken at construction, so the fragment must already be attached when the menu is built.
        mActivity = fragment.getActivity();
        mSourceType = sourceType;
    }

    public ItemMoreOptionsMenu(Activity activity, RPSourceType sourceType) {
        mFragment = null;
        mActivity = activity;
        mSourceType = sourceType;
    }

    public void setOnProcessListener(OnProcessListener listener) {
        mListener = listener;
    }

    public void setData(int position, CloudMediaInfo.MediaItem item) {
        mPosition = position;
        mCloudItem = item;
    }

    /**
     * The row is read at once: the cursor is shared with the list.
     */
    public void setData(int position, Cursor cursor) {
        mPosition = position;
        mCursor = cursor;
        // Moves the shared cursor to this row before parsing, and leaves it there.
        cursor.moveToPosition(position);
        mLocalItem = RealVideoInfo.parseFromCursor(cursor);
    }

    public void setData(int position, DevicePingEntity device, DeviceMediaInfo.MediaInfo item, PCVideoListFragment fragment) {
        mPosition = position;
        mDevice = device;
        mPcItem = item;
        mPcFragment = fragment;
    }

    public void show() {
        // A new dialog each time, so the visible entries and the favorite label always match the
        // current data.
        mDialog = new MenuDialog(mActivity);
        String title;
        // Any source other than LOCAL and PC takes the cloud branch, here and in every action
        // below.
        switch (mSourceType) {
            case LOCAL:
                title = mLocalItem.getClipName();
                break;
            case PC:
                title = mPcItem.getTitle();
                break;
            default:
                title = mCloudItem.getTitle();
                break;
        }
        mDialog.setTitle(title);

        item(R.id.item_menu_play, true, v -> play());
        // Entries by source: LOCAL hides download, only LOCAL offers the two uploads, and PC hides
        // delete. Play, share and favorite show for all sources.
        item(R.id.item_menu_download, mSourceType != RPSourceType.LOCAL, v -> download());
        item(R.id.item_menu_upload_cloud, mSourceType == RPSourceType.LOCAL,
                v -> new BatchUpload(mActivity).run(Collections.singletonList(mLocalItem)));
        item(R.id.item_menu_upload_pc, mSourceType == RPSourceType.LOCAL,
                v -> OptionMenuAction.batchUpload2pc(Collections.singletonList(mLocalItem), mActivity, null));
        item(R.id.item_menu_share, true, v -> share());
        item(R.id.item_menu_favorite, true, v -> toggleFavorite());
        item(R.id.item_menu_delete, mSourceType != RPSourceType.PC, v -> delete());
        ((TextView) mDialog.findViewById(R.id.item_menu_favorite)).setText(
                isFavorite() ? R.string.transfer_menu_unfavorite : R.string.transfer_menu_favorite);
        // Shown only after every entry is wired and the favorite label is picked from the
        // provider's current state.
        mDialog.show();
    }

    private void item(int id, boolean visible, final View.OnClickListener action) {
        View view = mDialog.findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Dismisses first, so the menu is gone before the action opens any screen or dialog of its
        // own.
        view.setOnClickListener(v -> {
            mDialog.dismiss();
            action.onClick(v);
        });
    }

    private void play() {
        switch (mSourceType) {
            case LOCAL:
                // The local id is narrowed to int for the player.
                NativePlayerActivity.startLocalVideoPlayer(mFragment, mLocalItem.getClipUrl(), mPosition,
                        (int) mLocalItem.getId(), BaseFragment.REQUEST_BACKGROUND, mCursor);
                break;
            case PC:
                // PC playback starts from the PC list fragment, not from mFragment.
                NativePlayerActivity.startPCVideoPlayer(mPcFragment, mDevice, mPcItem, BaseFragment.REQUEST_BACKGROUND);
                break;
            default:
                NativePlayerActivity.startCloudVideoPlayer(mFragment, mCloudItem, BaseFragment.REQUEST_BACKGROUND);
                break;
        }
    }

    private void download() {
        // Only PC and cloud rows reach here, since LOCAL hides the download entry.
        if (mSourceType == RPSourceType.PC) {
            new BatchDownload(mActivity).startForPC(mDevice, Collections.singletonList(mPcItem));
        } else {
            new BatchDownload(mActivity).start(Collections.singletonList(mCloudItem));
        }
    }

    private void share() {
        switch (mSourceType) {
            case LOCAL:
                // ShareController takes a set, so the single local item goes into a new one.
                Set<RealMediaInfo> set = new HashSet<>();
                set.add(mLocalItem);
                ShareController.share(set, mActivity);
                break;
            case PC:
                // PC and cloud sharing both go through downloadShare, each passing null for the
                // other source's arguments.
                OptionMenuAction.downloadShare(null, mPcItem, mDevice, mActivity, null);
                break;
            default:
                OptionMenuAction.downloadShare(mCloudItem, null, null, mActivity, null);
                break;
        }
        // The tracker may not exist; the share has already run either way.
        if (EventTracker.getInstance() != null) {
            EventTracker.getInstance().reportShare(mSourceType);
        }
    }

    private boolean isFavorite() {
        FavoriteProvider provider = FavoriteProvider.getInstance(mActivity);
        switch (mSourceType) {
            case LOCAL:
                // Local favorites are keyed by the video id as a string, PC ones by item id plus
                // device instance id, and cloud ones by media id.
                return provider.checkLocalFavorite(String.valueOf(mLocalItem.getId()));
            case PC:
                return provider.checkPCFavorite(mPcItem.getId(), mDevice.getInstanceId());
            default:
                return provider.checkCloudFavorite(mCloudItem.getMediaId());
        }
    }

    /**
     * Toggles the favorite, then redraws the row so its heart follows.
     */
    private void toggleFavorite() {
        FavoriteProvider provider = FavoriteProvider.getInstance(mActivity);
        switch (mSourceType) {
            case LOCAL:
                provider.toggleFavoriteForLocal(String.valueOf(mLocalItem.getId()));
                break;
            case PC:
                provider.toggleFavoriteForPC(mPcItem.getId(), mDevice.getInstanceId());
                // PC returns here: the PC fragment redraws the row by device and item id, so the
                // list lookup below is skipped.
                mPcFragment.updateItem(mDevice.getInstanceId(), mPcItem.getId());
                return;
            default:
                provider.toggleFavoriteForCloud(mCloudItem.getMediaId());
                break;
        }
        View root = mFragment.getView();
        // With no fragment view, the toggle is still stored but no row is redrawn.
        XRecyclerView list = root == null ? null : root.findViewById(R.id.recycler_view);
        if (list != null) {
            list.notifyItemChanged(mPosition);
        }
    }

    private void delete() {
        if (mSourceType == RPSourceType.LOCAL) {
            // Captured now, so the callback reports this item's id even if setData runs again
            // before the delete commits.
            final int id = (int) mLocalItem.getId();
            OptionMenuAction.deleteContents(Collections.singletonList(mLocalItem), null, mActivity,
                    new Finished(id, RPActionType.PHONE_DELETE));
        } else {
            // Every source except LOCAL lands here; PC never does, since its delete entry is
            // hidden.
            OptionMenuAction.deleteContents(null, Collections.singletonList(mCloudItem), mActivity,
                    new Finished(mPosition, RPActionType.CLOUD_DELETE));
        }
    }

    /**
     * Passes a finished delete on to the list.
     */
    private class Finished implements OptionMenuAction.TaskStatusListener {
        private final int mId;
        private final RPActionType mType;

        Finished(int id, RPActionType type) {
            mId = id;
            mType = type;
        }

        /**
         * error and fail do nothing; only a commit reaches the listener.
         */
        @Override
        public void error() {
        }

        @Override
        public void fail() {
        }

        @Override
        public void commit(long param) {
            // The committed param is not passed on; the listener gets the id and type fixed at
            // creation.
            if (mListener != null) {
                mListener.actionFinished(mId, mType);
            }
        }
    }

    private static class MenuDialog extends RPBaseDialog {
        MenuDialog(@NonNull Context context) {
            super(context);
            // A tap outside closes the menu without running any action.
            setCanceledOnTouchOutside(true);
        }

        @Override
        public int createResView() {
            return R.layout.view_item_more_options;
        }

        @Override
        public void loadAction() {
        }
    }
}
