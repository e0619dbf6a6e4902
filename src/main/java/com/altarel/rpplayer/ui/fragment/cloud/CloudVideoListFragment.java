/*
 * Shows the user's cloud videos in a three-column pull-to-refresh grid and keeps the grid in step
 * with a sync handler and with download transfers. A pull refresh asks CloudMediaInfoSyncHandler
 * to refresh. Its notifyData callback then fills the adapter, or reruns the active search, and
 * ends the refresh indicator on the main thread. A tap opens the player, the more button opens a
 * per-item menu, and a long press starts a multi-selection mode run through MainActivity for
 * delete, download and share. The fields mSearchText and mSortType are shared by search, sorting
 * and sync updates. The listeners registered while the view is built are replaced with null in
 * onDetach.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchDownload;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.CloudVideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPActionType;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CloudVideoListFragment
 */
public class CloudVideoListFragment extends BaseOptionFragment
        implements
                SyncJob.OnUpdateListener,
                TransferManager.TaskStatusListener {
    private static final String TAG = "CloudFragment";

    private XRecyclerView       mRecyclerView;
    private CloudMediaInfoSyncHandler
                                mCloudManager;
    private CloudVideosAdapter  mCloudAdapter;
    private View                mEmptyView;
    private TextView            mEmptyText;
    private String              mSearchText;
    /**
     * Used by search; the sync handler only receives an order when Option2Selected runs.
     */
    private RPSortType          mSortType = RPSortType.DATE;
    /**
     * True only while search() runs. updateCloudList reads it to choose which empty message to
     * show.
     */
    private boolean             fromSearch=false;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        mEmptyView = view.findViewById(R.id.empty_layout);
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);
        mEmptyText.setText(R.string.empty_view_cloud);
        mRecyclerView = (XRecyclerView) view.findViewById(R.id.recycler_view);
        // The handler is a shared instance, and setting this fragment as its listener routes sync
        // callbacks here.
        mCloudManager = CloudMediaInfoSyncHandler.getInstance(getContext());
        mCloudManager.setOnSyncDateUpdateListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);

        mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setPullRefreshEnabled(true);
        // Load-more is off, so onLoadMore below is left empty on purpose.
        mRecyclerView.setLoadingMoreEnabled(false);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                mCloudManager.refresh();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // Starts with no list; rows arrive only through updateCloudList.
        mCloudAdapter = new CloudVideosAdapter(getContext(), null);
        mCloudAdapter.setOnItemClickListener(new CloudVideosAdapter.OnItemClickListener(){

            @Override
            public void onItemClick(View view, int position, CloudMediaInfo.MediaItem item) {
                // Uses REQUEST_BACKGROUND, and onActivityResult checks the result code of that
                // request for a delete.
                NativePlayerActivity.startCloudVideoPlayer(CloudVideoListFragment.this, item, REQUEST_BACKGROUND);
            }

            @Override
            public void onItemMoreClick(final int position, final CloudMediaInfo.MediaItem item) {
                // Offline, the menu is not shown at all.
                if(! NativePlayerActivity.checkConnection(getActivity())) {
                    return;
                }
                ItemMoreOptionsMenu menu = new ItemMoreOptionsMenu(CloudVideoListFragment.this, RPSourceType.CLOUD);
                menu.setOnProcessListener(new ItemMoreOptionsMenu.OnProcessListener() {
                    @Override
                    public void actionFinished(final int position, final RPActionType type) {
                        // The adapter and the mini bar are only touched on the main queue,
                        // whatever thread reports the finished action.
                        DispatchQueue.Main.async(new Runnable() {
                            @Override
                            public void run() {
                                if(type == RPActionType.CLOUD_DELETE){
                                    // Removing the row locally makes it disappear at once, and the
                                    // following refresh brings the list back in step with the
                                    // server.
                                    CloudMediaInfo.MediaItem item = mCloudAdapter.removeItem(position);
                                    mCloudAdapter.notifyDataSetChanged();
                                    mCloudManager.refresh();

                                    MediaPlayerService.SourceContent source =
                                            MediaPlayerService.SourceContent.getInstance();
                                    // If the deleted video is the cloud item now loaded in the
                                    // player, the mini bar is hidden.
                                    if(source.getCurrSourceType() == RPSourceType.CLOUD
                                            && item.getMediaId().equals(source.getCloudItem().getMediaId())){
                                        ((MainActivity)getActivity()).getMiniBar().hide();
                                    }
                                }
                            }
                        });
                    }
                });
                menu.setData(position, item);
                menu.show();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press starts selection only when it is not already active, and the
                // pressed position becomes the first selected item.
                if(mCloudAdapter != null && ! mCloudAdapter.isMultiSelection()){
                    mCloudAdapter.enableMultiSelection(position);
                    mCloudAdapter.notifyDataSetChanged();
                    final MainActivity mainActivity = (MainActivity) getActivity();

                    mainActivity.enterMultiSelectionMode(new MainActivity.ExitSelectionListener() {
                        @Override
                        public void onExit() {
                            mCloudAdapter.disableMultiSelection();
                            mCloudAdapter.notifyDataSetChanged();
                        }
                        @Override
                        public void action(int type) {
                            switch (type){
                                // delete
                                case Constants.MUL_SEL_DELETE:
                                    // On commit, selection mode is left and the selection cleared
                                    // on the main thread. error and fail leave the mode as it is.
                                    OptionMenuAction.deleteContents(null, getSelectedVideos(),
                                            mainActivity, new OptionMenuAction.TaskStatusListener(){
                                                @Override
                                                public void error() {}

                                                @Override
                                                public void fail() {}

                                                @Override
                                                public void commit(long param) {
                                                    DispatchQueue.Main.async(() -> {
                                                        mainActivity.leaveMultiSelectionMode();
                                                        onExit();
                                                    });
                                                }
                                            });
                                    break;
                                // download
                                case Constants.MUL_SEL_DOWNLOAD:
                                    new BatchDownload(mainActivity).start(getSelectedVideos());
                                    break;
                                // share
                                case Constants.MUL_SEL_SHARE:
                                    List<CloudMediaInfo.MediaItem> list = getSelectedVideos();
                                    // Only the first selected item is shared, and which item comes
                                    // first follows the map's iteration order.
                                    CloudMediaInfo.MediaItem mediaItem = list.get(0);
                                    OptionMenuAction.downloadShare(mediaItem, null, null, mainActivity, null);
                                    EventTracker.getInstance().reportShare(RPSourceType.CLOUD);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onSelectedCountUpdate(int count) {
                ((MainActivity)getActivity()).setSelectedText(count);
            }
        });
        mRecyclerView.setAdapter(mCloudAdapter);
        // Each completion path, in notifyData and in error, calls refreshComplete to end this
        // refresh state.
        mRecyclerView.refresh();

        // Both transfer sources send their events to updateItem, which redraws the matching row.
        TransferManager.getInstance().registerCloudDownloadStatusListener(this);

        TransferCentre.getInstance(getContext()).registerCloudDownloadListener(new TransferCentre.OnDownloadTaskListener() {
            @Override
            public void onAdd(String path, String taskId) {
                updateItem(path);
            }

            @Override
            public void onRemove(String path, String taskId) {
                updateItem(path);
            }
        });
    }

    @Override
    public void start(String syncJobName) {
        LogUtil.i(TAG, "start");
    }

    @Override
    public void jobDone(String title) {

    }

    @Override
    public void notifyData(String title, final Object obj) {
        // A null payload leaves the list unchanged and only stops the refresh indicator.
        if(obj != null){
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    // An active search wins: results are queried again from CloudLibrary with the
                    // current sort instead of showing the raw synced list.
                    if(StringUtil.isStringValid(mSearchText)){
                        search(mSearchText);
                    }else{
                        updateCloudList((List<CloudMediaInfo.MediaItem>) obj);
                    }
                    mRecyclerView.refreshComplete();
                }
            });

        }else{
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.refreshComplete();
                }
            });
            LogUtil.i(TAG, "notifyData is null");
        }
    }

    @Override
    public void error(String title, String message){
        LogUtil.i(TAG, "error: " + title + " == msg: " + message);
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
            }
        });
    }

    private void updateCloudList(final List<CloudMediaInfo.MediaItem> cloudList) {
        // Updates are posted asynchronously and can arrive after the view is gone, so they are
        // dropped then.
        if(getView() == null){
            // fragment view is destroyed
            return;
        }
        // For example, a search with no match shows search_result_not_found, while an empty sync
        // result shows empty_view_cloud.
        if (cloudList == null || cloudList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            if(fromSearch){//no Search result
                mEmptyText.setText(R.string.search_result_not_found);

            }else{//no video in cloud
                mEmptyText.setText(R.string.empty_view_cloud);
            }
            mRecyclerView.setVisibility(View.GONE);
        }
        else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mCloudAdapter.setList(cloudList);
            mCloudAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void Option2Selected(RPSortType sortType) {
        // The sort is stored first, so later searches and sync updates use it.
        mSortType = sortType;
        // With a search active, the results are sorted again locally. Otherwise the order goes to
        // the sync handler and a server refresh follows.
        if(StringUtil.isStringValid(mSearchText)){
            search(mSearchText);
        }else{
            mCloudManager.setOrderBy(sortType);
            mRecyclerView.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.d(TAG, "onDetach");
        // Registering null replaces the listeners set in onCreateView() and onViewCreated(), so
        // they stop calling back into this fragment.
        TransferManager.getInstance().registerCloudDownloadStatusListener(null);
        TransferCentre.getInstance(getContext()).registerCloudDownloadListener(null);
        CloudMediaInfoSyncHandler.getInstance(getContext()).setOnSyncDateUpdateListener(null);
    }

    /**
     * Scans the adapter list in order and compares each media id with the given string; the first
     * match wins. It returns -1 when the adapter or its list is null or nothing matches.
     */
    private int findPosition(String path) {
        if(mCloudAdapter != null){
            List<CloudMediaInfo.MediaItem> data = mCloudAdapter.getList();
            if(data == null){
                return -1;
            }
            int index = 0;
            for (CloudMediaInfo.MediaItem item : data) {
                if(item.getMediaId().equals(path)){
                    return index;
                }
                ++ index;
            }
        }
        return -1;
    }

    private void updateItem(String path) {
        final int pos = findPosition(path);
        LogUtil.d(TAG, "cloud download task path:" + path + " item pos=" + pos);
        if(mRecyclerView != null && -1 != pos){
            // The position is fixed before posting, and only the view update runs on the UI
            // thread.
            getActivity().runOnUiThread(() ->  mRecyclerView.notifyItemChanged(pos));
        }
    }

    @Override
    public void addTask(Object obj) {
        // The event payload is cast to String and matched against media ids by findPosition.
        updateItem((String) obj);
    }

    @Override
    public void removeTask(Object obj) {
        updateItem((String) obj);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "cloudvideolist onActivityResult");
        // RESULT_BACKGROUND_DELETE is 0x1004, so this holds only when both bits 0x1000 and 0x4 are
        // set in resultCode; other bits are ignored.
        if((resultCode & Constants.RESULT_BACKGROUND_DELETE) == Constants.RESULT_BACKGROUND_DELETE){
            updateAdapterAfterDelete();
        }

        //active minibar
        ((MainActivity)getActivity()).getMiniBar().setFragment(this);
    }

    public void updateAdapterAfterDelete() {
        // Treats the video currently held as SourceContent's cloud item as the one that was
        // deleted.
        CloudMediaInfo.MediaItem item = MediaPlayerService.SourceContent.getInstance().getCloudItem();
        final int pos = findPosition(item.getMediaId());
        LogUtil.d(TAG, "delete cloud video position=" + pos + " media=" + item.getFileName());
        if(mCloudAdapter != null && -1 != pos){
            getActivity().runOnUiThread(() -> {
                mCloudAdapter.removeItem(pos);
                mCloudAdapter.notifyDataSetChanged();
            });

            // The server refresh is started from the calling thread, outside the posted adapter
            // update.
            mCloudManager.refresh();
        }
    }

    private List<CloudMediaInfo.MediaItem> getSelectedVideos(){
        // Copies the selected values into a new list whose order follows the map's iteration.
        Map<String, CloudMediaInfo.MediaItem> map = mCloudAdapter.getSelectedVideos();
        List<CloudMediaInfo.MediaItem> list = new ArrayList<>(map.size());
        for(CloudMediaInfo.MediaItem item : map.values()){
            list.add(item);
        }
        return list;
    }

    @Override
    public void search(String query) {
        // While logged out nothing changes, and mSearchText keeps its previous value.
        if(! UserManager.getInstance().isLogin()){
            return;
        }
        mSearchText = query;
        fromSearch=true;
        // A blank query shows the full list from CloudLibrary, and fromSearch is cleared first so
        // an empty result shows the normal cloud-empty text.
        if(StringUtil.isStringValid(query)){
            updateCloudList(CloudLibrary.getInstance().searchByKeyword(new String[]{mSearchText}, mSortType));
        }else{
            List<CloudMediaInfo.MediaItem> videoItemList = CloudLibrary.getInstance().getVideoItemList();
            fromSearch=false;
            updateCloudList(videoItemList);
        }
        // Cleared so that later sync-driven updates show the normal empty message.
        fromSearch=false;
    }
}
