/*
 * Fetches the logged-in user's cloud media list one page at a time through a single shared
 * handler. The sync job is registered with SyncDataManager under the "RP_CLOUD_MEDIA_INFO" key,
 * and every other method reaches the job through that key. refresh resets the page offset to 0
 * before a fetch, while nextPage reuses the offset taken from the last response. Each response is
 * parsed with Gson and stripped of default videos. The list then goes to listeners, the job is
 * marked done, and CloudLibrary receives the same list.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.altarel.rpplayer.http.action.cloud.CloudMediaInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.zzz.RPSortType;

import java.util.Iterator;
import java.util.List;

/**
 * 获取网盘列表类
 */

public class CloudMediaInfoSyncHandler {

    /**
     * Created lazily by getInstance; the context from the first call is kept, and contexts passed
     * to later calls are ignored.
     */
    private static CloudMediaInfoSyncHandler mInstance;
    private Context mContext;

    private RPSortType orderBy = RPSortType.DATE;
    /**
     * Offset sent with the next request; refresh sets it to 0, and each response replaces it with
     * the value from getStart().
     */
    private int start;

    private CloudMediaInfoSyncHandler(Context context) {
        this.mContext = context;
    }

    public static CloudMediaInfoSyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CloudMediaInfoSyncHandler(context);
        }
        return mInstance;
    }

    /**
     * Registers the job under the same key that refresh, nextPage, clear and the listener binding
     * use.
     */
    public void init() {
        SyncDataManager.getInstance().add("RP_CLOUD_MEDIA_INFO", new CloudJob());
    }

    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener onMediaInfoUpdateListener) {
        SyncDataManager.getInstance().bindUpdateListener("RP_CLOUD_MEDIA_INFO", onMediaInfoUpdateListener);
    }

    public void refresh() {
        // The offset is reset before triggering, so the fetch starts from the first page.
        this.start = 0;
        SyncDataManager.getInstance().refresh("RP_CLOUD_MEDIA_INFO");
    }

    public void setOrderBy(RPSortType orderBy) {
        this.orderBy = orderBy;
    }

    public void nextPage() {
        // The offset is not reset, so the request uses the start value returned by the previous
        // response.
        SyncDataManager.getInstance().refresh("RP_CLOUD_MEDIA_INFO");
    }

    public void clear() {
        SyncDataManager.getInstance().emptyData("RP_CLOUD_MEDIA_INFO");
    }


    private class CloudJob extends SyncJob {
        @Override
        public void fetchData() {
            if (!UserManager.getInstance().isLogin()) {
                // Not logged in: returns without calling runNotifyData, runJobDone or runError.
                return;
            }

            RPCoreRequest baseFetchRequest = new CloudMediaInfoRequest(start, orderBy);
            baseFetchRequest.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int code) {
                    CloudMediaInfo cloudMediaInfo = new Gson().fromJson(response, CloudMediaInfo.class);
                    // Gson returns null for an empty body; that case notifies null data and
                    // returns without calling runJobDone.
                    if (cloudMediaInfo == null) {
                        runNotifyData(null);
                        return;
                    }

                    // Stored before filtering, so the next page request uses the server's offset
                    // and not the count of kept items.
                    start = cloudMediaInfo.getStart();
                    List<CloudMediaInfo.MediaItem> results = cloudMediaInfo.getResults();
                    if (results != null) {
                        if (results.size() > 0) {
                            // Iterator.remove drops items during the walk; for example, 10 results
                            // with 2 default videos leave 8.
                            for (Iterator<CloudMediaInfo.MediaItem> iterator = results.iterator(); iterator.hasNext(); ) {
                                CloudMediaInfo.MediaItem infoEntity = iterator.next();
                                if (infoEntity.isDefaultVideo()) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    runNotifyData(results);
                    runJobDone();

                    // The same filtered list, possibly null, reaches CloudLibrary after listeners
                    // have seen it.
                    CloudLibrary.getInstance().updateVideoList(results);
                }

                @Override
                public void error(String msg, int code) {
                    runError(msg);
                }
            });
        }
    }

}
