/*
 * Binds a UPnP browsing service and, once it connects, attaches a Cling registry listener and
 * starts a search. Discovered devices flow from that listener into the inner DeviceManager, which
 * keeps only MediaRenderer devices and posts each change to the main thread for the registered
 * DLNARegistryListeners. Other registry events are either relayed the same way or only logged.
 * Callers pick a device with connect, re-run a renderer-only search with startBrowser, and release
 * everything with destroy. The manager also holds one DLNAPlayer and destroys the previous player
 * when another replaces it.
 */
package com.altarel.rpplayer.dlnacast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.appcompat.view.ContextThemeWrapper;

import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNARegistryListener;
import com.altarel.rpplayer.dlnacast.listener.DLNAStateCallback;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * Process-wide singleton that binds DLNABrowserService, keeps the list of discovered MediaRenderer
 * devices and the chosen device, and relays registry events to listeners. Public methods that call
 * checkConfig throw until init has run. destroy drops the instance, so getInstance then gives a new
 * one to init.
 */
public final class DLNAManager {

    /**
     * Also serves as the lock in getInstance. String literals are interned, so any other code that
     * synchronizes on the same literal shares this lock.
     */
    private static final String TAG = "DLNAManager";

    /**
     * Holds only one callback; registering another replaces it.
     */
    private DLNAStateCallback mStateCallback;

    private Context mContext;
    private ServiceConnection mServiceConnection;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, or until destroy.
     */
    private AndroidUpnpService mUpnpService;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * volatile so that a thread which sees a non-null value in getInstance's unlocked check also
     * sees a fully built object.
     */
    private static volatile DLNAManager manager;

    /**
     * Bound to the main looper, so every listener notification runs on the UI thread. It is set to
     * null by destroy.
     */
    private Handler mHandler;

    private DLNAPlayer mPlayer = null;
    private DeviceManager mDeviceManager;


    /**
     * The dispatch loops iterate this on the main thread while holding the DLNAManager.class lock.
     */
    private List<DLNARegistryListener> registryListenerList;

    private DLNAManager() {
        mDeviceManager = new DeviceManager();
        mHandler = new Handler(Looper.getMainLooper());

        registryListenerList = new ArrayList<>();
    }

    /**
     * An inner, non-static class, so it uses the outer instance's mHandler and
     * registryListenerList when notifying.
     */
    public class DeviceManager {

        final String RENDER = "MediaRenderer";
        /**
         * UDADeviceType built from a name alone has version 1. implementsVersion therefore accepts
         * a MediaRenderer of version 1 or higher, such as version 2, and rejects every other type.
         */
        final DeviceType DMR_DEVICE = new UDADeviceType(RENDER);

        private List<UpnpDeviceInfo> deviceList;
        private UpnpDeviceInfo curDevice;


        private DeviceManager() {
            if (deviceList == null) {
                // Written on the registry thread while listeners read it on the main thread.
                deviceList = new CopyOnWriteArrayList<>();
            }
            deviceList.clear();
            curDevice = null;
        }

        boolean isRenderer(Device device) {
            return device.getType().implementsVersion(DMR_DEVICE);
        }

        public void addDevice(Device device) {
            // Only MediaRenderer devices, of DMR_DEVICE's version or a later one, are ever listed.
            // Any other type is ignored on both add and remove.
            if (!isRenderer(device)) {
                return;
            }
            // There is no duplicate check. A device reported as added twice is listed twice, and
            // removeDevice then removes only the first match.
            UpnpDeviceInfo deviceInfo = new UpnpDeviceInfo(device, getDeviceName(device));
            deviceList.add(deviceInfo);
            notifyDeviceChanged();
        }

        /**
         * Linear search using Device.equals; returns null when the device is not listed.
         */
        public UpnpDeviceInfo getClingDevice(Device device) {
            for (UpnpDeviceInfo deviceInfo : deviceList) {
                if (device.equals(deviceInfo.getDevice())) {
                    return deviceInfo;
                }
            }
            return null;
        }

        public void removeDevice(Device device) {
            if (!isRenderer(device)) {
                return;
            }
            UpnpDeviceInfo clingDevice = getClingDevice(device);
            if (clingDevice != null) {
                deviceList.remove(clingDevice);
            }
            // Notifies even when nothing was removed, so listeners may receive an unchanged list.
            notifyDeviceChanged();
        }

        void notifyDeviceChanged() {
            // Listeners receive the live CopyOnWriteArrayList, not a copy. Iterating it gives a
            // snapshot, but a stored reference will show later adds and removes.
            mHandler.post(() -> {
                synchronized (DLNAManager.class) {
                    for (DLNARegistryListener listener : registryListenerList) {
                        listener.onDeviceChanged(deviceList);
                    }
                }
            });
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static DLNAManager getInstance() {
        if (manager == null) {
            synchronized (TAG) {
                if (manager == null) {
                    LogUtil.d(TAG, "recreate DLNAManager");
                    manager = new DLNAManager();
                }
            }
        }
        return manager;
    }

    /**
     * A second call while a context is set only logs and returns, so the service is never bound
     * twice. To change the context, call destroy first.
     */
    public synchronized void init(Context context) {
        if (mContext != null) {
            LogUtil.i(TAG, "ReInit DLNAManager");
            return;
        }
        // An Activity is a ContextThemeWrapper, so this keeps the binding and the stored context
        // from holding onto an Activity. Both the androidx and the framework wrapper classes are
        // checked because they are unrelated types.
        if (context instanceof ContextThemeWrapper
                || context instanceof android.view.ContextThemeWrapper) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        initConnection();
    }

    public void registerStateCallback(DLNAStateCallback stateCallback){
        mStateCallback = stateCallback;
    }

    private void initConnection() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The cast needs the binder returned by DLNABrowserService to implement
                // AndroidUpnpService.
                mUpnpService = (AndroidUpnpService) service;
                // Listen for registry changes and search for devices
                mUpnpService.getRegistry().addListener(mRegistryListener);
                // Searching with no header asks for every device type; addDevice later filters out
                // anything that is not a renderer.
                mUpnpService.getControlPoint().search();
                if (mStateCallback != null){
                    mStateCallback.onConnected();
                }
                LogUtil.d(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The registry listener, deviceList and curDevice are left as they are.
                // isConnected turns false only because this field is now null.
                mUpnpService = null;
                if (mStateCallback != null){
                    mStateCallback.onDisconnected();
                }
                LogUtil.d(TAG, "onServiceDisconnected");
            }
        };
        Intent intent = new Intent(mContext, DLNABrowserService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection object is kept so that
        // destroy can unbind it.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private List<UpnpDeviceInfo> build(Collection<Device>deviceCollection){
        List<UpnpDeviceInfo> devices = new ArrayList<>();

        for (Device device : deviceCollection) {
            devices.add(new UpnpDeviceInfo(device, getDeviceName(device)));
        }
        return devices;
    }
    public void registerListener(DLNARegistryListener listener) {

        checkConfig();

        if (listener == null) {
            return;
        }

        // The same listener can be added twice and would then receive every event twice.
        registryListenerList.add(listener);
        if (mUpnpService == null || mDeviceManager.deviceList.isEmpty()) {
            return;
        }
        // Replays the current list at once, on the caller's thread, but only when the service is
        // bound and at least one renderer is known.
        listener.onDeviceChanged(mDeviceManager.deviceList);
    }

    public void unregisterListener(DLNARegistryListener listener) {

        checkConfig();

        if (listener == null) {
            return;
        }

        // Removes only the first occurrence if the listener was added more than once.
        registryListenerList.remove(listener);
    }

    public void startBrowser(long searchTime) {

        checkConfig();

        if (mUpnpService == null) {
            return;
        }

        LogUtil.i(TAG, "begin --- startBrowser");
        // Re-attaches the registry listener, which stopBrowser detaches.
        mUpnpService.getRegistry().removeListener(mRegistryListener);
        mUpnpService.getRegistry().addListener(mRegistryListener);
        // searchTime is in milliseconds and is converted to whole seconds by integer division:
        // 5000 gives 5, 1500 gives 1, and 999 gives 0.
        mUpnpService.getControlPoint().search(new UDADeviceTypeHeader(mDeviceManager.DMR_DEVICE), (int) (searchTime/1000));

    }

    /**
     * Only the add and remove events change the device list. Updates and local-device events are
     * only logged, and the rest are posted to the main thread for the listeners.
     */
    private RegistryListener mRegistryListener = new RegistryListener() {
        @Override
        public void remoteDeviceDiscoveryStarted(final Registry registry, final RemoteDevice device) {
            mHandler.post(() -> {
                synchronized (DLNAManager.class) {
                    for (DLNARegistryListener listener : registryListenerList) {
                        listener.remoteDeviceDiscoveryStarted(registry,device);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, final Exception ex) {
            LogUtil.w(TAG, "remoteDeviceDiscoveryFaileddevice:" + device.getDisplayString() + " type:" + device.getType());
            mHandler.post(() -> {
                synchronized (DLNAManager.class) {
                    for (DLNARegistryListener listener : registryListenerList) {
                        listener.remoteDeviceDiscoveryFailed(registry,device,ex);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            LogUtil.i(TAG, "remoteDeviceAdded device:" + device.getDisplayString() + " type:" + device.getType());
            mDeviceManager.addDevice(device);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
            LogUtil.i(TAG, "remoteDeviceUpdated device:" + device.getDisplayString());
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            LogUtil.i(TAG, "remoteDeviceRemoved device:" + device.getDisplayString());
            mDeviceManager.removeDevice(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            LogUtil.i(TAG, "localDeviceAdded device:" + device.getDisplayString());
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            LogUtil.i(TAG, "localDeviceRemoved device:" + device.getDisplayString());
        }

        @Override
        public void beforeShutdown(final Registry registry) {
            mHandler.post(() -> {
                synchronized (DLNAManager.class) {
                    for (DLNARegistryListener listener : registryListenerList) {
                        listener.beforeShutdown(registry);
                    }
                }
            });
        }

        @Override
        public void afterShutdown() {
            mHandler.post(() -> {
                synchronized (DLNAManager.class) {
                    for (DLNARegistryListener listener : registryListenerList) {
                        listener.afterShutdown();
                    }
                }
            });

        }
    };

    public void stopBrowser() {
        checkConfig();
        checkPrepared();
        // Stops further registry events from reaching this manager; the device list already
        // collected is kept.
        mUpnpService.getRegistry().removeListener(mRegistryListener);
    }

    public void destroy(){
        checkConfig();

        // Cleared first so that nothing new is delivered while teardown runs.
        registryListenerList.clear();
        // stopBrowser throws IllegalStateException when the service is not connected, so it runs
        // only while connected and the unbind and cleanup below always run.
        if (mUpnpService != null) {
            stopBrowser();
            mUpnpService.getRegistry().removeListener(mRegistryListener);
            // Shuts down the registry held by the bound service before that service is unbound.
            mUpnpService.getRegistry().shutdown();
        }
        if (mServiceConnection !=null) {
            // Must run before mContext is set to null, since unbinding needs the context.
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }

        if (mHandler != null) {
            // Drops posted dispatches that are still queued. Otherwise they would run after
            // registryListenerList becomes null below.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        registryListenerList = null;
        mRegistryListener = null;
        mBroadcastReceiver = null;
        mStateCallback = null;
        mContext = null;
        // The next getInstance call builds a new instance with an empty DeviceManager, and that
        // instance needs its own init call.
        manager = null;
    }

    private void checkConfig() {
        if (mContext == null) {
            throw new IllegalStateException("Must call init(Context context) at first");
        }
    }

    private void checkPrepared() {
        if (mUpnpService == null) {
            throw new IllegalStateException("Invalid AndroidUpnpService");
        }
    }

    /**
     * May return null when the service is not connected.
     */
    AndroidUpnpService getUpnpService() {
        return mUpnpService;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null if there is no connectivity service or no active network.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public void setPlayer(DLNAPlayer player) {
        // The old player is destroyed when it is replaced by a different player or by null;
        // passing the same instance again keeps it alive.
        if(mPlayer !=null && player != mPlayer){
            mPlayer.destroy();
        }
        mPlayer = player;
    }

    public DLNAPlayer getPlayer() {
        return mPlayer;
    }

    public boolean isConnected() {
        // Needs both a bound service and a chosen device. The chosen device survives a service
        // disconnect, so both checks are required.
        return mUpnpService != null && getCurrentDevice() != null;
    }

    public void connect(UpnpDeviceInfo device) {
        // A null device is ignored and leaves the current choice as it is; the device is not
        // checked against the discovered list.
        if (device != null) {
            mDeviceManager.curDevice = device;
        }
    }

    public void disconnect() {
        mDeviceManager.curDevice = null;
    }

    public UpnpDeviceInfo getCurrentDevice() {
        return mDeviceManager.curDevice;
    }

    /**
     * 获取device 友好名称
     */
    private static String getDeviceName(Device device) {
        // Uses the friendly name from the device details when present, and the display string
        // otherwise.
        return device.getDetails() != null && device.getDetails().getFriendlyName() != null ? device.getDetails().getFriendlyName() : device.getDisplayString();
    }

}
