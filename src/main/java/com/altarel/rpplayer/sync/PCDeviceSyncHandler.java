/*
 * Builds the user's list of PC devices and selects one working IP address for each. PCDeviceJob
 * fetches the account's devices and handles each PC device that has library access or no
 * properties. It pings every network interface of that device in parallel and keeps the first
 * reply. It then checks that the user is logged in on that PC before storing the device in the
 * database and the in-memory lists. Listeners are kept in mListenerList and reached through the
 * single updateListener bound to "RP_PC_DEVICE", so init must run before events arrive. pingDevice
 * blocks the calling thread for up to 6000 ms per device; when no interface answers, it can ask
 * the cloud to start a relay.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.altarel.rpplayer.http.action.cloud.DevicesRequest;
import com.altarel.rpplayer.http.action.cloud.StartRelayRequest;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.action.device.PingRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.util.CloudUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取电脑列表类，并同时筛选出一个可用ip
 */

public class PCDeviceSyncHandler {

    private static final String TAG = "PCDeviceSyncHandler";

    /**
     * Created lazily by getInstance; the context from the first call is kept and passed to the
     * job.
     */
    private static PCDeviceSyncHandler mInstance;
    private Context mContext;

    /**
     * PCs that answered a ping and have the user logged in; entries are replaced by instance id
     * across runs and removed only by clear.
     */
    private List<DevicePingEntity> mPCList;
    /**
     * Replaced as a whole at the end of each job run by the PCs confirmed in that run.
     */
    private List<DevicePingEntity> mActivePCList;

    /**
     * External receivers of job events; only updateListener is bound to the sync manager, and it
     * forwards to each entry here.
     */
    private List<SyncJob.OnUpdateListener> mListenerList;
    /**
     * Every PC device from the account list, merged by id across runs.
     */
    private List<DeviceEntity> mDeviceList;

    private PCDeviceSyncHandler(Context context) {
        this.mContext = context;
        mPCList = new ArrayList<>();
        mActivePCList = new ArrayList<>();
        mListenerList = new ArrayList<>();
        mDeviceList = new ArrayList<>();
    }

    public static PCDeviceSyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PCDeviceSyncHandler(context);
        }
        return mInstance;
    }

    public void init() {
        SyncDataManager.getInstance().add("RP_PC_DEVICE", new PCDeviceJob(mContext));
        // Binding the forwarder instead of a caller's listener lets any number of callers share
        // one job's events through mListenerList.
        SyncDataManager.getInstance().bindUpdateListener("RP_PC_DEVICE", updateListener);
    }

    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener onUpdateListener) {
        mListenerList.add(onUpdateListener);
    }

    public void refresh() {
        SyncDataManager.getInstance().refresh("RP_PC_DEVICE");
    }

    public void clear() {
        mPCList.clear();
        mActivePCList.clear();
        mDeviceList.clear();

        // Also removes the job registered by init; init registers it again.
        SyncDataManager.getInstance().removeJob("RP_PC_DEVICE");
    }

    public void removeListener(SyncJob.OnUpdateListener onUpdateListener) {
        mListenerList.remove(onUpdateListener);
    }

    public List<DevicePingEntity> getPCList() {
        return mPCList;
    }

    public List<DevicePingEntity> getActivePCList() {
        return mActivePCList;
    }

    public List<DeviceEntity> getDeviceList() {
        return mDeviceList;
    }

    /**
     * Upsert by instance id: an existing entry is replaced at its position; otherwise the entity
     * is appended.
     */
    private void addToPCList(DevicePingEntity pingEntity) {
        boolean isExist = false;
        for (int i = 0; i < mPCList.size(); i++) {
            DevicePingEntity entity = mPCList.get(i);
            if (entity.getInstanceId().equals(pingEntity.getInstanceId())) {
                isExist = true;
                mPCList.set(i, pingEntity);
                break;
            }
        }
        if (!isExist) {
            mPCList.add(pingEntity);
        }
    }

    private void addToActivePCList(DevicePingEntity pingEntity) {
        boolean isExist = false;
        for (int i = 0; i < mActivePCList.size(); i++) {
            DevicePingEntity entity = mActivePCList.get(i);
            if (entity.getInstanceId().equals(pingEntity.getInstanceId())) {
                isExist = true;
                mActivePCList.set(i, pingEntity);
                break;
            }
        }
        if (!isExist) {
            mActivePCList.add(pingEntity);
        }
    }

    private void removeFromActivePCList(DevicePingEntity pingEntity) {
        for (int i = 0; i < mActivePCList.size(); i++) {
            DevicePingEntity entity = mActivePCList.get(i);
            if (entity.getInstanceId().equals(pingEntity.getInstanceId())) {
                mActivePCList.remove(entity);
            }
        }
    }

    /**
     * Same upsert, keyed by getId; null slots are skipped during the comparison.
     */
    private void addToDeviceList(DeviceEntity deviceEntity) {
        boolean isExist = false;
        for (int i = 0; i < mDeviceList.size(); i++) {
            DeviceEntity entity = mDeviceList.get(i);
            if (entity != null && entity.getId().equals(deviceEntity.getId())) {
                isExist = true;
                mDeviceList.set(i, deviceEntity);
                break;
            }
        }
        if (!isExist) {
            mDeviceList.add(deviceEntity);
        }
    }

    /**
     * Returns the first interface's successful ping result, or null when the interface list is
     * empty, every ping fails or the wait times out.
     */
    private DevicePingEntity pingDevice(DeviceEntity deviceEntity) {
        List<String> interfaces = deviceEntity.getInterfaces();
        if (interfaces == null || interfaces.size() <= 0) {
            return null;
        }

        final String deviceId = deviceEntity.getId(); // used to create ping request
        final DeviceEntity.Properties properties = deviceEntity.getProperties();

        // A one-element array lets the anonymous Runnables write the result, because captured
        // locals must be effectively final.
        final DevicePingEntity[] currentEntity = {null}; // used to store one available entity

        // wait/notify event in case all interfaces are not available
        final Object pingEvent = new Object();

        // ping all interfaces at first
        for (final String ip : interfaces) {
            // Only addresses longer than 8 characters are pinged, and only while a user object
            // exists; if none qualifies, nothing notifies and the wait runs the full 6000 ms.
            if (ip.length() > 8 && UserManager.getInstance().getUser() != null) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DevicePingEntity entity = pingDeviceByIP(deviceId, ip);
                        if (entity == null) {
                            LogUtil.i(TAG, "ping " + ip + " is null");
                        } else {
                            synchronized (pingEvent) {
                                // The first successful ping wins; later replies still notify but
                                // do not replace it.
                                if (currentEntity[0] == null) {
                                    currentEntity[0] = entity;
                                }
                                // Failed pings never notify, so when every ping fails only the
                                // timeout ends the wait.
                                pingEvent.notify();
                            }
                        }
                    }
                });
            }
        }

        try {
            // The null check and wait share the lock with the notifying threads, so a reply that
            // arrives before the wait is not lost.
            synchronized (pingEvent) {
                LogUtil.i(TAG, "synchronized: " + deviceId);
                // Returns at the first notify or after 6000 ms; no wait when a ping has already
                // answered.
                if (currentEntity[0] == null) {
                    pingEvent.wait(6000L);
                }
            }
            if (currentEntity[0] != null) {
                // Records the chosen address on the account device entity.
                deviceEntity.setInterfaceused(currentEntity[0].getInstanceIp());
                Log.d(TAG, "actual using ip:" + currentEntity[0].getInstanceIp());
                return currentEntity[0];
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached after a timeout or interruption; the relay request is sent only when both
        // out-of-home and relay access are set, its reply is only logged, and the method still
        // returns null.
        if (properties != null &&
                properties.isOutHomeAccess() && properties.isRelayAccess()) {
            LogUtil.d(TAG, "start-relay-request");
            StartRelayRequest startRelayRequest = new StartRelayRequest(deviceId);
            startRelayRequest.fetchDataByPost(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int code) {
                    LogUtil.d(TAG, "start-relay:" + response + " code=" + code);
                }

                @Override
                public void error(String msg, int code) {
                    LogUtil.d(TAG, "start-relay error:" + msg + " code=" + code);
                }
            });
        }

        return null;
    }

    /**
     * 通过指定 ip ping 设备，失败时返回 null
     */
    private DevicePingEntity pingDeviceByIP(String id, String ip) {
        try {
            PingRequest pingRequest = new PingRequest(id, ip);
            String pingResult = pingRequest.fetchDataResponse();
            // Empty or non-JSON replies fall through to null; a parsed entity is tagged with the
            // IP it was reached on.
            if (StringUtil.isStringValid(pingResult) && GsonUtil.isJsonFormat(pingResult)) {
                DevicePingEntity pingEntity = GsonUtil.fromJson(pingResult, DevicePingEntity.class);
                pingEntity.setInstanceIp(ip);
                return pingEntity;
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "Ping device exception:" + e.getMessage());
        } catch (JsonSyntaxException e) {
            LogUtil.w(TAG, "Ping device exception:" + e.getMessage());
        }
        return null;
    }

    private boolean isUserLoginOnDevice(DevicePingEntity pingEntity) {
        try {
            // Asks the PC for its media status using the ping entity's address; an I/O failure
            // counts as not logged in.
            String response = new PCMediaInfoStatusRequest(pingEntity).fetchDataResponse();
            return CloudUtil.isUserLoginSuccessByJson(response);
        } catch (IOException e) {
            LogUtil.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 获取到最终的PC列表，将获取到的信息存储到数据库中，另一方面由于无法即时查到是否在线，做异步查询
     */
    private class PCDeviceJob extends SyncJob {
        private Context mContext;
        public PCDeviceJob(Context context) {
            mContext = context;
        }

        @Override
        public void fetchData() {
            if (!UserManager.getInstance().isLogin()) {
                return;
            }

            RPCoreRequest baseFetchRequest = new DevicesRequest();
            baseFetchRequest.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int code) {
                    List<DeviceEntity> list = GsonUtil.fromJson(response, new TypeToken<List<DeviceEntity>>() {
                    }.getType());
                    // The parsed list is stored on the user before the null check, so it is stored
                    // even when null.
                    UserManager.getInstance().getUser().setDevices(list);

                    if (list == null) {
                        return;
                    }

                    String instanceId; // pc instance id stored in the database

                    // This run's confirmed PCs are collected here and swapped into mActivePCList
                    // only after the loop.
                    List<DevicePingEntity> activePCList = new ArrayList<>();

                    for (DeviceEntity deviceEntity : list) {
                        if (deviceEntity.isPCDevice()) {
                            addToDeviceList(deviceEntity);
                            DeviceEntity.Properties properties = deviceEntity.getProperties();
                            // Set only for a fully confirmed PC; every other PC device is reported
                            // to listeners as its raw DeviceEntity.
                            boolean isPingComplete = false;
                            // properties missing or library_access enabled
                            if (properties == null || deviceEntity.getProperties().isLibraryAccess()) {
                                // ping device to check if it is currently online
                                DevicePingEntity pingEntity = pingDevice(deviceEntity);
                                if (pingEntity != null) {
                                    DevicePingEntity.Library library = null;
                                    try {
                                        List<DevicePingEntity.Library> pcLibraries = pingEntity.getLibraries();
                                        if (pcLibraries != null && !pcLibraries.isEmpty()) {
                                            // Only the first library is used.
                                            library = pcLibraries.get(0);
                                            // assumption: currently each PC owns 1 library
                                        }
                                    } catch (IndexOutOfBoundsException e) {

                                    }
                                    instanceId = pingEntity.getInstanceId();

                                    // A PC with no library is neither stored nor deleted; it is
                                    // reported as a raw DeviceEntity below.
                                    if (library != null) { //用户需要登录RP电脑端才能真正连接上PC
                                        if (isUserLoginOnDevice(pingEntity)) {
                                            isPingComplete = true;
                                            String baseUrl = library.getBaseUrl();
                                            // insert or update database using content provider
                                            PCDeviceProvider.getInstance(mContext).migration(instanceId,
                                                    pingEntity.getInstanceName(),
                                                    pingEntity.getVersion(),
                                                    baseUrl, pingEntity.getInstanceIp(), null);

                                            addToPCList(pingEntity);
                                            // collect active devices
                                            activePCList.add(pingEntity);

                                            // Listeners receive a DevicePingEntity for confirmed
                                            // PCs and a DeviceEntity otherwise, so receivers must
                                            // check the type of data.
                                            runNotifyData(pingEntity);
                                        } else {
                                            // user is not logged in on this PC, drop it from the database
                                            PCDeviceProvider.getInstance(mContext).deleteByInstanceId(instanceId);
                                        }
                                    }
                                }

                            }
                            if (!isPingComplete) {
                                /**
                                 * Places of being invoked:
                                 * 1. properties is not-null but property-- library_access is disabled
                                 * 2. PC ping return null
                                 * 3. PC has no library
                                 * 4. user is not login on this machine
                                 */
                                runNotifyData(deviceEntity);
                            }
                        }
                    }

                    // Locks the previous list object, then replaces the field with the new list.
                    synchronized (mActivePCList) {
                        // assign new active pc list to field-- mActivePCList
                        mActivePCList = activePCList;
                    }

                    runJobDone();

                }

                @Override
                public void error(String msg, int code) {
                    runError(msg);
                }
            });
        }
    }

    /**
     * Forwards each event to every registered listener, in registration order.
     */
    private SyncJob.OnUpdateListener updateListener = new SyncJob.OnUpdateListener() {
        @Override
        public void start(String identifier) {
            for (SyncJob.OnUpdateListener onUpdateListener : mListenerList) {
                onUpdateListener.start(identifier);
            }
        }

        @Override
        public void notifyData(String identifier, Object data) {
            for (SyncJob.OnUpdateListener onUpdateListener : mListenerList) {
                onUpdateListener.notifyData(identifier, data);
            }
        }

        @Override
        public void jobDone(String identifier) {
            for (SyncJob.OnUpdateListener onUpdateListener : mListenerList) {
                onUpdateListener.jobDone(identifier);
            }
        }

        @Override
        public void error(String identifier, String msg) {
            for (SyncJob.OnUpdateListener onUpdateListener : mListenerList) {
                onUpdateListener.error(identifier, msg);
            }
        }
    };

    /**
     * Cached pool: each concurrent ping uses an idle thread or a new one; as an instance
     * initializer it is set before the constructor body runs.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();

}
