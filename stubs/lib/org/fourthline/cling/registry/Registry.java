// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote devices found so far, keyed by UDN. A device stays until its announced max-age runs out
 * without a new search answer; then listeners get remoteDeviceRemoved.
 */
public class Registry {

    private final List<RegistryListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, RemoteDevice> mDevices = new HashMap<>();
    private final Map<String, Long> mExpiry = new HashMap<>();
    private final Timer mMaintenance = new Timer("UpnpRegistryMaintenance", true);

    public Registry() {
        mMaintenance.schedule(new TimerTask() {
            @Override
            public void run() {
                removeExpired();
            }
        }, 1000, 1000);
    }

    public void addListener(RegistryListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Extends the life of a known device; false when the UDN is not registered yet.
     */
    public synchronized boolean refresh(String udn, int maxAgeSeconds) {
        if (!mDevices.containsKey(udn)) {
            return false;
        }
        mExpiry.put(udn, System.currentTimeMillis() + maxAgeSeconds * 1000L);
        return true;
    }

    public void discoveryStarted(RemoteDevice device) {
        for (RegistryListener listener : mListeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
        }
    }

    public void discoveryFailed(RemoteDevice device, Exception ex) {
        for (RegistryListener listener : mListeners) {
            listener.remoteDeviceDiscoveryFailed(this, device, ex);
        }
    }

    public void addDevice(RemoteDevice device, int maxAgeSeconds) {
        synchronized (this) {
            if (mDevices.containsKey(device.getUdn())) {
                return;
            }
            mDevices.put(device.getUdn(), device);
            mExpiry.put(device.getUdn(), System.currentTimeMillis() + maxAgeSeconds * 1000L);
        }
        for (RegistryListener listener : mListeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    private void removeExpired() {
        List<RemoteDevice> gone = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> e : new ArrayList<>(mExpiry.entrySet())) {
                if (e.getValue() < now) {
                    mExpiry.remove(e.getKey());
                    gone.add(mDevices.remove(e.getKey()));
                }
            }
        }
        for (RemoteDevice device : gone) {
            for (RegistryListener listener : mListeners) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
    }

    public void shutdown() {
        for (RegistryListener listener : mListeners) {
            listener.beforeShutdown(this);
        }
        mMaintenance.cancel();
        synchronized (this) {
            mDevices.clear();
            mExpiry.clear();
        }
        for (RegistryListener listener : mListeners) {
            listener.afterShutdown();
        }
        mListeners.clear();
    }
}
