/*
 * Shows the videos of one PC device in a three-column grid and lets the user play, download, share
 * and sort them, browse them by folder, and search them. A sync handler is created with each view
 * and released with it, and this fragment is its listener. Its notifyData, jobDone and error
 * callbacks are posted to the main queue before they touch any view. The last synced list is kept
 * in mVideos. Folder views and searches are rebuilt from that list through FolderParser and
 * PCLibrary, with mShowFolder, mCurrentFolder, mSearchText and mSortType deciding which content is
 * shown. The device entity is saved as JSON and restored in onCreateView, before the handler is
 * built.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.google.gson.Gson;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchDownload;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.ui.adapter.PCVideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.zzz.FolderParser;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device must be set through the constructor, setData or saved state before onViewCreated
 * runs, because that method reads the entity's IP and id.
 */
public class PCVideoListFragment extends BaseOptionFragment
        implements SyncJob.OnUpdateListener {

    private static final String TAG = PCVideoListFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the device entity as JSON and onCreateView
     * reads it back.
     */
    public static final String SAVED_DEVICE_ENTITY = "device_entity";

    private View mEmptyView;

    private TextView mEmptyText;

    private XRecyclerView mRecyclerView;

    /**
     * Created in onCreateView with the current entity and DATE order, then released and set to
     * null in onDestroyView, so it exists only while the view does.
     */
    private PCDeviceMediaInfoSyncHandler mManager;
    private DevicePingEntity mEntity = null;

    private PCVideosAdapter mPCAdapter = null;

    /**
     * A valid keyword here makes notifyData rebuild the content through search. Switching between
     * folder and list mode asks the parent to leave the search.
     */
    private String mSearchText;

    /**
     * Sort used by search and folder listings. Opening a folder resets it to DATE, folder mode
     * takes the remembered root choice, and list mode takes the handler's order.
     */
    private RPSortType mSortType = RPSortType.DATE;
    /**
     * Built from the synced list, either when folder mode is entered or when notifyData runs
     * during a search or in folder mode. It stays null until then.
     */
    private FolderParser mFolderParser = null;
    /**
     * True in folder mode, whether at the folder root or inside a folder. mCurrentFolder holds the
     * opened folder's path and is null at the root and in list mode.
     */
    private boolean mShowFolder = false;
    private String mCurrentFolder = null;
    /**
     * Holds the sort chosen at the folder root under the single key "FolderRoot", so
     * switchToFolderMode can restore it.
     */
    private Map<String, RPSortType> mSortMap = new HashMap<>();

    /**
     * Last full list delivered by the sync, set to null when a sync returns nothing. List mode and
     * every new FolderParser read from it.
     */
    List<DeviceMediaInfo.MediaInfo> mVideos = null;
    /**
     * 构造函数
     */
    public PCVideoListFragment() {
    }

    /**
     * The no-argument constructor leaves the entity null, so the entity must then come from
     * setData or saved state.
     */
    public PCVideoListFragment(DevicePingEntity entity) {
        mEntity = entity;
    }

    @Override
    public void setData(Object data) {
        mEntity = (DevicePingEntity) data;
        // Before onCreateView runs there is no handler. It picks up mEntity when it is created
        // there.
        if(mManager != null) {
            mManager.setDevicePingEntity(mEntity);
        }
    }

    /**
     * 销毁视图
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler is released and dropped with the view. autoRefresh checks for null, so it
        // does nothing until a new view builds a new handler.
        mManager.release();
        mManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved entity replaces the one given to the constructor or setData, but only when the
        // stored string is valid.
        if (savedInstanceState != null) {
            String deviceEntity = savedInstanceState.getString(SAVED_DEVICE_ENTITY);
            if (StringUtil.isStringValid(deviceEntity)) {
                mEntity = GsonUtil.fromJson(deviceEntity, DevicePingEntity.class);
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        mEmptyView = rootView.findViewById(R.id.empty_layout);
        mEmptyText = (TextView) rootView.findViewById(R.id.empty_text);

        mRecyclerView = (XRecyclerView) rootView.findViewById(R.id.recycler_view);

        mManager = new PCDeviceMediaInfoSyncHandler(getContext(), mEntity);
        mManager.setOrderBy(RPSortType.DATE);
        // Registers this fragment so the handler's results arrive in notifyData, jobDone and
        // error.
        mManager.setOnSyncDateUpdateListener(this);
        return rootView;
    }

    /**
     * 保存实例状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            Gson gson = new Gson();
            // Serialised with Gson so onCreateView can rebuild the entity with GsonUtil after the
            // fragment is recreated.
            outState.putString(SAVED_DEVICE_ENTITY, gson.toJson(mEntity));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three columns with a spacing decoration of 5.
        final int spanCount = 3;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        int space = 5;
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(space));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // Pull-to-refresh calls mManager.refresh. Load-more is off, so onLoadMore stays empty.
        mRecyclerView.setPullRefreshEnabled(true);
        mRecyclerView.setLoadingMoreEnabled(false);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                mManager.refresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
        // The adapter starts with no list. showPCContent, the mode switches and the folder
        // handlers fill it later.
        mPCAdapter = new PCVideosAdapter(getActivity(), mEntity.getInstanceIp(), mEntity.getInstanceId(), null);
        mRecyclerView.setAdapter(mPCAdapter);
        mPCAdapter.setOnItemClickListener(new PCVideosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, DeviceMediaInfo.MediaInfo data) {
                // With no connection an error dialog is shown instead of the player. Otherwise the
                // player opens with REQUEST_BACKGROUND, and its result comes back through
                // onActivityResult.
                if (!Connectivity.isConnected(getActivity())) {
                    showErrorDialog(getResources().getString(R.string.no_networks_tip));
                    return;
                }
                // start a activity
                NativePlayerActivity.startPCVideoPlayer(PCVideoListFragment.this, mEntity, data, REQUEST_BACKGROUND);
            }

            @Override
            public void onItemMoreClick(int position, DeviceMediaInfo.MediaInfo data) {
                if (!NativePlayerActivity.checkConnection(getActivity())) {
                    return;
                }
                ItemMoreOptionsMenu dialog = new ItemMoreOptionsMenu(getActivity(), RPSourceType.PC);
                dialog.setData(position, mEntity, data, PCVideoListFragment.this);
                dialog.show();
            }

            @Override
            public void onItemNeedPremium() {
                // If the user is already premium, the item's premium flag is treated as stale and
                // a resync runs instead of opening the plan screen with request code 0.
                if (UserManager.getInstance().getUser().isPremium()) {
                    autoRefresh();
                    return;
                }
                AlipayPlanActivity.startActivity(PCVideoListFragment.this, 0);
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                // A long press starts multi-selection only once. It is ignored while selection is
                // already active.
                if (mPCAdapter == null || mPCAdapter.isMultiSelection()) {
                    return;
                }
                mPCAdapter.enableMultiSelection(position);
                mPCAdapter.notifyDataSetChanged();
                // Captured before selection starts, because the parent's folder option is turned
                // off during selection. onExit turns it back on only if the flat list at the root
                // was showing.
                final boolean isVideoListView = !mShowFolder && (mCurrentFolder == null);
                ((ComputerFragment) getParentFragment()).enabledOptionFolder(false);
                ((MainActivity) getActivity()).enterMultiSelectionMode(new MainActivity.ExitSelectionListener() {
                    @Override
                    public void onExit() {
                        mPCAdapter.disableMultiSelection();
                        mPCAdapter.notifyDataSetChanged();
                        ((ComputerFragment) getParentFragment()).enabledOptionFolder(isVideoListView);
                    }

                    // 2: download, 3: share
                    @Override
                    public void action(int id) {
                        // Download takes every selected video. Share takes only the first one in
                        // getSelectedVideos order.
                        if (id == Constants.MUL_SEL_DOWNLOAD) {
                            new BatchDownload(getActivity()).startForPC(mEntity, getSelectedVideos());
                        } else if (id == Constants.MUL_SEL_SHARE) {
                            OptionMenuAction.downloadShare(null, getSelectedVideos().get(0), mEntity, getActivity(), null);
                            EventTracker.getInstance().reportShare(RPSourceType.PC);
                        }
                    }
                });
            }

            @Override
            public void onSelectedCountUpdate(int count) {
                ((MainActivity) getActivity()).setSelectedText(count);
            }

            @Override
            public void onFolderClick(final String path) {
                // Needs a parser, which exists only once folder mode or a search has built one.
                // The sort is reset to DATE to match the content shown.
                if (mPCAdapter == null || mFolderParser == null) {
                    return;
                }
                mSortType = RPSortType.DATE;
                mPCAdapter.setData(mFolderParser.getFolderContent(path, RPSortType.DATE));
                mPCAdapter.notifyDataSetChanged();
                // Setting the current folder makes isFolderView false and scopes later searches
                // and sorts to this folder's content.
                mCurrentFolder = path;
                final ComputerFragment fragment = ((ComputerFragment) getParentFragment());
                fragment.enterFolderDetails(FolderParser.getFolderName(path), new MainActivity.ExitSelectionListener() {
                    @Override
                    public void onExit() {
                        // Leaving the folder details rebuilds the folder root from mVideos and
                        // clears mCurrentFolder.
                        switchToFolderMode();
                        fragment.leaveFolderDetails();
                    }

                    @Override
                    public void action(int id) {
                    }
                });
            }
        });
        // Requests the first load as soon as the grid and adapter are in place.
        mRecyclerView.refresh();
    }

    @Override
    public void autoRefresh() {
        if (mManager != null) {
            // The null check covers calls that arrive after onDestroyView has dropped the handler.
            mManager.autoSync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "resultCode: " + resultCode);
        // Only result code 1200 reloads the list. Any other result leaves the list as it is.
        if (resultCode == 1200) {
            mRecyclerView.refresh();
        }
    }

    public DevicePingEntity getDevicePingEntity() {
        return mEntity;
    }

    @Override
    public void notifyData(String jobId, final Object object) {
        // Posted to the main queue because it changes views and adapter data.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // The version check comes first, so a PC below the supported version shows the
                // incompatibility text whatever data arrived.
                if (!isSupportVersion()) {
                    showUnCompatibleView();
                    return;
                }

                if (object != null) {
                    final List<DeviceMediaInfo.MediaInfo> data = (List<DeviceMediaInfo.MediaInfo>) object;
                    mVideos = data;
                    // During a search or in folder mode, a new parser is built from the fresh data
                    // and search(mSearchText) re-derives the view, keeping the current folder and
                    // keyword across a resync.
                    if (StringUtil.isStringValid(mSearchText) || mShowFolder) {
                        mFolderParser = new FolderParser(data);
                        search(mSearchText);
                    } else {
                        showPCContent(data, R.string.empty_pc_list_text);
                    }
                } else {
                    // Clearing mVideos means a later switch to folder or list mode sees no list.
                    // The grid's visibility is not changed here.
                    mVideos = null;
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyText.setText(R.string.empty_pc_list_text);
                    LogUtil.w(TAG, "notifyData is null");
                }
            }
        });
    }

    @Override
    public void jobDone(String jobId) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // Stops the refresh indicator when the job finishes. error does the same before
                // showing its dialog.
                mRecyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void error(String jobId, final String message) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
                showErrorDialog(message);
            }
        });
    }

    /**
     * Returns early when there is no view. A null or empty list hides the grid and shows the given
     * empty text, which differs between a search and a plain load.
     */
    private void showPCContent(List<DeviceMediaInfo.MediaInfo> data, int emptyText) {
        if (mRecyclerView == null) {
            return;
        }
        if (data != null && data.size() != 0) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mPCAdapter.setData(data);
            mPCAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyText.setText(emptyText);
        }
    }

    @Override
    public void switchToFolderMode() {
        if (mPCAdapter == null) {
            return;
        }
        // The parser is rebuilt from mVideos each time, so it reflects the latest sync.
        mFolderParser = new FolderParser(mVideos);
        // If no root sort was chosen yet, NUMBER_OF_VIDEOS is used. Any stored sort other than
        // NAME, such as DATE, also lists the folders by count.
        if (mSortMap.containsKey("FolderRoot")) {
            mSortType = mSortMap.get("FolderRoot");
        } else {
            mSortType = RPSortType.NUMBER_OF_VIDEOS;
        }
        if (mSortType == RPSortType.NAME) {
            mPCAdapter.setFolderList(mFolderParser.getSortedFoldersByName());
        } else {
            mPCAdapter.setFolderList(mFolderParser.getSortedFoldersByCount());
        }
        mPCAdapter.notifyDataSetChanged();
        mShowFolder = true;
        mCurrentFolder = null;
        // The view is replaced here, so any active search is ended through the parent.
        if(StringUtil.isStringValid(mSearchText)) {
            ((ComputerFragment) getParentFragment()).exitSearch();
        }
    }

    @Override
    public void switchToVideoListMode() {
        if (mPCAdapter == null) {
            return;
        }
        // Shows the full synced list again and adopts the handler's order, because that list
        // arrives in the order the handler was given.
        mPCAdapter.setData(mVideos);
        mPCAdapter.notifyDataSetChanged();
        mShowFolder = false;
        mCurrentFolder = null;
        mSortType = mManager.getOrderBy();
        if(StringUtil.isStringValid(mSearchText)) {
            ((ComputerFragment) getParentFragment()).exitSearch();
        }
    }

    @Override
    public boolean isFolderView() {
        // True only at the folder root. Inside folder "/a" it is false, and in list mode it is
        // false.
        return mShowFolder && !StringUtil.isStringValid(mCurrentFolder);
    }

    /**
     * 暂停
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * 恢复
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * 分离
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the banner ad that the base fragment may have loaded.
        unloadBannerAd();
    }

    @Override
    public String getFragmentName() {
        return mEntity.getInstanceName();
    }

    @Override
    public String getIdentifier() {
        // For example, instance id "7" gives "PC-7".
        return "PC-" + mEntity.getInstanceId();
    }

    @Override
    public void start(String id){}

    @Override
    public void Option2Selected(RPSortType orderBy) {
        // Nothing is sorted until the adapter has a list.
        if (mPCAdapter == null || mPCAdapter.getList() == null) {
            return;
        }
        mSortType = orderBy;
        // During a search the new sort is applied by rerunning the search. The handler's order
        // stays unchanged.
        if(StringUtil.isStringValid(mSearchText)) {
            search(mSearchText);
            return;
        }
        // Outside the folder root, which means the flat list or an opened folder, the sort goes to
        // the handler and a refresh reloads. NUMBER_OF_VIDEOS matches no case here, so only
        // mSortType changes.
        if (!isFolderView()) {
            switch (mSortType) {
                case DATE:
                    mManager.setOrderBy(RPSortType.DATE);
                    mRecyclerView.refresh();
                    break;
                case NAME:
                    mManager.setOrderBy(RPSortType.NAME);
                    mRecyclerView.refresh();
                    break;
                case LAST_PLAYED:
                    mManager.setOrderBy(RPSortType.LAST_PLAYED);
                    mRecyclerView.refresh();
                    break;
            }
        } else {
            // At the folder root the choice is remembered for switchToFolderMode and the folders
            // are re-sorted locally. DATE and LAST_PLAYED are only remembered.
            mSortMap.put("FolderRoot", mSortType);
            switch (mSortType) {
                case NAME:
                    mPCAdapter.setFolderList(mFolderParser.getSortedFoldersByName());
                    mPCAdapter.notifyDataSetChanged();
                    break;
                case NUMBER_OF_VIDEOS:
                    mPCAdapter.setFolderList(mFolderParser.getSortedFoldersByCount());
                    mPCAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void updateItem(final String deviceId, final String videoId) {
        if(mEntity == null) {
            return;
        }
        if (mPCAdapter == null) {
            return;
        }
        List<DeviceMediaInfo.MediaInfo> videos = mPCAdapter.getList();
        if (videos == null || videos.isEmpty()) {
            return;
        }

        // Ignores an invalid device id and updates meant for another device.
        if (!StringUtil.isStringValid(deviceId)
                || !deviceId.equals(mEntity.getInstanceId())) {
            return;
        }

        // Scans the adapter's current list for the first video with this id and redraws that
        // position on the UI thread. Only the first match is updated.
        int index = 0;
        for (final DeviceMediaInfo.MediaInfo video : videos) {
            if (video.getId().equals(videoId)) {
                if (mRecyclerView != null) {
                    final int finalIndex = index;
                    getActivity().runOnUiThread(() -> {
                        mRecyclerView.notifyItemChanged(finalIndex);
                    });
                }
                return;
            }
            index++;
        }
    }

    private void showErrorDialog(String message) {
        // Returns when the fragment has no activity, since posted callbacks can run after it is
        // detached.
        if(getActivity() == null) {
            return;
        }
        RPCheckMarkDialog dialog = new RPCheckMarkDialog(getActivity(), RPCheckMarkDialog.WARNING);
        dialog.setMessage(message);
        // The close button and the OK button share this listener, so either one dismisses the
        // dialog and moves the parent to its next item.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (getParentFragment() != null) {
                    ((ComputerFragment) getParentFragment()).switchToNext();
                }
            }
        };
        dialog.setOnCloseButtonListener(listener);
        dialog.setPositiveButton(getString(R.string.ok), listener);
        dialog.show();
    }

    private boolean isSupportVersion() {
        // The version must parse as a float of at least 2.1. For example, "2.0" gives false and
        // "2.1" gives true. A string that fails to parse is logged and gives false.
        String version = mEntity.getVersion();
        boolean result = false;
        try {
            float v = Float.valueOf(version);
            if (v >= 2.1f) {
                result = true;
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, e.getMessage());
            LogUtil.e(TAG, "Cannot get PC version");
        }
        return result;
    }

    private void showUnCompatibleView() {
        mEmptyView.setVisibility(View.VISIBLE);
        // The message uses the instance name twice and is followed by a space and a clickable link
        // text.
        String message = getString(R.string.pc_uncompatible_message, mEntity.getInstanceName(), mEntity.getInstanceName());
        mEmptyText.setText(message);
        mEmptyText.append(" ");

        SpannableStringBuilder realComBuilder = new SpannableStringBuilder();
        realComBuilder.append(getString(R.string.real_com));

        // Tapping the link opens WebBrowserActivity with a title extra and a fixed URI.
        ClickableSpan realComSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.i(TAG, "realComSpan clicked");
                Intent intent = new Intent(getContext(), WebBrowserActivity.class);
                intent.putExtra("title", "VideoPlayer");
                intent.setData(Uri.parse("https://www.vendor.example"));
                startActivity(intent);
            }
        };
        try {
            // The span covers the first nine characters. If the text is shorter, the exception is
            // swallowed and the text stays plain.
            realComBuilder.setSpan(realComSpan, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
        }
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        mEmptyText.setMovementMethod(LinkMovementMethod.getInstance());
        mEmptyText.append(realComBuilder);
    }

    @Override
    public void loadSearchKeyword(String text) {
        // Only stores the keyword. Filtering happens on the next notifyData or search call.
        mSearchText = text;
    }

    @Override
    public void search(String keyword) {
        // When the user is not logged in, nothing happens and mSearchText keeps its old value.
        if (!UserManager.getInstance().isLogin()) {
            return;
        }
        mSearchText = keyword;
        String[] keywords = {keyword};
        if (mShowFolder && mFolderParser != null) {
            List<DeviceMediaInfo.MediaInfo> result = null;
            List<FolderParser.FolderInfo> folders = null;
            // Keyword inside a folder searches that folder's videos, and keyword at the root
            // searches folder names. With no keyword, an opened folder lists its content and the
            // root lists folders by count, or by name for any other sort.
            if (StringUtil.isStringValid(keyword)) {
                if(StringUtil.isStringValid(mCurrentFolder)) {
                    result = PCLibrary.getInstance().searchListByKeyword(keywords, mSortType,
                            mFolderParser.getFolderContent(mCurrentFolder, mSortType));
                } else {
                    folders = mFolderParser.searchFolderByName(keywords);
                }
            } else {
                if(StringUtil.isStringValid(mCurrentFolder)) {
                    result = mFolderParser.getFolderContent(mCurrentFolder, mSortType);
                }
                else {
                    if (mSortType == RPSortType.NUMBER_OF_VIDEOS) {
                        folders = mFolderParser.getSortedFoldersByCount();
                    } else {
                        folders = mFolderParser.getSortedFoldersByName();
                    }
                }
            }
            // Folder results go to the folder list. Otherwise showPCContent shows the result, so
            // an empty folder shows the not-found text.
            if(folders != null) {
                mPCAdapter.setFolderList(folders);
                mPCAdapter.notifyDataSetChanged();
            } else {
                showPCContent(result, R.string.search_result_not_found);
            }
        } else {
            // In list mode, results come from PCLibrary by instance id rather than from mVideos.
            final String instanceId = mEntity.getInstanceId();
            List<DeviceMediaInfo.MediaInfo> list;

            if (StringUtil.isStringValid(mSearchText)) {
                list = PCLibrary.getInstance().searchByKeyword(instanceId, keywords, mSortType);
                showPCContent(list, R.string.search_result_not_found);
            } else {
                list = PCLibrary.getInstance().getMediaList(instanceId);
                showPCContent(list, R.string.empty_pc_list_text);
            }
        }
    }

    /**
     * Maps the current sort to its menu label. DATE and any unlisted type fall back to the date
     * label.
     */
    int getSortTypeString() {
        switch(mSortType) {
            case NAME:
                return R.string.menu_sort_name;
            case NUMBER_OF_VIDEOS:
                return R.string.menu_sort_number_of_videos;
            case LAST_PLAYED:
                return R.string.menu_sort_last_played;
            default:
                return R.string.menu_sort_date;
        }
    }

    private List<DeviceMediaInfo.MediaInfo> getSelectedVideos() {
        // Copies the adapter's selection map into a list, in the map's iteration order.
        Map<String, DeviceMediaInfo.MediaInfo> map = mPCAdapter.getSelectedVideos();
        List<DeviceMediaInfo.MediaInfo> videos = new ArrayList<>();
        for (DeviceMediaInfo.MediaInfo info : map.values()) {
            videos.add(info);
        }
        return videos;
    }
}
