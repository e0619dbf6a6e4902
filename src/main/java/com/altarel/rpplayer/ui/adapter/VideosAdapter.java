/*
 * Binds a Cursor of video rows to RecyclerView cards showing a thumbnail, duration, title,
 * favorite toggle, upload progress and a multi-select checkbox. onBindViewHolder moves the shared
 * cursor to the row, parses a RealVideoInfo and wires click handlers. Those handlers later move
 * the cursor again and forward to OnItemClickListener. Each ViewHolder polls its row's UploadTask
 * with a Timer and posts progress to the UI thread through the Context, which must therefore be an
 * Activity. Selection state is a map keyed by video id, filled by enableMultiSelection and
 * updateSelection and read while binding.
 */
package com.altarel.rpplayer.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {
    private static final String TAG = "VideosAdapter";
    private OnItemClickListener onItemClickListener;
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Shared by binding and the click handlers, so every read is preceded by moveToPosition;
     * getItemCount treats null as an empty list.
     */
    private Cursor mCursor;

    /**
     * Selection is recorded only while this is true; updateSelection ignores checkbox changes
     * otherwise.
     */
    private boolean mInMultiSelection = false;
    /**
     * Keyed by row id, so selecting the same video twice keeps one entry; disableMultiSelection
     * leaves the entries in place until the next enableMultiSelection clears them.
     */
    private Map<Long, RealVideoInfo> mSelectedVideosMap = new HashMap<Long, RealVideoInfo>();;

    private TransferManager mTransferManager;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView playbackImageView;
        public ImageView favoriteView;
        public TextView titleView;
        public TextView durationView;
        public ImageView moreImageView;
        public View titleLayout;
        public View selectLayout;
        public CheckBox selectCheckBox;

        public CardProgressView progressView;
        /**
         * At most one live timer per holder; attachTask and stopRefresh cancel it before anything
         * replaces it.
         */
        private Timer refreshTimer;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image);
            playbackImageView = itemView.findViewById(R.id.item_playback);
            titleView = itemView.findViewById(R.id.item_title);
            moreImageView = itemView.findViewById(R.id.item_more);
            progressView = itemView.findViewById(R.id.card_progress);
            titleLayout = itemView.findViewById(R.id.item_layout_title);
            selectLayout = itemView.findViewById(R.id.item_selection_layout);
            selectCheckBox = itemView.findViewById(R.id.item_selection);
            durationView = itemView.findViewById(R.id.item_duration);
            favoriteView = itemView.findViewById(R.id.item_favorite);

            this.refreshTimer = null;
        }

        /**
         * Cancels any earlier timer first, so a recycled holder stops polling the task of the row
         * it showed before. With a task it shows the progress UI, paints the current value and
         * then polls after 200 ms and every 1000 ms after that; with no task it restores the title
         * row.
         */
        void attachTask(final UploadTask task, final Context context) {
            stopRefresh();
            if (task != null) {
                progressView.setShouldShowCancelIcon(true);
                // The cancel button also stops polling and restores the title and more controls at
                // once, without waiting for the next timer tick.
                progressView.getCancelButton().setOnClickListener(view -> {
                    task.cancel();
                    stopRefresh();
                    hideProgress();
                });
                showProgress();
                progressView.setTransferStatusText(progressView.getResources().getString(R.string.uploading));

                // Painting the value now keeps the bar from sitting at its old state until the
                // first tick at 200 ms.
                float progress = task.getUploadProgress();
                updateProgress(progress);

                Timer timer = new Timer();
                this.refreshTimer = timer;
                this.refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. Polling stops for good once the upload source
                        // file no longer exists or the upload has ended (TransferCentre no longer
                        // runs it). Only this timer is cancelled: the holder may hold a newer one
                        // for another row by now.
                        if (task == null || !FileUtil.fileIsExist(task.getUploadSource())
                                || TransferCentre.getInstance(context).getUploadTask(null, task.getUploadSource()) != task) {
                            timer.cancel();
                            return;
                        }
                        final float progress = task.getUploadProgress();
                        // A negative reading is skipped, so the bar keeps the last value it
                        // showed.
                        if (progress < 0) {
                            return;
                        }
                        // Any Context that is not an Activity makes this cast throw on the timer
                        // thread.
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(() -> updateProgress(progress));
                    }
                },200, 1000);
                return;
            }

            /*
             * No task, remove progress related views and make visible the ones
             * containing the labels and the related buttons
             */
            hideProgress();
        }

        private void showProgress() {
            titleLayout.setVisibility(View.GONE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.GONE);
            // The first argument is false here and true in hideProgress, the two calls that switch
            // the progress view.
            progressView.hideTransferProgress(false, false);
        }

        private void hideProgress() {
            progressView.hideTransferProgress(true, false);
            titleLayout.setVisibility(View.VISIBLE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.VISIBLE);
        }

        private void updateProgress(float progress) {
            if (progressView == null) {
                return;
            }
            // The cast truncates toward zero: 42.9 is shown as "  42%".
            final int progressInt = (int) progress;
            progressView.setTransferProgress(progressInt, false);
            progressView.setTransferPercentText("  " + progressInt + "%");
        }

        void stopRefresh() {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }

        /**
         * Used when a path is queued but has no running task: no cancel icon, a zero bar, the
         * queued label and an empty percent text.
         */
        void showQueueProgress () {
            progressView.setShouldShowCancelIcon(false);
            progressView.setTransferProgress(0, false);
            progressView.setTransferStatusText(MyApplication.getInstance().getString(R.string.upload_queued));
            progressView.setTransferPercentText("");

            showProgress();
        }

    }

    public VideosAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mTransferManager = TransferManager.getInstance();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Only swaps the reference; nothing is notified here, so rows change only once the
     * RecyclerView rebinds them.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public void disableMultiSelection() {
        mInMultiSelection = false;
    }

    /**
     * Entering the mode clears any earlier selection; later calls while already in the mode add
     * rows without clearing. The listener gets no count update from here, and nothing is rebound.
     */
    public void enableMultiSelection(int position) {
        if (!mInMultiSelection) {
            mSelectedVideosMap.clear();
            LogUtil.d(TAG, "clear selected set");
        }
        mInMultiSelection = true;
        mCursor.moveToPosition(position);
        RealVideoInfo realVideoInfo = RealVideoInfo.parseFromCursor(mCursor);
        mSelectedVideosMap.put(realVideoInfo.getId(), realVideoInfo);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    /**
     * Returns the live map, so callers see later changes and can change the selection.
     */
    public Map<Long, RealVideoInfo> getSelectedVideos() {
        return mSelectedVideosMap;
    }

    @Override
    public VideosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_videos, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The cursor must be positioned before both the parse and the column reads below.
        mCursor.moveToPosition(position);
        RealVideoInfo realVideoInfo = RealVideoInfo.parseFromCursor(mCursor);

        final long id = realVideoInfo.getId();
        final String path = realVideoInfo.getClipUrl();
        final String title = realVideoInfo.getClipName();
        final long duration = realVideoInfo.getDuration();

        // Set thumbnail
        long extId = mCursor.getLong(mCursor.getColumnIndex("EXTID"));
        // When EXTID is -1 the card loads the _THUMBNAIL file, or the placeholder when that column
        // is null; any other value makes Glide decode the video file at the clip path, with a
        // cross-fade.
        if (extId == -1L) {
            String thumbnailPath = mCursor.getString(mCursor.getColumnIndex("_THUMBNAIL"));
            if (thumbnailPath != null) {
                Glide.with(mContext).load(Uri.fromFile(new File(thumbnailPath))).error(R.drawable.ic_movie_dark).into(
                        holder.imageView);
            } else {
                Glide.with(mContext).load(R.drawable.ic_movie_dark)
                        .into(holder.imageView);
            }
        } else {
            Glide.with(mContext).load(Uri.fromFile(new File(path))).transition(
                    DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(
                    DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_movie_dark).into(
                    holder.imageView);
        }
        // Set duration
        holder.durationView.setText(StringUtil.formatTimeSignature(duration));

        // Set title
        holder.titleView.setText(title);

        // Add listeners for both image view and title view
        View.OnClickListener listener = view -> {
            // Handlers capture the bind-time position; a row bound at 5 keeps reporting 5 until it
            // is bound again.
            itemClick(position);
        };
        View.OnLongClickListener longClickListener = view -> {
            itemLongClick(position);
            // Returning false reports the long press as not consumed.
            return false;
        };
        holder.imageView.setOnClickListener(listener);
        holder.playbackImageView.setOnClickListener(listener);
        holder.imageView.setOnLongClickListener(longClickListener);
        holder.playbackImageView.setOnLongClickListener(longClickListener);
        holder.titleLayout.setOnLongClickListener(longClickListener);
        ((LinearLayout)holder.moreImageView.getParent()).setOnClickListener(view -> {
            itemMoreClick(position);
        });

        // The active task for this path, if any, takes over the progress UI. With no task,
        // attachTask has already restored the title row, and a queued path then switches back to
        // the queued state.
        TransferCentre transferCentre = TransferCentre.getInstance(mContext);
        UploadTask task = transferCentre.getUploadTask(null, path);
        holder.attachTask(task, mContext);
        if (task == null) {
            if (transferCentre.hasUploadInQueue(path)) {
                holder.showQueueProgress();
            } else {
                holder.hideProgress();
            }
        }

        final CheckBox selectCheckBox = holder.selectCheckBox;

        // Detaching first stops setChecked calls on a recycled checkbox from firing the previous
        // row's listener and changing the map.
        selectCheckBox.setOnCheckedChangeListener(null);
        if (mInMultiSelection) {
            // update checkbox for multi selection
            selectCheckBox.setChecked(false);
            boolean shouldCheck = isAddedToMultiSelectedList(id);
            selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelection(realVideoInfo, isChecked);
                }
            });
            selectCheckBox.setChecked(shouldCheck);
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.selectLayout.setOnClickListener(view -> {
                // Toggling the checkbox here goes through its listener, so taps on the layout
                // update the selection too.
                selectCheckBox.setChecked(!selectCheckBox.isChecked());
            });
        } else {
            holder.selectLayout.setVisibility(View.GONE);
            // Outside the mode the layout is hidden but still wired to the normal item click.
            holder.selectLayout.setOnClickListener(listener);
        }

        // Favorites are looked up by the row id as a string, the same key the toggle below uses.
        if (FavoriteProvider.getInstance(mContext).checkLocalFavorite(String.valueOf(id))) {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_checked);
        } else {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_unchecked);
        }
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteProvider.getInstance(mContext).toggleFavoriteForLocal(String.valueOf(id));
                // Uses the holder's position at click time rather than the captured one, so the
                // rebind hits the row as it stands now.
                notifyItemChanged(holder.getLayoutPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept only to pass to listener callbacks; those callbacks receive null after detach.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * mediaId comes from the _ID column and url from the _PATH column of the clicked row.
         */
        void onItemClick(RecyclerView recyclerView, final int position, int mediaId, String url);

        void onItemLongClick(RecyclerView recyclerView, final int position);

        void onItemMoreClick(RecyclerView recyclerView, final int position);

        void onSelectedCountUpdate(RecyclerView recyclerView, int count);
    }

    private void itemClick(int position) {
        if (this.onItemClickListener != null) {
            // Binding other rows moved the shared cursor, so it is repositioned before the columns
            // are read.
            mCursor.moveToPosition(position);
            String url = mCursor.getString(mCursor.getColumnIndex("_PATH"));
            // The row's _ID value, not its adapter position, is passed as mediaId.
            int mediaId = mCursor.getInt(mCursor.getColumnIndex("_ID"));

            this.onItemClickListener.onItemClick(this.mRecyclerView, position, mediaId, url);
        }
    }

    private void itemLongClick(int position) {
        if (null != this.onItemClickListener) {
            this.onItemClickListener.onItemLongClick(this.mRecyclerView, position);
        }
    }

    private void itemMoreClick(int position) {
        if (null != this.onItemClickListener) {
            // The listener gets only the position; the cursor is left on the clicked row when the
            // callback runs.
            mCursor.moveToPosition(position);

            this.onItemClickListener.onItemMoreClick(this.mRecyclerView, position);
        }
    }

    /**
     * Because the map is keyed by id, a repeated put leaves the count the same, and removing an
     * absent id changes nothing. The new size is reported after each change.
     */
    private void updateSelection(RealVideoInfo realVideoInfo, boolean isSelected) {
        if (mInMultiSelection) {
            if (isSelected) {
                mSelectedVideosMap.put(realVideoInfo.getId(), realVideoInfo);
            } else {
                mSelectedVideosMap.remove(realVideoInfo.getId());
            }

            if (null != this.onItemClickListener) {
                this.onItemClickListener.onSelectedCountUpdate(this.mRecyclerView, mSelectedVideosMap.size());
            }
        }
    }

    /**
     * Looked up by row id, so the checked state follows the video rather than the adapter
     * position.
     */
    private boolean isAddedToMultiSelectedList(long id) {
        return getCheckedVideo(id) != null;
    }

    private RealVideoInfo getCheckedVideo(long id) {
        return mSelectedVideosMap.get(id);
    }
}
