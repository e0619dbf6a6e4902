/*
 * Syncs the video list of one PC, with one handler per device, each registering its own job under
 * a key built from the PC's instance id. While forceRefresh is set (initially, and after
 * setOrderBy), every fetch reloads the full list with MediaInfoRequest. After autoSync clears the
 * flag, the job first asks the PC for its modification date and reloads only when that date
 * differs from mModDate. Loaded lists go to PCLibrary and then to listeners. Failures clear
 * mModDate so the next check reloads, and release removes the job.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.device.MediaInfoRequest;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.PCModDateEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.zzz.RPSortType;

import java.util.List;

/**
 * 获取电脑视频列表类
 */

public class PCDeviceMediaInfoSyncHandler {

    /**
     * Sync key: "RP_PC_DEVICE_MEDIA_INFO-" plus the instance id, so jobs for different PCs do not
     * share a key.
     */
    private String mIdentifier;
    private DevicePingEntity mEntity;
    private Context mContext;
    private RPSortType mSort = RPSortType.DATE;
    /**
     * Last modification date reported by the PC; clear and every error set it to 0, so the next
     * status check reloads unless the PC also reports 0.
     */
    private long mModDate;
    /**
     * When true, fetchData skips the status check; it starts true, setOrderBy sets it true, and
     * only autoSync sets it false.
     */
    private boolean forceRefresh = true;

    public PCDeviceMediaInfoSyncHandler(Context context, DevicePingEntity entity) {
        this.mContext = context;
        // The identifier must exist before init registers the job under it.
        setDevicePingEntity(entity);
        init();
    }

    public void setOrderBy(RPSortType orderBy) {
        forceRefresh = true;
        this.mSort = orderBy;
    }

    public RPSortType getOrderBy() {
        return mSort;
    }

    public void setDevicePingEntity(DevicePingEntity entity) {
        // The job reads mEntity at each fetch, so requests go to the most recently set entity.
        mEntity = entity;
        mIdentifier = "RP_PC_DEVICE_MEDIA_INFO-" + mEntity.getInstanceId();
    }

    private void init() {
        SyncDataManager.getInstance().add(mIdentifier, new PCMediaInfoJob());
    }

    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener onUpdateListener) {
        SyncDataManager.getInstance().bindUpdateListener(mIdentifier, onUpdateListener);
    }

    public void refresh() {
        SyncDataManager.getInstance().refresh(mIdentifier);
    }

    public void autoSync() {
        // Clearing the flag makes this and later fetches take the mod-date check path until
        // setOrderBy sets it again.
        forceRefresh = false;
        refresh();
    }

    public void clear() {
        SyncDataManager.getInstance().emptyData(mIdentifier);
        // Example: mModDate was 1700; after clear it is 0, so a PC still reporting 1700 is
        // reloaded at the next check.
        mModDate = 0;
    }

    public void release() {
        SyncDataManager.getInstance().removeJob(mIdentifier);
    }

    private class PCMediaInfoJob extends SyncJob {

        public PCMediaInfoJob() {}

        @Override
        public void fetchData() {
            if (!UserManager.getInstance().isLogin()) {
                return;
            }

            if (forceRefresh) {
                fetchPCMediaInfo();
                return;
            }

            PCMediaInfoStatusRequest baseFetchRequest = new PCMediaInfoStatusRequest(mEntity);
            baseFetchRequest.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int code) {
                    PCModDateEntity entity = new Gson().fromJson(response, PCModDateEntity.class);
                    // forceRefresh is read again here because setOrderBy can set it while the
                    // status request is in flight.
                    if (mModDate != entity.getModDate() || forceRefresh) {
                        fetchPCMediaInfo();
                        // The date is recorded as soon as the list request starts, before that
                        // request succeeds.
                        mModDate = entity.getModDate();
                    } else {
                        // Date unchanged: no data is notified; only job completion is signalled.
                        runJobDone();
                    }
                }

                @Override
                public void error(String msg, int code) {
                    mModDate = 0;
                    // HTTP_UNAUTHORIZED_ERROR is reported with the unauthorized message. Any other code is
                    // reported as a connection failure that names the PC.
                    if (code == RPCoreRequest.HTTP_UNAUTHORIZED_ERROR) {
                        runError(PCDeviceMediaInfoSyncHandler.this.mContext.getString(R.string.pc_resolve_unauthorized));
                    } else {
                        runError(PCDeviceMediaInfoSyncHandler.this.mContext.getString(R.string.failed_to_connect) + " " + mEntity.getInstanceName());
                    }
                }
            });
        }

        private void fetchPCMediaInfo() {
            // Sends the current mSort, so a changed order takes effect on the next list fetch.
            MediaInfoRequest baseFetchRequest = new MediaInfoRequest(mEntity, mSort);
            baseFetchRequest.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int code) {
                    DeviceMediaInfo deviceMediaInfo = new Gson().fromJson(response, DeviceMediaInfo.class);
                    List<DeviceMediaInfo.MediaInfo> results = deviceMediaInfo.getResults();
                    // PCLibrary is updated before listeners are notified with the same list.
                    PCLibrary.getInstance().updateVideoList(mEntity.getInstanceId(), results);
                    runNotifyData(results);
                    runJobDone();
                }

                @Override
                public void error(String msg, int code) {
                    // The new mod date was already recorded: forget it, so the next status check
                    // reloads the list.
                    mModDate = 0;
                    runError(PCDeviceMediaInfoSyncHandler.this.mContext.getString(R.string.failed_to_connect) + " " + mEntity.getInstanceName());
                }
            });
        }

    }

}
