/*
 * Lays out a remote PC's media as a RecyclerView grid whose rows show either folders or videos.
 * When a non-empty folder list is set, every row is drawn from it and links to onFolderClick.
 * Otherwise rows come from mList as videos. For a user who is neither premium nor
 * plus-and-express, videos from position 3 on are locked and send clicks to onItemNeedPremium.
 * Multi-selection keeps a map keyed by media id, fed by the row checkboxes and reported through
 * onSelectedCountUpdate. Each holder can poll a running download with a Timer and redraw its
 * progress card.
 */
package com.altarel.rpplayer.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.zzz.FolderParser;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PCVideosAdapter extends RecyclerView.Adapter<PCVideosAdapter.ViewHolder> {
    private static final String TAG = PCVideosAdapter.class.getSimpleName();

    private Context mContext;
    private String mHost;
    /**
     * Keys favorite lookups and download-task lookups to the one PC being browsed.
     */
    private String mInstanceId;
    private List<DeviceMediaInfo.MediaInfo> mList;
    private TransferManager mTransferManager;
    private OnItemClickListener onItemClickListener;

    private boolean mInMultiSelection = false;

    /**
     * Keyed by media id, so checking the same item twice leaves one entry and the selected count
     * stays right.
     */
    private Map<String, DeviceMediaInfo.MediaInfo> mSelectedVideosMap = new HashMap<>();

    /**
     * Both view types inflate the same layout in onCreateViewHolder; the type only tells
     * RecyclerView to pool locked and unlocked rows apart.
     */
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_PREMIUM = 2;

    /**
     * While non-null, getItemCount takes its count from this list, even when it is empty.
     */
    List<FolderParser.FolderInfo> mFolderList = null;

    public PCVideosAdapter(Context context, String host, String instanceId, List<DeviceMediaInfo.MediaInfo> list) {
        mContext = context;
        mHost = host;
        mInstanceId = instanceId;
        mList = list;
        mTransferManager = TransferManager.getInstance();
    }

    /**
     * Dropping the folder list puts the adapter back into video mode; nothing is notified here, so
     * rows refresh only when the caller notifies.
     */
    public void setData(List<DeviceMediaInfo.MediaInfo> list) {
        mList = list;
        mFolderList = null;
    }

    public List<DeviceMediaInfo.MediaInfo> getList() {
        return mList;
    }

    /**
     * Sets folder mode without notifying; the caller must refresh the list for it to show.
     */
    public void setFolderList(List<FolderParser.FolderInfo> folderList) {
        mFolderList = folderList;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_videos, parent, false);
        return new ViewHolder(view);
    }

    private void loadThumbnail(ImageView imageView, String path) {
        String url = "http://" + mHost + path;
        if (StringUtil.isStringValid(url)) {
            Glide.with(mContext).load(Uri.parse(url)).
                    transition(DrawableTransitionOptions.withCrossFade()).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int _position) {
        // Folder mode applies only to a non-empty folder list; a null or empty one falls through
        // to video rows.
        if (mFolderList != null && !mFolderList.isEmpty()) {
            // display folder
            holder.titleLayout.setVisibility(View.GONE);
            holder.selectLayout.setVisibility(View.GONE);
            holder.lockedLayout.setVisibility(View.GONE);
            ((LinearLayout) holder.moreImageView.getParent()).setVisibility(View.GONE);
            // A holder that showed a video's download stops polling it.
            holder.stopRefresh();
            // Hides the progress card a recycled video row may have left showing.
            holder.progressView.hideTransferProgress(true, false);
            holder.playbackImageView.setImageResource(R.drawable.ic_folder_white);
            holder.opacityLayer.setVisibility(View.VISIBLE);
            holder.folderLayout.setVisibility(View.VISIBLE);
            FolderParser.FolderInfo folderInfo = mFolderList.get(_position);
            holder.folderTitle.setText(folderInfo.name);

            // Any count of 1 or less, including 0, takes the singular string; 2 or more takes the
            // plural.
            String count = mContext.getString(folderInfo.count > 1 ? R.string.items_count_text : R.string.item_count_text, folderInfo.count);
            holder.folderCount.setText(count);

            loadThumbnail(holder.imageView, folderInfo.thumbnail);

            View.OnClickListener listener = v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onFolderClick(folderInfo.path);
                }
            };

            // Clears the duration a recycled video row may have left behind.
            holder.durationView.setText("");

            holder.playbackImageView.setOnClickListener(listener);
            holder.imageView.setOnClickListener(listener);

            // Removes long-click handlers from an earlier video binding so a folder long-press
            // does not start multi-selection.
            holder.imageView.setOnLongClickListener(null);
            holder.playbackImageView.setOnLongClickListener(null);
            holder.titleLayout.setOnLongClickListener(null);
            holder.folderTitle.setOnClickListener(listener);
            holder.folderCount.setOnClickListener(listener);

            // favorite
            if (FavoriteProvider.getInstance(mContext).checkPCFavorite(folderInfo.path, mInstanceId)) {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_checked);
            } else {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_unchecked);
            }
            holder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteProvider.getInstance(mContext).toggleFavoriteForPC(folderInfo.path, mInstanceId);
                    // Rebinds the row at its current layout position so the heart icon reflects
                    // the toggled state.
                    notifyItemChanged(holder.getLayoutPosition());
                }
            });
        } else {
            // Hides the overlay and folder labels that a recycled folder row may have left
            // visible.
            holder.opacityLayer.setVisibility(View.GONE);
            holder.folderLayout.setVisibility(View.GONE);
            // display video
            DeviceMediaInfo.MediaInfo item = mList.get(_position);
            // Falls back to the file name when the title is null or invalid.
            String title = StringUtil.isStringValid(item.getTitle()) ? item.getTitle() : item.getFileName();
            holder.titleView.setText(title);
            holder.durationView.setText(StringUtil.formatTimeSignature(item.getDuration()));

            loadThumbnail(holder.imageView, item.getImageUrl());

            // Locked rows show the lock overlay and lock icon and disable the more button.
            if (needPremiumPriorityItem(_position)) {
                holder.lockedLayout.setVisibility(View.VISIBLE);
                holder.playbackImageView.setImageResource(R.drawable.ic_locked_video);
                holder.moreImageView.setEnabled(false);
            } else {
                holder.lockedLayout.setVisibility(View.GONE);
                holder.playbackImageView.setImageResource(R.drawable.ic_item_play);
                ((LinearLayout) holder.moreImageView.getParent()).setVisibility(View.VISIBLE);
                ((LinearLayout) holder.moreImageView.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Uses the position captured at bind time, not the holder's current position.
                    itemMoreClick(_position);
                    }
                });
            }

            // Re-checks the lock on click, so a user who upgrades after binding no longer gets the
            // premium prompt.
            holder.lockedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (needPremiumPriorityItem(_position)) {
                        itemPremiumLockClick();
                    }
                }
            });

            View.OnClickListener listener = view -> {
                if (needPremiumPriorityItem(_position)) {
                    itemPremiumLockClick();
                } else {
                    itemClick(view, _position);
                }
            };
            holder.playbackImageView.setOnClickListener(listener);
            holder.imageView.setOnClickListener(listener);
            holder.imageView.setOnLongClickListener(v -> {
                itemLongClick(v, _position);
                return true;
            });
            holder.playbackImageView.setOnLongClickListener(v -> {
                itemLongClick(v, _position);
                return true;
            });
            holder.titleLayout.setOnLongClickListener(v -> {
                itemLongClick(v, _position);
                return true;
            });

            // attachTask cancels any earlier polling timer. With no active task, a download still
            // waiting in TransferCentre's queue shows as queued at 0%.
            DownloadTask task = mTransferManager.getPcDownloadTask(mInstanceId, item);
            holder.attachTask(task, mContext);
            if (task == null) {
                if (TransferCentre.getInstance(mContext).hasPcDownloadInQueue(mInstanceId, item.getId())) {
                    holder.showQueueProgress();
                } else {
                    holder.hideProgress();
                }
            }

            CheckBox selectCheckBox = holder.selectCheckBox;
            // Detached first so the setChecked calls below don't change the selection through a
            // listener left from an earlier binding.
            selectCheckBox.setOnCheckedChangeListener(null);
            if (mInMultiSelection && !needPremiumPriorityItem(_position)) {
                selectCheckBox.setChecked(false);
                // Read before the listener is attached. The setChecked below then fires it only
                // when the item is already selected: it re-puts the same entry and reports an
                // unchanged count.
                final boolean addedToMultiSelectedList = isAddedToMultiSelectedList(item.getId());
                selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelection(item, isChecked);
                    }
                });
                selectCheckBox.setChecked(addedToMultiSelectedList);

                holder.selectLayout.setVisibility(View.VISIBLE);
                // Tapping the row area flips the checkbox, and the checkbox listener updates the
                // map.
                holder.selectLayout.setOnClickListener(view -> selectCheckBox.setChecked(!selectCheckBox.isChecked()));
            } else {
                holder.selectLayout.setVisibility(View.GONE);
                // Outside multi-selection, the hidden select area gets the same play-or-premium
                // click as the thumbnail.
                holder.selectLayout.setOnClickListener(listener);
            }

            // favorite
            if (FavoriteProvider.getInstance(mContext).checkPCFavorite(item.getId(), mInstanceId)) {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_checked);
            } else {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_unchecked);
            }
            holder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteProvider.getInstance(mContext).toggleFavoriteForPC(item.getId(), mInstanceId);
                    notifyItemChanged(holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mFolderList != null) {
            return mFolderList.size();
        }
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same position rule as binding, so rows from index 3 on get TYPE_PREMIUM for a
        // free user.
        if (needPremiumPriorityItem(position)) {
            return TYPE_PREMIUM;
        } else {
            return TYPE_VIDEO;
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void itemClick (View v, int position) {
        if (onItemClickListener != null) {
            DeviceMediaInfo.MediaInfo item = mList.get(position);
            onItemClickListener.onItemClick(v, position, item);
        }
    }

    private void itemMoreClick (int position) {
        if (onItemClickListener != null) {
            DeviceMediaInfo.MediaInfo item = mList.get(position);
            onItemClickListener.onItemMoreClick(position, item);
        }
    }

    private void itemPremiumLockClick () {
        if (onItemClickListener != null) {
            onItemClickListener.onItemNeedPremium();
        }
    }

    /**
     * Positions 0, 1 and 2 are always open; for a user with neither flag, position 3 and later are
     * locked.
     */
    private boolean needPremiumPriorityItem(int _position) {
        if (UserManager.getInstance().getUser().isPremium()) {
            return false;
        }

        if (UserManager.getInstance().getUser().hasPlusAndExpress()) {
            return false;
        }

        return _position >= 3;
    }

    private void itemLongClick (View v, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemLongClick(v, position);
        }
    }

    /**
     * Ignored outside multi-selection. Each change sends the new map size to the listener.
     */
    private void updateSelection(DeviceMediaInfo.MediaInfo _item, boolean isChecked) {
        if (mInMultiSelection) {
            if (isChecked) {
                mSelectedVideosMap.put(_item.getId(), _item);
            } else {
                mSelectedVideosMap.remove(_item.getId());
            }

            if (onItemClickListener != null) {
                onItemClickListener.onSelectedCountUpdate(mSelectedVideosMap.size());
            }
        }
    }

    /**
     * Leaves the selected map filled; it is cleared the next time selection is turned on.
     */
    public void disableMultiSelection() {
        mInMultiSelection = false;
    }

    /**
     * Clears old picks only when entering the mode, then adds the long-pressed item at pos. No
     * notify is made here.
     */
    public void enableMultiSelection(int pos) {
        if (!mInMultiSelection) {
            mSelectedVideosMap.clear();
            LogUtil.d(TAG, "clear selected set");
        }
        mInMultiSelection = true;

        DeviceMediaInfo.MediaInfo item = mList.get(pos);
        mSelectedVideosMap.put(item.getId(), item);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    /**
     * Returns the live map, so later selection changes show up in it.
     */
    public Map<String, DeviceMediaInfo.MediaInfo> getSelectedVideos() {
        return mSelectedVideosMap;
    }

    private boolean isAddedToMultiSelectedList(String mediaId) {
        if (getCheckedVideo(mediaId) != null) {
            return true;
        }
        return false;
    }

    private DeviceMediaInfo.MediaInfo getCheckedVideo(String mediaId) {
        if (mSelectedVideosMap.containsKey(mediaId)) {
            return mSelectedVideosMap.get(mediaId);
        }
        return null;
    }


    /**
     * Callbacks the hosting screen supplies; each click path does nothing while no listener is
     * set.
     */
    public interface OnItemClickListener {
        void onItemClick (View v, int pos, DeviceMediaInfo.MediaInfo item);
        void onItemMoreClick (int pos, DeviceMediaInfo.MediaInfo item);
        void onItemLongClick (View v, int pos);
        void onItemNeedPremium ();
        void onSelectedCountUpdate(int count);
        void onFolderClick(String path);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView playbackImageView;
        public TextView titleView;
        public TextView durationView;
        public ImageView moreImageView;
        public CardProgressView progressView;
        public View titleLayout;
        private View lockedLayout;
        public View selectLayout;
        public CheckBox selectCheckBox;
        public ImageView favoriteView;

        public View folderLayout;
        public TextView folderTitle;
        public TextView folderCount;
        public View opacityLayer;

        /**
         * Polls the attached download; only one runs per holder, because attachTask and
         * stopRefresh cancel the previous one.
         */
        private Timer refreshTimer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.item_image);
            playbackImageView = itemView.findViewById(R.id.item_playback);
            titleView = itemView.findViewById(R.id.item_title);
            moreImageView = itemView.findViewById(R.id.item_more);
            progressView = itemView.findViewById(R.id.card_progress);
            titleLayout = itemView.findViewById(R.id.item_layout_title);
            lockedLayout = itemView.findViewById(R.id.layout_locked);
            selectLayout = itemView.findViewById(R.id.item_selection_layout);
            selectCheckBox = itemView.findViewById(R.id.item_selection);

            folderLayout = itemView.findViewById(R.id.folder_layout);
            folderTitle = itemView.findViewById(R.id.item_folder_title);
            folderCount = itemView.findViewById(R.id.item_folder_count);
            opacityLayer = itemView.findViewById(R.id.item_opacity_layer);

            durationView = itemView.findViewById(R.id.item_duration);
            favoriteView = itemView.findViewById(R.id.item_favorite);

            refreshTimer = null;
        }

        /**
         * Called on every video bind. It swaps polling to the new task, shows the card with a
         * cancel button that cancels the task, and shows the current percent at once.
         */
        void attachTask(@Nullable DownloadTask task, Context context) {
            stopRefresh();
            if (task != null) {
                progressView.setShouldShowCancelIcon(true);
                progressView.getCancelButton().setOnClickListener(view -> task.cancel());
                showProgress();
                progressView.setTransferStatusText(MyApplication.getInstance().getString(R.string.downloading));
                updateProgress(task.getDownloadProgress());
                // The first poll runs after 200 ms, then once a second on the Timer's own thread.
                // Context must be an Activity, because the UI update is posted through
                // runOnUiThread. Once the download has ended (TransferManager no longer holds it)
                // this timer stops itself.
                Timer timer = new Timer();
                refreshTimer = timer;
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    // Compares by identity, so a finished or replaced task for the same key ends
                    // the polling.
                    if (TransferManager.getInstance().getPcDownloadTask(task.getKey()) != task) {
                        timer.cancel();
                        return;
                    }
                    float progress = task.getDownloadProgress();
                    // Negative progress values are skipped and leave the last percent shown.
                    if (progress >= 0) {
                        ((Activity) context).runOnUiThread(() -> updateProgress(progress));
                    }
                    }
                }, 200, 1000);
            } else {
                hideProgress();
            }
        }

        /**
         * Hides the title and more button to make room for the progress card.
         */
        private void showProgress() {
            titleLayout.setVisibility(View.GONE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.GONE);
            progressView.hideTransferProgress(false, false);
        }

        /**
         * Reverses showProgress, bringing back the title and more button.
         */
        private void hideProgress() {
            progressView.hideTransferProgress(true, false);
            titleLayout.setVisibility(View.VISIBLE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.VISIBLE);
        }

        private void updateProgress(float progress) {
            if (progressView == null) {
                return;
            }
            // Truncates, so 42.9 shows as "  42%".
            int intPro = (int) (progress);
            progressView.setTransferProgress(intPro, false);
            progressView.setTransferPercentText("  " + intPro + "%");
        }

        /**
         * Also called when a holder is rebound to a folder, so no timer keeps updating a reused
         * view.
         */
        void stopRefresh() {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }

        /**
         * Shows a queued row at 0% with no cancel icon, because no DownloadTask exists yet to
         * cancel.
         */
        void showQueueProgress() {
            progressView.setShouldShowCancelIcon(false);
            progressView.setTransferProgress(0, false);
            progressView.setTransferStatusText(MyApplication.getInstance().getString(R.string.down_queued));
            progressView.setTransferPercentText("");
            showProgress();
        }
    }
}
