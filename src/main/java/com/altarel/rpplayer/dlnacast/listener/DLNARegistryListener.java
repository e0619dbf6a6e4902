/*
 * Base for listeners that receive UPnP device lists through onDeviceChanged, the only method a
 * subclass must implement.
 */
package com.altarel.rpplayer.dlnacast.listener;

import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;

import java.util.List;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;

public abstract class DLNARegistryListener
{
    public abstract void onDeviceChanged(List<UpnpDeviceInfo> devices);

    /**
     * The discovery and shutdown hooks here are empty, so subclasses override only the ones they
     * need.
     */
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
    {
    }

    public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex)
    {
    }

    public void beforeShutdown(Registry registry)
    {
    }

    public void afterShutdown()
    {
    }
}
