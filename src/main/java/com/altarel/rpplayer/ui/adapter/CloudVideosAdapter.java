/*
 * Binds a list of cloud media items to RecyclerView rows, showing each item's thumbnail, title,
 * duration and favorite state, plus either live download progress, a queued marker, or the normal
 * title and more-button area. On each bind the adapter looks up the item's download task by media
 * id in TransferManager; when one exists, the holder starts its own Timer that polls the task and
 * posts progress to the UI thread until the task leaves TransferManager or the row is rebound.
 * Multi-selection mode keeps chosen items in a map keyed by media id, which checkbox changes
 * update and whose size is reported to the listener. Taps, long presses and more-button taps are
 * forwarded to one OnItemClickListener with the position from the bind.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CloudVideosAdapter extends RecyclerView.Adapter<CloudVideosAdapter.ViewHolder> {
    private final String TAG = "CloudVideosAdapter";
    private TransferManager mTransferManager;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    /**
     * Read on every bind; enableMultiSelection and disableMultiSelection do not notify
     * RecyclerView, so checkboxes appear or hide only once rows are rebound.
     */
    private boolean mInMultiSelection = false;
    /**
     * Keyed by media id, so selecting the same item twice keeps one entry and the reported count
     * is the number of distinct ids; it is cleared only when multi-selection goes from off to on,
     * so disabling leaves old entries in place.
     */
    private Map<String, CloudMediaInfo.MediaItem> mSelectedVideosMap =
                                                                new HashMap<String, CloudMediaInfo.MediaItem>();
    /**
     * Same list object the caller passed in, not a copy; rows read it by position, so changes made
     * outside show up on the next bind.
     */
    private List<CloudMediaInfo.MediaItem> mList;

    public CloudVideosAdapter(Context context, List<CloudMediaInfo.MediaItem> list) {
        mContext = context;
        mList = list;
        mTransferManager = TransferManager.getInstance();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for visible rows to redraw.
     */
    public void setList(List<CloudMediaInfo.MediaItem> list) {
        mList = list;
    }

    public List<CloudMediaInfo.MediaItem> getList() {
        return mList;
    }

    /**
     * Later items shift down by one position, and the adapter is not notified here.
     */
    public CloudMediaInfo.MediaItem removeItem(int position) {
        return mList.remove(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView, playbackImageView, moreImageView;
        public CheckBox selectCheckBox;
        public TextView titleView;
        public CardProgressView progressView;
        public View titleLayout;
        public View selectLayout;
        public TextView durationView;
        public ImageView favoriteView;
        /**
         * Kept so attachTask can cancel the timer of the item this recycled holder showed before.
         */
        private Timer refreshTimer;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            playbackImageView = (ImageView) itemView.findViewById(R.id.item_playback);
            moreImageView = (ImageView) itemView.findViewById(R.id.item_more);
            progressView = (CardProgressView) itemView.findViewById(R.id.card_progress);
            titleLayout = itemView.findViewById(R.id.item_layout_title);
            selectLayout = itemView.findViewById(R.id.item_selection_layout);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.item_selection);
            durationView = itemView.findViewById(R.id.item_duration);
            favoriteView = itemView.findViewById(R.id.item_favorite);
            refreshTimer = null;
        }

        /**
         * Attach a download task to the view.
         * @param downloadTask Download task to show, or null to hide the progress.
         * @param activity Activity context that owns current view holder.
         */
        void attachTask(DownloadTask downloadTask, Context activity) {
            // Holders are recycled across items, so any timer from the previous item is cancelled
            // first; otherwise the old task would keep writing its progress into this row.
            stopRefresh();
            if (downloadTask != null) {
                progressView.setShouldShowCancelIcon(true);
                // Set again on every attach, so the cancel icon always acts on the task now shown
                // in this row.
                progressView.getCancelButton().setOnClickListener(view -> downloadTask.cancel());

                showProgress();
                progressView.setTransferStatusText(MyApplication.getInstance()
                                                                .getString(R.string.downloading));
                // Draws the current value at once so the bar is not empty until the first timer
                // tick.
                updateProgress(downloadTask.getDownloadProgress());
                Timer timer = new Timer();
                refreshTimer = timer;
                // TimerTask runs on the Timer's own thread: first tick after 200 ms, then every
                // 1000 ms. View updates are posted to the UI thread, which needs the context
                // passed in to be an Activity. Once the download has ended (TransferManager no
                // longer holds it) this timer stops itself.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Identity check, not equality: if the key now maps to no task or to a
                        // different task object, this attachment is over and the timer stops.
                        if (TransferManager.getInstance().getCloudDownloadTask(downloadTask.getKey()) != downloadTask) {
                            timer.cancel();
                            return;
                        }
                        float progress = downloadTask.getDownloadProgress();
                        // Negative progress is skipped, so the bar keeps the last value drawn.
                        if (progress >= 0) {
                            ((Activity)activity).
                                    runOnUiThread(() -> updateProgress(progress));
                        }
                    }
                },200, 1000);

            } else {
                hideProgress();
            }
        }

        /**
         * Show the progress bar.
         */
        private void showProgress() {
            titleLayout.setVisibility(View.GONE);
            ((LinearLayout)moreImageView.getParent()).setVisibility(View.GONE);
            progressView.hideTransferProgress(false, false);
        }

        /**
         * Hide the progress bar.
         */
        void hideProgress() {
            // Does not cancel refreshTimer; onBindViewHolder only reaches this after attachTask
            // has already stopped the timer.
            progressView.hideTransferProgress(true, false);
            titleLayout.setVisibility(View.VISIBLE);
            ((LinearLayout)moreImageView.getParent()).setVisibility(View.VISIBLE);
        }

        /**
         * Update download progress.
         * @param progress Progress bar position.
         */
        private void updateProgress(float progress) {
            if (progressView == null) {
                return;
            }
            // The float is used as a percent and truncated, e.g. 42.9 becomes bar position 42 and
            // text "  42%".
            int percent = (int)progress;
            progressView.setTransferProgress(percent, false);
            progressView.setTransferPercentText("  " + percent + "%");
        }

        private void stopRefresh() {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }

        /**
         * Queued rows get a zero bar and no cancel icon; no timer runs, so the row stays like this
         * until it is rebound.
         */
        void showQueueProgress() {
            progressView.setShouldShowCancelIcon(false);
            progressView.setTransferProgress(0, false);
            progressView.setTransferStatusText(MyApplication.getInstance()
                                                            .getString(R.string.down_queued));
            progressView.setTransferPercentText("");
            showProgress();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_videos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click listeners below report this bind-time position, and itemClick and
        // itemMoreClick look the item up by it.
        int savePosition = position;
        final CloudMediaInfo.MediaItem item = mList.get(position);

        String title = item.getTitle();
        String thumbnail = item.getThumbnail();

        // Glide requests are tied to mContext; RESOURCE caching stores the decoded image on disk
        // rather than the downloaded source.
        if (StringUtil.isStringValid(thumbnail)) {
            Glide.with(mContext)
                    .load(Uri.parse(thumbnail))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.imageView);
        } else {
            // A recycled row drops the previous item's thumbnail and any load still pending for it.
            Glide.with(mContext).clear(holder.imageView);
        }

        holder.titleView.setText(title);

        /** set on click listener */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while no listener is set.
                if (onItemClickListener != null) {
                    itemClick(v, savePosition);
                }
            }
        };

        holder.durationView.setText(StringUtil.formatTimeSignature(item.getDuration()));
        holder.imageView.setOnClickListener(clickListener);
        holder.playbackImageView.setOnClickListener(clickListener);

        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemLongClick(v, savePosition);
                // Returning false leaves the long press unconsumed, so the same touch can also
                // fire the click listener when the finger lifts.
                return false;
            }
        };
        holder.imageView.setOnLongClickListener(longClickListener);
        holder.playbackImageView.setOnLongClickListener(longClickListener);
        holder.titleLayout.setOnLongClickListener(longClickListener);
        ((LinearLayout)holder.moreImageView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    itemMoreClick(savePosition);
                }
            }
        });

        String id = item.getMediaId();
        // Three row states: a live task shows progress with a polling timer, an id waiting in
        // TransferCentre's queue shows the queued marker, and anything else gets the normal title
        // area back.
        DownloadTask downloadTask = mTransferManager.getCloudDownloadTask(id);
        holder.attachTask(downloadTask, mContext);
        if (downloadTask == null) {
            if (TransferCentre.getInstance(mContext).hasCloudDownloadInQueue(id)) {
                holder.showQueueProgress();
            } else {
                holder.hideProgress();
            }
        }

        /** update check state */
        final CheckBox checkBox = holder.selectCheckBox;
        // Detached before any setChecked so that resetting a recycled checkbox cannot fire the
        // previous item's listener and change the selection map.
        checkBox.setOnCheckedChangeListener(null);
        if (mInMultiSelection == true) {
            // Forced off while no listener is attached, then set to the stored state after the new
            // one is attached; when that state is true the listener fires, put() stores the same
            // id again, and onSelectedCountUpdate is called with an unchanged count.
            checkBox.setChecked(false);
            final boolean isChecked = isAddedToMultiSelectedList(item.getMediaId());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelection(item, isChecked);
                }
            });
            checkBox.setChecked(isChecked);
            holder.selectLayout.setVisibility(View.VISIBLE);
            // Tapping anywhere on the overlay toggles the checkbox, so selection still goes
            // through the listener above.
            holder.selectLayout.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
        } else {
            holder.selectLayout.setVisibility(View.GONE);
            // Outside multi-selection the hidden overlay reuses the item click listener.
            holder.selectLayout.setOnClickListener(clickListener);
        }

        FavoriteProvider provider = FavoriteProvider.getInstance(mContext);
        if (provider.checkCloudFavorite(item.getMediaId())) {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_checked);
        } else {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_unchecked);
        }

        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteProvider provider = FavoriteProvider.getInstance(mContext);
                provider.toggleFavoriteForCloud(item.getMediaId());
                // Rebinds only this row so the icon is read back from FavoriteProvider;
                // getLayoutPosition gives the row's current position instead of the bind-time one.
                notifyItemChanged(holder.getLayoutPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Tap and more-tap callbacks receive the item looked up in the list at tap time; long press
     * and count updates carry no item.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, CloudMediaInfo.MediaItem item);
        void onItemMoreClick(int position, CloudMediaInfo.MediaItem item);
        void onItemLongClick(View view, int position);
        void onSelectedCountUpdate(int count);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void itemClick(View view, int position) {
        if (onItemClickListener != null) {
            CloudMediaInfo.MediaItem item = mList.get(position);
            onItemClickListener.onItemClick(view, position, item);
        }
    }

    private void itemMoreClick(int position) {
        if (onItemClickListener != null) {
            CloudMediaInfo.MediaItem item = mList.get(position);
            onItemClickListener.onItemMoreClick(position, item);
        }
    }

    private void itemLongClick(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemLongClick(view, position);
        }
    }

    private void updateSelection(final CloudMediaInfo.MediaItem item, boolean isChecked) {
        // Checkbox changes outside multi-selection mode leave the map and listener alone.
        if (mInMultiSelection == true) {
            if (isChecked) {
                mSelectedVideosMap.put(item.getMediaId(), item);
            } else {
                mSelectedVideosMap.remove(item.getMediaId());
            }
            if (onItemClickListener != null) {
                onItemClickListener.onSelectedCountUpdate(mSelectedVideosMap.size());
            }
        }
    }

    /**
     * Disable media multi-selection feature for the whole list.
     */
    public void disableMultiSelection() {
        mInMultiSelection = false;
    }

    /**
     * Enable media multi-selection feature for the whole list
     * @param position Position of the first media item.
     */
    public void enableMultiSelection(int position) {
        // The map is cleared only on the switch from off to on, so a second call while already
        // selecting adds to it: enableMultiSelection(2) then enableMultiSelection(5) leaves both
        // ids selected.
        if (mInMultiSelection == false) {
            mSelectedVideosMap.clear();
            LogUtil.d(TAG, "clear selected set");
        }
        mInMultiSelection = true;

        final CloudMediaInfo.MediaItem item = mList.get(position);
        // Unlike checkbox changes, this does not call onSelectedCountUpdate.
        mSelectedVideosMap.put(item.getMediaId(), item);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    /**
     * Get all checked video items
     * @return All checked video items.
     */
    public Map<String, CloudMediaInfo.MediaItem> getSelectedVideos() {
        // Returns the live map, so changes made through it change the adapter's selection.
        return mSelectedVideosMap;
    }

    /**
     * If specific video media item has been added to selected media map.
     * @param id Cloud video id
     * @return If added to selected media map.
     */
    private boolean isAddedToMultiSelectedList(String id) {
        return getCheckedVideo(id) != null;
    }

    /**
     * Get checked video item
     * @param id Cloud video id
     * @return Checked video item.
     */
    private CloudMediaInfo.MediaItem getCheckedVideo(String id) {
        return mSelectedVideosMap.get(id);
    }
}
