/*
 * Lists the phone's local videos in a three-column grid backed by a Cursor from VideoProvider,
 * filtered by the last search text and ordered by mVideoOrder. Every reload goes through search,
 * which swaps the cursor into one lazily created VideosAdapter; the same cursor is handed to the
 * player, the more-options menu and the row lookup used by upload callbacks. The fragment listens
 * to VideoSyncHandler for sync results and to TransferCentre for upload events, and clears both
 * listeners in onDetach. A long press puts the adapter and MainActivity into multi-selection mode
 * for batch upload, delete or share.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchUpload;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.VideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPActionType;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneVideoListFragment extends BaseOptionFragment implements SyncJob.OnUpdateListener, VideosAdapter.OnItemClickListener {

    private static final String TAG = "PhoneVideoListFragment";

    private TextView mEmptyText;
    private View mEmptyView;
    private XRecyclerView mRecyclerView;
    private VideoSyncHandler mVideoSyncHandler;

    private VideosAdapter mAdapter;
    /**
     * Time of the previous pull to refresh; it starts at zero, so the first pull counts as slow.
     */
    private long mLastRefreshTimeMillis = 0;
    private String mSearchText;
    /**
     * Sort clause passed to every VideoProvider query; it is creation date descending until
     * Option2Selected replaces it.
     */
    private String mVideoOrder = "_CREATE_DATE DESC";
    /**
     * Replaced by every search, even one that ends at the empty view, so at that point it can
     * differ from the cursor the adapter shows.
     */
    private Cursor cursor;


    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        mEmptyView = root.findViewById(R.id.empty_layout);
        mEmptyText = root.findViewById(R.id.empty_text);

        mVideoSyncHandler = VideoSyncHandler.getInstance(getContext());
        // init runs on every view creation, and then this fragment becomes the listener for sync
        // results.
        mVideoSyncHandler.init();
        mVideoSyncHandler.setOnSyncDateUpdateListener(this);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                long currentTime = System.currentTimeMillis();
                // Two pulls less than 2000 ms apart run a full sync refresh, while a slower pull
                // only requeries the provider; pulls at 10000 and 11500 ms differ by 1500 and
                // trigger the sync, while the first pull, measured against zero, just reloads.
                if (currentTime - mLastRefreshTimeMillis < 2000) {
                    // The spinner stops when the handler reports back through notifyData or error,
                    // the only places refreshComplete is called.
                    mVideoSyncHandler.refresh();
                } else {
                    notifyData(null, null);
                }
                mLastRefreshTimeMillis = currentTime;
            }

            @Override
            public void onLoadMore() {

            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three columns with spacing 5; pull to refresh is on and load more is off, and onLoadMore
        // is empty.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setPullRefreshEnabled(true);
        mRecyclerView.setLoadingMoreEnabled(false);

        // The first query runs here, before the upload listener is registered, so upload callbacks
        // come after a cursor has been requested.
        updateLocalVideo();
        // Each upload add, start or remove redraws the grid row whose _PATH matches the task path.
        TransferCentre.getInstance(getContext()).registerOnUploadListener(new TransferCentre.OnUploadTaskListener() {
            @Override
            public void onAdd(String path, String name) {
                PhoneVideoListFragment.this.updateItem(path);
            }

            @Override
            public void onStart(String path, String name) {
                PhoneVideoListFragment.this.updateItem(path);
            }

            @Override
            public void onRemove(String path, String name) {
                PhoneVideoListFragment.this.updateItem(path);
            }
        });
    }

    /*begin local media lib********************************************************************/

    @Override
    public void tryToVisibleGoPremium() {
        super.tryToVisibleGoPremium();
    }

    public void updateLocalVideo() {
        search(mSearchText);
    }

    @Override
    public void start(String type) {

    }

    @Override
    public void notifyData(String type, Object ex) {
        // The spinner and the list are touched only on the main queue, whatever thread reports the
        // update.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
                PhoneVideoListFragment.this.updateLocalVideo();
            }
        });
    }

    @Override
    public void jobDone(String type) {

    }

    @Override
    public void error(String type, String ex) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, int mediaId, String path) {
        // The player gets the live cursor and the clicked position, so it follows this fragment's
        // current result set and sort order.
        NativePlayerActivity.startLocalVideoPlayer(this, path, position, mediaId, REQUEST_BACKGROUND, cursor);
    }

    @Override
    public void onItemMoreClick(RecyclerView parent, int position) {
        ItemMoreOptionsMenu itemMoreOptionsMenu = new ItemMoreOptionsMenu(this, RPSourceType.LOCAL);
        itemMoreOptionsMenu.setOnProcessListener(new ItemMoreOptionsMenu.OnProcessListener() {
            @Override
            public void actionFinished(int id, RPActionType actionType) {
                // Only a phone delete triggers a reload; if the deleted id is the local media now
                // playing, the mini player bar is hidden too.
                if (actionType == RPActionType.PHONE_DELETE) {
                    DispatchQueue.Main.async(() -> {
                        PhoneVideoListFragment.this.updateLocalVideo();
                        MediaPlayerService.SourceContent srcContent = MediaPlayerService.SourceContent.getInstance();
                        if (srcContent.getCurrSourceType() == RPSourceType.LOCAL && srcContent.getLocalMediaId() == id) {
                            ((MainActivity) getActivity()).getMiniBar().hide();
                        }
                    });
                }
            }
        });
        itemMoreOptionsMenu.setData(position, cursor);
        itemMoreOptionsMenu.show();
    }

    @Override
    public void onItemLongClick(RecyclerView parent, int position) {
        // Ignored while already in multi-selection, or before the first search has built the
        // adapter.
        if (mAdapter != null && !mAdapter.isMultiSelection()) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            mAdapter.enableMultiSelection(position);
            mAdapter.notifyDataSetChanged();
            // Pull to refresh stays off for the whole selection, and onExit turns it back on.
            mRecyclerView.setPullRefreshEnabled(false);
            mainActivity.enterMultiSelectionMode(new MainActivity.ExitSelectionListener() {
                @Override
                public void onExit() {
                    mAdapter.disableMultiSelection();
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setPullRefreshEnabled(true);
                }

                @Override
                public void action(int type) {
                    switch (type) {
                        case Constants.MUL_SEL_PC_UPLOAD:
                            OptionMenuAction.batchUpload2pc(getSelectedVideos(), mainActivity, null);
                            break;
                        case Constants.MUL_SEL_DELETE:
                            OptionMenuAction.deleteContents(getSelectedVideos(), null, mainActivity, new OptionMenuAction.TaskStatusListener() {
                                @Override
                                public void fail() {

                                }

                                @Override
                                public void error() {

                                }

                                @Override
                                public void commit(long id) {
                                    DispatchQueue.Main.async(() -> {
                                        updateLocalVideo();
                                        mainActivity.leaveMultiSelectionMode();
                                        // After a delete commits, the list reloads, the activity
                                        // leaves the mode and onExit restores the adapter and pull
                                        // to refresh.
                                        onExit();
                                    });
                                }

                            });
                            break;
                        case Constants.MUL_SEL_SHARE:
                            // Only the first video of getSelectedVideos is shared, and its order
                            // follows the adapter's map.
                            RealVideoInfo videoInfo = getSelectedVideos().get(0);
                            Set<RealMediaInfo> set = new HashSet<RealMediaInfo>();
                            set.add(videoInfo);
                            ShareController.share(set, mainActivity);
                            EventTracker.getInstance().reportShare(RPSourceType.LOCAL);
                            break;
                        case Constants.MUL_SEL_CLOUD_UPLOAD:
                            new BatchUpload(mainActivity)
                                    .run(getSelectedVideos());
                            break;
                    }
                }
            });
        }
    }

    private List<RealVideoInfo> getSelectedVideos() {
        // Copies the adapter's Long-keyed selection into a list in the map's iteration order.
        Map<Long, RealVideoInfo> selectedMedias = mAdapter.getSelectedVideos();
        List<RealVideoInfo> mediaList = new ArrayList<>();
        for (RealVideoInfo info : selectedMedias.values()) {
            mediaList.add(info);
        }
        return mediaList;
    }

    @Override
    public void onSelectedCountUpdate(RecyclerView parent, int selected) {
        // Once the fragment is detached, getActivity returns null; the exception is swallowed and
        // the count is not shown.
        try {
            ((MainActivity) getActivity()).setSelectedText(selected);
        } catch (NullPointerException exception) {

        }
    }

    @Override
    public void Option2Selected(RPSortType type) {
        // NAME sorts ascending and LAST_PLAYED descending; every other type falls to update date
        // descending, so the initial creation-date order lasts only until the first pick.
        switch (type){
            case NAME:
                mVideoOrder = "_NAME ASC";
                break;
            case LAST_PLAYED:
                mVideoOrder = "LAST_PLAYED DESC";
                break;
            default:
                mVideoOrder = "_UPDATE_DATE DESC";
        }
        updateLocalVideo();
    }
    /*local media lib********************************************************************/

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Passing null clears the upload listener set in onViewCreated, so upload events stop
        // reaching this fragment.
        TransferCentre.getInstance(getContext()).registerOnUploadListener(null);
        // The sync handler outlives this fragment; onCreateView binds the listener again.
        VideoSyncHandler.getInstance(getContext()).setOnSyncDateUpdateListener(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Scans from the first row comparing _PATH, returns the index of the first match or -1, and
     * leaves the cursor at the match or past the last row; it needs a non-null cursor.
     */
    private int findPositionByPath(String path) {
        int pos = -1;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("_PATH")).equals(path)) {
                pos = cursor.getPosition();
                break;
            }
            cursor.moveToNext();
        }
        return pos;
    }

    private void updateItem(String path) {
        int pos = findPositionByPath(path);
        Log.d(TAG, "phone task path:" + path + " item pos=" + pos);
        if (mRecyclerView != null) {
            // The row change is posted to the UI thread, so callers do not need to be on it.
            getActivity().runOnUiThread(() -> mRecyclerView.notifyItemChanged(pos));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is tested as a bit mask, so any result that carries the background delete bit
        // reloads the list, even when other flags are set.
        if ((resultCode & Constants.RESULT_BACKGROUND_DELETE) == Constants.RESULT_BACKGROUND_DELETE) {
            updateLocalVideo();
        }
        ((MainActivity) getActivity()).getMiniBar().setFragment(this);
    }

    @Override
    public void search(String searchText) {
        // Stored first so later reloads through updateLocalVideo repeat the same filter; a term
        // StringUtil rejects lists every video.
        mSearchText = searchText;
        int visible = 0;
        if (StringUtil.isStringValid(mSearchText)) {
            cursor = VideoProvider.getInstance(getContext()).queryByKeyword(new String[]{mSearchText}, mVideoOrder);
            // visible marks a keyword search, and only such a search can reach the empty view.
            visible = 1;
        } else {
            cursor = VideoProvider.getInstance(getContext()).queryAll(mVideoOrder);
        }

        // The provider is queried before this check, so with no context the new cursor is kept but
        // no view is touched.
        if (getContext() == null) {
            return;
        }

        // Without a search term the list is shown even when empty
        if ((cursor != null && cursor.getCount() != 0) || visible == 0) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            // A keyword search with zero rows shows the not-found text and returns, which leaves
            // the adapter on its previous cursor.
            mEmptyText.setText(R.string.search_result_not_found);
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            return;
        }

        // The adapter is made once, on the first search that gets this far; later searches only
        // swap its cursor.
        if (mAdapter == null) {
            mAdapter = new VideosAdapter(getContext(), cursor);
            mAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
        // A null cursor (shown above as an empty list) has nothing to observe.
        if (cursor != null) {
            // A new observer is added to each new cursor, and its onChange only calls the base
            // without reloading.
            cursor.registerContentObserver(new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }
            });
        }
        mAdapter.setCursor(cursor);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unloadBannerAd();
    }
}
