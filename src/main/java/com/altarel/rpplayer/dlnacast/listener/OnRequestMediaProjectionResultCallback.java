/*
 * Callback that receives the MediaProjection from a projection request.
 */
package com.altarel.rpplayer.dlnacast.listener;

import android.media.projection.MediaProjection;

public interface OnRequestMediaProjectionResultCallback
{
    void onMediaProjectionResult(MediaProjection mp);
}
