/*
 * Keeps one background monitor thread for each PC device that the sync handler reports, and tells
 * a single listener about connects, disconnects, address changes and logout. init must run first:
 * it registers this object as the sync handler's update listener and hooks login and logout. On
 * login, a timer periodically asks the sync handler to refresh. Each "RP_PC_DEVICE" notification
 * goes through runStatusMonitor, which starts a monitor keyed by instance id, or points an
 * existing monitor at the new address. Logout cancels the timer, stops and drops every monitor,
 * then notifies the listener. Listener calls arrive on monitor threads and the AsyncTask thread,
 * never on the caller's thread.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;
import android.os.AsyncTask;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.transfer.Tag2DownloadManager;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.CloudUtil;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceStatusTracker implements SyncJob.OnUpdateListener {
    private static final String TAG = DeviceStatusTracker.class.getSimpleName();
    private static DeviceStatusTracker INSTANCE = null;

    /**
     * Lazily creates the single instance; the method is synchronized so that concurrent first
     * calls build only one.
     */
    public synchronized static DeviceStatusTracker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceStatusTracker();
        }

        return INSTANCE;
    }

    /**
     * Registers the logout handler under TAG. Without this call no device updates reach notifyData
     * and the probe timer never starts on login.
     */
    public void init() {
        mDeviceManager.setOnSyncDateUpdateListener(this);
        UserManager.getInstance().setLoginNotification(TAG, new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
                LogUtil.d(TAG, "user loginSuccess");
                startProbeDevice();
            }

            @Override
            public void logout() {
                stopProbeDevice();
                LogUtil.d(TAG, "logout happened, release all saved devices");
                // release calls stopProbeDevice again, which does nothing the second time because
                // mProbeTimer is already null.
                release();
                if (mListener != null) {
                    mListener.logout();
                }
            }
        });
    }

    public interface Listener {
        void connected(DevicePingEntity device);

        void disconnected(DevicePingEntity device);

        void addrChanged(DevicePingEntity device);

        void logout();
    }

    private final Context mContext;
    private final PCDeviceSyncHandler mDeviceManager;
    private Timer mProbeTimer = null;
    /**
     * Maps a device instance id to its running monitor. Every read or write locks on the map
     * itself.
     */
    private HashMap<String, StatusMonitor> mMonitorHashMap;
    private Listener mListener;

    private DeviceStatusTracker() {
        mMonitorHashMap = new HashMap<String, StatusMonitor>();
        mListener = null;
        mContext = MyApplication.getInstance().getApplicationContext();
        mDeviceManager = PCDeviceSyncHandler.getInstance(mContext);
    }

    /**
     * Nulling the field after cancel lets startProbeDevice and later stops see that no timer is
     * active.
     */
    private synchronized void stopProbeDevice() {
        if (mProbeTimer != null) {
            mProbeTimer.cancel();
            LogUtil.d(TAG, "stopProbeDevice " + mProbeTimer.toString());
            mProbeTimer = null;
        }
    }

    /**
     * Replaces any running timer, so repeated logins never stack timers. For example, the first
     * refresh comes 300000 ms (5 min) after the call and then repeats every 1800000 ms (30 min).
     */
    public void startProbeDevice() {
        if (mProbeTimer != null) {
            stopProbeDevice();
        }

        mProbeTimer = new Timer();

        final int probePCDeviceRetryInterval = 1000 * 60 * 30;
        final int probePCDeviceRetryWaitMillis = 1000 * 60 * 5;
        TimerTask probeDevice = new TimerTask() {
            // Used only for the log line; it does not affect scheduling.
            int count = 0;
            @Override
            public void run() {
                LogUtil.d(TAG, "pc ProbeDevice timer count=" + count);
                count++;
                mDeviceManager.refresh();
            }
        };

        mProbeTimer.schedule(probeDevice, probePCDeviceRetryWaitMillis, probePCDeviceRetryInterval);
        LogUtil.d(TAG, "startProbeDevice " + mProbeTimer.toString());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Each monitor is stopped before the map is cleared, so no thread keeps pinging without an
     * entry. A later notification for the same id then starts a fresh monitor.
     */
    public void release() {
        stopProbeDevice();
        synchronized (mMonitorHashMap) {
            if (!mMonitorHashMap.isEmpty()) {
                Iterator<Map.Entry<String, StatusMonitor>> iterator = mMonitorHashMap.entrySet().iterator();
                while(iterator.hasNext()) {
                    StatusMonitor monitor = iterator.next().getValue();
                    monitor.stop();
                }
                mMonitorHashMap.clear();
            }
        }
    }

    private void deviceConnected(DevicePingEntity device) {
        if (mListener != null) {
            mListener.connected(device);
        }
    }

    private void deviceAddrChanged(DevicePingEntity device) {
        if (mListener != null) {
            mListener.addrChanged(device);
        }
    }

    private void deviceDisconnected(DevicePingEntity device) {
        if (mListener != null) {
            mListener.disconnected(device);
        }
    }

    /**
     * Polls one device on its own thread until stopped. It keeps an online or offline state and
     * reports only the transitions.
     */
    class StatusMonitor extends BaseThread {
        private static final long WAIT_INTERVAL_OFFLINE = 5 * 60 * 1000; // 5 minutes
        private static final long WAIT_INTERVAL_ONLINE = 2 * 60 * 1000; // 2 minutes
        private static final long WAIT_INTERVAL_30s = 30 * 1000; // 30 seconds

        /**
         * Volatile because runStatusMonitor can swap the device from another thread while run
         * keeps reading it.
         */
        private volatile DevicePingEntity mDevice;

        StatusMonitor(DevicePingEntity device) {
            mDevice = device;
        }

        /**
         * Counts as reachable only when the status request returns a valid string that CloudUtil
         * judges a successful login. Empty replies and I/O errors give false.
         */
        boolean ping() {
            String jsonResult;
            PCMediaInfoStatusRequest request = new PCMediaInfoStatusRequest(mDevice);
            try {
                jsonResult = request.fetchDataResponse();
                if (StringUtil.isStringValid(jsonResult)) {
                    return CloudUtil.isUserLoginSuccessByJson(jsonResult);
                }
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, mDevice.getInstanceIp() + " happen exception");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, mDevice.getInstanceIp() + " happen exception");
            }

            return false;
        }

        @Override
        protected String getThreadName() {
            return "statusMonitor" + mDevice.getInstanceName();
        }

        @Override
        public void run() {
            // The device starts as online, and the first ping comes one online interval (2 min)
            // after the thread starts.
            long pingInterval = WAIT_INTERVAL_ONLINE;
            long lastTime = System.currentTimeMillis();
            boolean lastStatus = true;
            int errCount = 0;
            // Address changes are detected only when runStatusMonitor replaces mDevice with an
            // entry that has a different IP.
            String lastKnownIp = mDevice.getInstanceIp();

            while (mIsRunning) {
                long now = System.currentTimeMillis();
                long timeSpent = now - lastTime;

                // Sleeps for the rest of the interval, then loops so that mIsRunning is checked
                // again before any ping.
                if (timeSpent < pingInterval) {
                    sleep(pingInterval - timeSpent);
                    continue;
                }

                lastTime = System.currentTimeMillis();
                // With no network, neither success nor failure is counted; the ping is simply
                // retried in 30 s.
                if (!Connectivity.isConnected(mContext)) {
                    pingInterval = WAIT_INTERVAL_30s;
                    continue;
                }

                if (ping()) {
                    String currentIp = mDevice.getInstanceIp();
                    // An address change is reported only while the device is considered online. An
                    // offline device that comes back is reported by deviceConnected below instead.
                    if (!currentIp.equals(lastKnownIp)) {
                        LogUtil.d(TAG, "got ip change from " + lastKnownIp + " to " + currentIp);
                        if (lastStatus) {
                            deviceAddrChanged(mDevice);
                        }
                        lastKnownIp = currentIp;
                    }

                    errCount = 0;
                    pingInterval = WAIT_INTERVAL_ONLINE;
                    if (!lastStatus) {
                        lastStatus = true;
                        deviceConnected(mDevice);
                        LogUtil.d(TAG, "device:" + mDevice.getInstanceName() + " connected");
                    }
                    continue;
                }

                // Trace from online: the 1st and 2nd failures retry after 30 s; the 3rd makes
                // errCount 3, so it is clamped to 2, disconnected fires and the interval becomes 5
                // min. While offline, each further failure passes the threshold again but fires
                // nothing and leaves the interval unchanged. One success resets the count to 0.
                errCount++;
                // device is potentially offline
                if (errCount > 2) {
                    errCount = 2; // reset, just in case error count overflow
                    if (lastStatus) {
                        lastStatus = false;
                        deviceDisconnected(mDevice);
                        pingInterval = WAIT_INTERVAL_OFFLINE;
                        LogUtil.d(TAG, "device:" + mDevice.getInstanceName() + " disconnected");
                    }
                    continue;
                }

                // retry soon after a single failed ping
                pingInterval = WAIT_INTERVAL_30s;
            }
        }
    }

    /**
     * Does the map work off the calling thread. A known id only gets its device swapped when the
     * IP differs, ignoring case; that case fires no event. An unknown id gets a new, started
     * monitor.
     */
    private void runStatusMonitor(final DevicePingEntity device) {
        if (device == null) {
            LogUtil.d(TAG, "device is null @runStatusMonitor");
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                StatusMonitor monitor;
                synchronized (mMonitorHashMap) {
                    monitor = mMonitorHashMap.get(device.getInstanceId());
                    if (monitor != null) {
                        String ipAddr = monitor.mDevice.getInstanceIp();
                        LogUtil.w(TAG, device.getInstanceName() + " ip("+device.getInstanceIp()
                                + ") already in checklist, old ip is " + ipAddr);
                        if (!ipAddr.equalsIgnoreCase(device.getInstanceIp())) {
                            monitor.mDevice = device;
                            LogUtil.i(TAG, "update device addr");
                        }
                        return;
                    } else {
                        Tag2DownloadManager.getInstance();

                        monitor = new StatusMonitor(device);
                        mMonitorHashMap.put(device.getInstanceId(), monitor);
                        monitor.start();
                    }
                }

                // Runs outside the lock and only for newly added devices. An address update
                // returns early above.
                deviceConnected(device);
                LogUtil.w(TAG, device.getInstanceName() + " ip("+device.getInstanceIp()
                        + ") add to checklist");
            }
        });
    }

    /**
     * Only "RP_PC_DEVICE" updates carrying a DevicePingEntity have any effect; every other module
     * or payload is ignored.
     */
    @Override
    public void notifyData(String module, Object data) {
        switch (module) {
            case "RP_PC_DEVICE":
                if (data instanceof DevicePingEntity) {
                    runStatusMonitor((DevicePingEntity)data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * This listener ignores errors and job progress; only notifyData does work.
     */
    @Override
    public void error(String module, String error) {

    }

    @Override
    public void jobDone(String module) {

    }

    @Override
    public void start(String module) {

    }
}
