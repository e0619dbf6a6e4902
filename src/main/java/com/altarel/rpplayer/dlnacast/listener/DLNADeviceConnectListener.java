/*
 * Callbacks for when DLNAPlayer connects to a renderer and when it disconnects from one.
 */
package com.altarel.rpplayer.dlnacast.listener;

import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;

/**
 * Told when DLNAPlayer connects to a renderer and when it lets it go.
 */
public interface DLNADeviceConnectListener {

    void onConnect(UpnpDeviceInfo deviceInfo, int ret);

    void onDisconnect(UpnpDeviceInfo deviceInfo, int type, int ret);
}
