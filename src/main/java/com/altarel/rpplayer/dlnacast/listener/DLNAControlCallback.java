/*
 * Receives the outcome of a DLNAPlayer command: onSuccess when an action is done, onReceived for
 * the answer to a query, and onFailure with an error code and message.
 */
package com.altarel.rpplayer.dlnacast.listener;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * Result of a DLNAPlayer command. Called on a worker thread; the invocation is null when no action
 * was sent.
 */
public interface DLNAControlCallback {

    void onSuccess(ActionInvocation invocation);

    /**
     * @param extra the answer: a PositionInfo, or the volume as an Integer
     */
    void onReceived(ActionInvocation invocation, Object... extra);

    /**
     * @param errorCode DLNAPlayer.BUFFER when the renderer refused, ERROR when the device lacks the
     *                  service, DISCONNECTED when never connected
     */
    void onFailure(ActionInvocation invocation, int errorCode, String errorMsg);
}
