/*
 * Callback notified when a connection is made and when it ends.
 */
package com.altarel.rpplayer.dlnacast.listener;

public interface DLNAStateCallback
{
    void onConnected();
    void onDisconnected();
}
