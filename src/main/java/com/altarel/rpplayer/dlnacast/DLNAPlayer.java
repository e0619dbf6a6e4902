/*
 * Drives playback on a DLNA/UPnP media renderer through the Cling control point. connect stores
 * the device and subscribes to AVTransport events, and setDataSource records the URI and the item
 * it came from. start resets the session, sends SetAVTransportURI with hand-built DIDL-Lite
 * metadata and, on success, starts a one-second polling timer and calls play. The timer polls
 * transport state and position; transportStateUpdate turns observed renderer transitions into
 * CastKits.Callback events. Two states are kept apart, currentState from this player's own
 * commands and mRendererState from polling, and a generation counter makes replies from an earlier
 * session be ignored.
 */
package com.altarel.rpplayer.dlnacast;

import android.content.Context;
import android.text.TextUtils;

import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.dlnacast.bean.AVTransportInfo;
import com.altarel.rpplayer.dlnacast.bean.MediaInfo;
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNAControlCallback;
import com.altarel.rpplayer.dlnacast.listener.DLNADeviceConnectListener;
import com.altarel.rpplayer.dlnacast.subscription.AVTransportCallback;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.SetPlayMode;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.igd.callback.GetStatusInfo;
import org.fourthline.cling.support.model.Connection;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.VideoItem;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetMute;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;
import org.seamless.util.MimeType;

/**
 * Play url by DLNA, supply essential api ex:seek,volume,loop
 * connect/disconnect/play/pause/stop.
 *
 */
public class DLNAPlayer {
    private static final String TAG = DLNAPlayer.class.getSimpleName();
    /**
     * Told once in connect, when an upnp service is available, and once in disconnect.
     */
    private DLNADeviceConnectListener connectListener;

    /**
     * Command-level state, set from this player's own actions (connect, play, pause, stop,
     * errors). The renderer-reported state is kept separately in mRendererState.
     */
    private int currentState = UNKNOWN;
    /**
     * Device chosen in connect; action callbacks copy their outcome into its state so other code
     * reading the device sees PLAY, PAUSE, STOP or ERROR.
     */
    private UpnpDeviceInfo mDeviceInfo = null;
    /**
     * Taken from DLNAManager at connect time; every action below is executed through its control
     * point.
     */
    private AndroidUpnpService mUpnpService;
    /**
     * The remote renderer; its AVTransport or RenderingControl service is looked up again on each
     * call.
     */
    private Device mDevice;

    /**
     * Must be set before connect for onConnect to reach the listener.
     */
    public void setConnectListener(DLNADeviceConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * These codes serve as currentState values, as device states, and as the error code passed to
     * onFailure. isConnected relies on their numeric order, with CONNECTED through ERROR lying
     * between UNKNOWN and DISCONNECTED.
     */
    public static final int UNKNOWN = -1;
    public static final int CONNECTED = 0;
    public static final int PLAY = 1;
    public static final int PAUSE = 2;
    public static final int STOP = 3;
    public static final int BUFFER = 4;
    public static final int ERROR = 5;
    public static final int DISCONNECTED = 6;

    /**
     * Receives onPlay, onPause, onComplete and onError from polled renderer transitions, and
     * onPlay or onPause when play or pause is asked for a state already reached.
     */
    private CastKits.Callback mCallback;

    /**
     * At most one polling timer exists at a time, since startRefreshTimer always stops the old one
     * first.
     */
    private Timer mRefreshTimer = null;
    /**
     * Session counter. start increments it when a previous session exists. Each timer task and
     * each poll carries the value current when it was created, and a reply whose token differs is
     * dropped. Example: polls of generation 0 are in flight, start bumps it to 1, and a late reply
     * tagged 0 neither changes mRendererState nor overwrites mPosition.
     */
    private int mGeneration = 0;
    /**
     * Last transport state the renderer reported; null until the first start or timer start, and
     * reset to NO_MEDIA_PRESENT for each new session.
     */
    private TransportState mRendererState;
    /**
     * Playback position in milliseconds, parsed from the renderer's RelTime.
     */
    private long mPosition = 0;
    /**
     * Target of a seek still in flight; getPosition returns it instead of mPosition so a position
     * readout does not jump back while the renderer moves.
     */
    private long mSeekPosition = 0;
    private boolean mIsSeeking = false;
    /**
     * Read when a PLAYING to STOPPED transition is seen, and to choose the play mode.
     */
    private boolean mIsLoop = false;

    /**
     * Timer.cancel also drops its scheduled task. A cancelled Timer cannot be scheduled again, so
     * the field is nulled and a new Timer is made next time.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Because stopRefreshTimer runs first, the null check below always passes and each call
     * creates a fresh Timer thread.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer("DLNAPLayerRefreshTimer");
            // Resetting here makes the first poll count as a transition; for example, a first
            // reading of PLAYING fires onPlay through the NO_MEDIA_PRESENT branch.
            mRendererState = TransportState.NO_MEDIA_PRESENT;
            TimerTask task = new TimerTask() {
                // Captured once when the task is built, so the whole timer belongs to one
                // generation.
                private int token = mGeneration;

                @Override
                public void run() {
                    // Stops work from a timer whose session has been replaced but whose cancel has
                    // not yet taken effect.
                    if (token != mGeneration) return;
                    getTransportInfo(token);
                    // mRendererState comes from an earlier tick's asynchronous reply, not from the
                    // request just sent, so position polling may lag one tick behind a state
                    // change.
                    if (TransportState.STOPPED != mRendererState) {
                        getPositionInfo(null, token);
                    }
                }
            };
            // First poll after 100 ms, then one every 1000 ms.
            mRefreshTimer.schedule(task, 100, 1000);
        }
    }

    /**
     * Event subscription held for the connection; disconnect ends it and clears the field.
     */
    AVTransportCallback avtCallback = null;
    /**
     * Services are matched by their standard UDA type names, so a renderer without one makes
     * findService return null, which checkErrorBeforeExecute reports as ERROR.
     */
    private ServiceType AV_TRANSPORT_SERVICE = new UDAServiceType("AVTransport");
    private ServiceType RENDERING_CONTROL_SERVICE = new UDAServiceType(
            "RenderingControl");

    /**
     * Events received through this subscription are only logged; player state is driven by the
     * polling timer, not by these events.
     */
    private void addSubscription() {
        // Adding service Subscription
        Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        avtCallback = new AVTransportCallback(AVTService) {
            @Override
            protected void received(AVTransportInfo info) {
                LogUtil.w(TAG, "AVTransportCallback state changed:" + info.getState() + " dur:" + info.getMediaDuration() + " pos:" + info.getTimePosition());
            }
        };
        mUpnpService.getControlPoint().execute(avtCallback);
    }

    public DLNAPlayer(Context context) {
        mIsLoop = false;
    }

    /**
     * mDevice is read from the given device info before the service check. Without a upnp service
     * the player only logs, and currentState stays as it was; on a fresh player that is UNKNOWN,
     * so later actions fail with code DISCONNECTED.
     */
    public void connect(UpnpDeviceInfo deviceInfo) {
        mUpnpService = DLNAManager.getInstance().getUpnpService();
        mDeviceInfo = deviceInfo;
        mDevice = mDeviceInfo.getDevice();
        if (mUpnpService != null) {
            addSubscription();
            // From here on checkErrorBeforeExecute lets actions through.
            currentState = CONNECTED;
            if (mDeviceInfo != null) {
                mDeviceInfo.setState(CONNECTED);
                mDeviceInfo.setConnected(true);
            }
            if (connectListener != null)
                connectListener.onConnect(mDeviceInfo, 100000);
        } else {
            LogUtil.w(TAG, "no upnpService connected");
        }
    }

    /**
     * The polling timer is not touched here; destroy stops it before calling this.
     */
    public void disconnect() {
        if (avtCallback != null) {
            avtCallback.end();
            avtCallback = null;
        }

        if (connectListener != null) {
            connectListener.onDisconnect(mDeviceInfo, 1, 212001);
        }
        // DISCONNECTED is not UNKNOWN, so checkErrorBeforeExecute still lets actions through;
        // isConnected, however, reports false.
        currentState = DISCONNECTED;
    }

    /**
     * When currentState is already PLAY, no Play action is sent: the callback gets onSuccess(null)
     * and mCallback gets onPlay again. Otherwise a Play action is sent and currentState changes
     * only on success.
     */
    public void play(final DLNAControlCallback callback) {
        final Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(PLAY, AVTService, callback);
        if (needStop) {
            if (currentState == PLAY && mCallback != null) {
                mCallback.onPlay();
            }
            return;
        }

        Play playAction = new Play(AVTService) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                currentState = PLAY;
                if (callback != null) {
                    callback.onSuccess(invocation);
                }
                mDeviceInfo.setState(PLAY);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                if (callback != null) {
                    // Failures are reported with the BUFFER code and leave currentState unchanged.
                    callback.onFailure(actionInvocation, BUFFER, s);
                }
                LogUtil.w(TAG, "dlna-play fail msg:" + s);
            }
        };
        mUpnpService.getControlPoint().execute(playAction);
    }

    /**
     * Mirrors play: an already PAUSE state re-fires onPause without a network call, and only a
     * successful Pause sets PAUSE.
     */
    public void pause(final DLNAControlCallback callback) {
        final Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(PAUSE, AVTService, callback);
        if (needStop) {
            if (currentState == PAUSE && mCallback != null) {
                mCallback.onPause();
            }
            return;
        }

        Pause pauseAction = new Pause(AVTService) {

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                currentState = PAUSE;
                if (callback != null) {
                    callback.onSuccess(invocation);
                }
                mDeviceInfo.setState(PAUSE);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                if (callback != null) {
                    callback.onFailure(actionInvocation, BUFFER, s);
                }
                LogUtil.w(TAG, "dlna-pause fail msg:" + s);
            }
        };
        mUpnpService.getControlPoint().execute(pauseAction);
    }

    /**
     * Returns without calling the callback when no device was ever connected. An already STOP
     * state reports success without sending anything.
     */
    public void stop(final DLNAControlCallback callback) {
        if (mDevice == null) {
            LogUtil.w(TAG, "no device connect");
            return;
        }
        final Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(STOP, AVTService, callback);
        if (needStop) return;

        Stop stopAction = new Stop(AVTService) {

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                currentState = STOP;
                if (callback != null) {
                    callback.onSuccess(invocation);
                }
                mDeviceInfo.setState(STOP);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                if (callback != null) {
                    callback.onFailure(actionInvocation, BUFFER, s);
                }
                // Only the device's state becomes ERROR; currentState keeps its previous value.
                mDeviceInfo.setState(ERROR);
                LogUtil.w(TAG, "stop fail msg:" + s);
            }
        };
        mUpnpService.getControlPoint().execute(stopAction);
    }

    /**
     * Milliseconds are cut to whole seconds before formatting, so 83500 ms seeks to 83 s.
     */
    public void seekTo(long msec, final DLNAControlCallback callback) {
        final Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(AVTService, callback);
        if (needStop) return;

        // Set before the request goes out so getPosition returns msec at once.
        mIsSeeking = true;
        mSeekPosition = msec;
        String timeString = ModelUtil.toTimeString(msec / 1000);
        Seek seekAction = new Seek(AVTService, timeString) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback != null) {
                    callback.onSuccess(invocation);
                }
                mIsSeeking = false;
                // Asks for a fresh position under the current generation so mPosition reflects the
                // new spot before the next timer tick.
                getPositionInfo(null, mGeneration);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                if (callback != null) {
                    callback.onFailure(actionInvocation, BUFFER, s);
                }
                LogUtil.w(TAG, "seekTo fail msg:" + s);
                // Clearing the flag makes getPosition fall back to the last polled mPosition.
                mIsSeeking = false;
            }
        };
        mUpnpService.getControlPoint().execute(seekAction);
    }

    /**
     * The callback must be non-null here, since both success and failure call it directly.
     */
    public void setVolume(long volume, final DLNAControlCallback callback) {
        //RENDERING_CONTROL_SERVICE,SET_VOLUME_ACTION,SET VOL:Desired Volume
        final Service renderingControlService = mDevice.findService(RENDERING_CONTROL_SERVICE);
        boolean needStop = checkErrorBeforeExecute(
                renderingControlService, callback);
        if (needStop) return;

        SetVolume setVol = new SetVolume(renderingControlService, volume) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                callback.onSuccess(invocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                // A failed volume change marks the whole player ERROR. That state is not UNKNOWN,
                // so later actions are still sent.
                currentState = ERROR;
                callback.onFailure(actionInvocation, BUFFER, s);
                mDeviceInfo.setState(ERROR);
            }

        };
        mUpnpService.getControlPoint().execute(setVol);
    }

    /**
     * Same pattern as setVolume; the callback is required and failure sets ERROR on the player and
     * device.
     */
    public void mute(boolean mute, final DLNAControlCallback callback) {
        //RENDERING_CONTROL_SERVICE,SET_MUTE_ACTION,MUTE:1/0
        final Service renderingControlService = mDevice.findService(RENDERING_CONTROL_SERVICE);
        boolean needStop = checkErrorBeforeExecute(renderingControlService,
                callback);
        if (needStop) return;

        SetMute setMute = new SetMute(renderingControlService, mute) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                callback.onSuccess(invocation);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                currentState = ERROR;
                callback.onFailure(actionInvocation, BUFFER, s);
                mDeviceInfo.setState(ERROR);
            }
        };
        mUpnpService.getControlPoint().execute(setMute);
    }

    /**
     * REPEAT_ONE when looping, NORMAL otherwise; success is not overridden and failure is only
     * logged.
     */
    private void setPlayMode(final DLNAControlCallback callback) {
        final Service AVTService = mDevice.findService( AV_TRANSPORT_SERVICE );
        boolean needStop = checkErrorBeforeExecute(AVTService, callback);
        if( needStop ) return ;
        PlayMode mode = isLooping() ? PlayMode.REPEAT_ONE : PlayMode.NORMAL;
        SetPlayMode setPlayMode = new SetPlayMode(AVTService, mode) {
            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                LogUtil.w(TAG, "setPlayMode fail mode="+mode+" msg:" + s);
            }
        };
        mUpnpService.getControlPoint().execute(setPlayMode);
    }

    /**
     * The callback may be null, as in timer polls and after a seek. The callback receives every
     * reply, but mPosition is written only when token still equals mGeneration.
     */
    private void getPositionInfo(final DLNAControlCallback callback, final int token) {
        final Service AVTService = mDevice.findService(
                AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(AVTService, callback);
        if (needStop) return;

        GetPositionInfo getPositionInfoAction = new GetPositionInfo(
                AVTService) {

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                LogUtil.w(TAG, "getPositionInfo fail msg:" + s);
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback != null) {
                    callback.onSuccess(invocation);
                }
            }

            @Override
            public void received(ActionInvocation invocation,
                                 PositionInfo currentPositionInfo) {
                if (callback != null) {
                    callback.onReceived(invocation, currentPositionInfo);
                }

                String relTime = currentPositionInfo.getRelTime();
                // Example: RelTime 0:01:05 parses to 65 seconds and is stored as 65000 ms.
                if (token == mGeneration)
                    mPosition = ModelUtil.fromTimeString(relTime) * 1000;
            }
        };
        mUpnpService.getControlPoint().execute(getPositionInfoAction);
    }

    /**
     * While a seek is pending this gives the target; afterwards it gives the last polled position.
     */
    public long getPosition() {
        return mIsSeeking ? mSeekPosition : mPosition;
    }

    /**
     * Failures are ignored; the next timer tick simply asks again.
     */
    private void getTransportInfo(final int token) {
        final Service AVTService = mDevice.findService(
                AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(AVTService, null);
        if (needStop) return;

        GetTransportInfo transportInfoAction = new GetTransportInfo(AVTService) {
            @Override
            public void received(ActionInvocation invocation,
                                 TransportInfo transportInfo) {
                transportStateUpdate(transportInfo
                        .getCurrentTransportState(), token);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
            }
        };
        mUpnpService.getControlPoint().execute(transportInfoAction);
    }

    /**
     * Synchronized because replies arrive on Cling threads. Events fire only on a change of state:
     * PLAYING to STOPPED gives onComplete and a restart when looping, PLAYING to PAUSED_PLAYBACK
     * gives onPause, and STOPPED, PAUSED_PLAYBACK or NO_MEDIA_PRESENT to PLAYING gives onPlay.
     * PAUSED_PLAYBACK or NO_MEDIA_PRESENT to STOPPED gives onError.
     */
    private synchronized void transportStateUpdate(TransportState newState, int gen) {
        if (gen != mGeneration) {
            LogUtil.d(TAG, "transportStateUpdate skip gen:" + gen + " to " + mGeneration + " state:" + newState);
            return;
        }
        // Repeated identical polls end here, so each transition fires its event once.
        if (newState == mRendererState) return;

        LogUtil.d(TAG, "transportStateUpdate from " + mRendererState + " to " + newState + " gen:" + gen + " cur=" + mGeneration);
        // A previous state the switch does not list, such as TRANSITIONING, fires nothing, so
        // events depend on which states the one-second poll happens to observe.
        switch (mRendererState) {
            case PLAYING: {
                switch (newState) {
                    case STOPPED:
                        if (mCallback != null) {
                            mCallback.onComplete();
                        }
                        // start() begins a new session, which increments mGeneration and sends the
                        // URI again, so replies from the finished playback are ignored afterwards.
                        if (mIsLoop) start();
                        break;
                    case PAUSED_PLAYBACK:
                        if (mCallback != null) {
                            mCallback.onPause();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case STOPPED: {
                switch (newState) {
                    case PLAYING:
                        if (mCallback != null) {
                            mCallback.onPlay();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case PAUSED_PLAYBACK:
                switch (newState) {
                    case PLAYING:
                        if (mCallback != null) {
                            mCallback.onPlay();
                        }
                        break;
                    case STOPPED:
                        if (mCallback != null) {
                            mCallback.onError();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case NO_MEDIA_PRESENT:
                switch (newState) {
                    case PLAYING:
                        if (mCallback != null) {
                            mCallback.onPlay();
                        }
                        break;
                    case STOPPED:
                        if (mCallback != null) {
                            mCallback.onError();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Recorded whether or not an event fired.
        mRendererState = newState;
    }

    /**
     * Only logs the status string it gets back; failure is ignored.
     */
    private void getStatusInfo() {
        final Service AVTService = mDevice.findService(
                AV_TRANSPORT_SERVICE);
        boolean needStop = checkErrorBeforeExecute(AVTService, null);
        if (needStop) return;

        GetStatusInfo statusAction = new GetStatusInfo(AVTService) {
            @Override
            protected void success(Connection.StatusInfo status) {
                String statusString = status.getStatus();
                LogUtil.i(TAG, "getStatusInfo status:" + statusString);
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {

            }
        };
        mUpnpService.getControlPoint().execute(statusAction);
    }

    /**
     * The callback is required; the volume arrives through onReceived as an int, before onSuccess.
     */
    public void getVolume(final DLNAControlCallback callback) {
        final Service renderingControlService = mDevice.findService(RENDERING_CONTROL_SERVICE);
        boolean needStop = checkErrorBeforeExecute(renderingControlService, callback);
        if (needStop) return;

        GetVolume getVolumeAction = new GetVolume(renderingControlService) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                callback.onSuccess(invocation);
            }

            @Override
            public void received(ActionInvocation invocation, int currentValue) {
                callback.onReceived(invocation, currentValue);
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {
                currentState = ERROR;
                callback.onFailure(actionInvocation, BUFFER, s);
                mDeviceInfo.setState(ERROR);
            }
        };
        mUpnpService.getControlPoint().execute(getVolumeAction);
    }

    /**
     * Current media source. init overwrites all five fields, so only the source given by the last
     * setDataSource call is non-null.
     */
    private String mUri;
    private CloudMediaInfo.MediaItem mCloudItem;
    private RealVideoInfo mLocalVideoInfo;
    private DevicePingEntity mPcDevice;
    private DeviceMediaInfo.MediaInfo mPcItem;

    private void init( String uri, RealVideoInfo localVideoInfo,
                       CloudMediaInfo.MediaItem cloudItem, DevicePingEntity pc, DeviceMediaInfo.MediaInfo pcItem ){
        mUri = uri;
        mPcDevice = pc;
        mPcItem = pcItem;
        mCloudItem = cloudItem;
        mLocalVideoInfo = localVideoInfo;
    }

    /**
     * Local video; its clip title or name becomes the DIDL title.
     */
    public void setDataSource( String uri, RealVideoInfo video ){
        init( uri, video, null, null, null );
    }

    public void setDataSource( String uri, CloudMediaInfo.MediaItem cloudItem ){
        init( uri, null, cloudItem, null, null );
    }

    public void setDataSource( String uri, DevicePingEntity pc, DeviceMediaInfo.MediaInfo pcItem ){
        init( uri, null, null, pc, pcItem );
    }

    /**
     * When a session already exists, the old timer is stopped, the generation is bumped and all
     * playback fields are reset. currentState goes back to CONNECTED so the play call after
     * SetAVTransportURI is not skipped as already PLAY.
     */
    public void start( final DLNAControlCallback callback ) {
        if( currentState != UNKNOWN && currentState != DISCONNECTED ){
            stopRefreshTimer();
            mGeneration++;
            LogUtil.d(TAG,"reset current state when invoke SetAVTransportURI");
            currentState = CONNECTED;
            mRendererState = TransportState.NO_MEDIA_PRESENT;
            mPosition = 0;
            mSeekPosition = 0;
            mIsSeeking = false;
        }
        // Metadata is built from the stored URI and source item before the service lookup.
        String metaData = pushMediaToRender( null );
        final Service AVTService = mDevice.findService(AV_TRANSPORT_SERVICE);
        if (AVTService == null) {
            // The callback is required, since this and the failure path call it directly.
            callback.onFailure(null, ERROR, null);
            return;
        }
        SetAVTransportURI setAVTransportURIAction = new SetAVTransportURI(
                AVTService, mUri, metaData) {

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response,
                                String message) {
                LogUtil.w(TAG, "start error:" + message);
                currentState = ERROR;
                mDeviceInfo.setState(ERROR);
                callback.onFailure(invocation, BUFFER, message);
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                LogUtil.d(TAG,"reset current position when SetAVTransportURI succeed");
                // Position is zeroed again because the reset above runs only for existing
                // sessions.
                mPosition = 0;
                startRefreshTimer();
                // The caller's callback is passed on, so the outcome it sees is that of the Play
                // action, not of SetAVTransportURI.
                play(callback);
            }
        };
        mUpnpService.getControlPoint().execute(setAVTransportURIAction);
    }

    /**
     * Used for looping restarts; success is ignored and failure is only logged.
     */
    private void start() {
        start( new DLNAControlCallback() {
            @Override
            public void onSuccess(ActionInvocation invocation) {

            }

            @Override
            public void onFailure(ActionInvocation invocation, int what, String message) {
                LogUtil.w( TAG, "start fail with code="+ what +" msg:" + message );
            }

            @Override
            public void onReceived(ActionInvocation invocation, Object... args) {
            }
        });
    }

    /**
     * Title precedence is cloud item, then PC item, then local clip title, falling back to the
     * clip name. If none of these is valid, a fixed default title is used. The metadata always
     * describes a video item.
     */
    private String pushMediaToRender( MediaInfo info ){
        String title = null;
        if( mCloudItem != null ){
            title = mCloudItem.getTitle();
        } else if( mPcItem != null ){
            title = mPcItem.getTitle();
        } else if( mLocalVideoInfo != null ){
            title = mLocalVideoInfo.getClipTitle();
            if( !StringUtil.isStringValid( title ) ){
                title = mLocalVideoInfo.getClipName();
            }
        }

        if( !StringUtil.isStringValid( title )){
            title = "RealPlayer-video";
        }
        // media type 2: video
        return pushMediaToRender(mUri,
                "dlna-default",
                title,
                2);
    }

    // mediaType: 1 image, 2 video, 3 audio
    private String pushMediaToRender(String uri, String id, String name,
                                     int mediaType) {

        // The resource has a default MimeType, size 0 and the stream URI. A media type other than
        // 1, 2 or 3 throws IllegalArgumentException.
        Res res = new Res(new MimeType(), Long.valueOf(0), uri);
        String metaData=null;
        switch (mediaType) {
            case 1:
                metaData = createItemMetadata(new ImageItem(id, "0", name,
                        "unknow", res));
                break;
            case 2:
                metaData = createItemMetadata(new VideoItem(id, "0", name,
                        "unknow", res));
                break;

            case 3:
                metaData = createItemMetadata(new AudioItem(id, "0", name,
                        "unknow", res));

                break;
            default:
                throw new IllegalArgumentException("UNKNOWN MEDIA TYPE");

        }
        LogUtil.i(TAG, "metadata: " + metaData);
        return metaData;
    }

    /**
     * Declares the default DIDL-Lite namespace plus the dc, upnp and dlna prefixes used by the
     * elements below.
     */
    private static final String DIDL_LITE_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?><DIDL-Lite"
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
    private static final String DIDL_LITE_FOOTER = "</DIDL-Lite>";

    /**
     * Builds the DIDL-Lite item XML by hand. The item id, parent id, title, creator, class, the
     * current date, and the first resource with its URI are written as the content of the res
     * element; the title and the URI are XML-escaped.
     */
    private String createItemMetadata(DIDLObject item) {
        StringBuilder metadata = new StringBuilder();
        metadata.append(DIDL_LITE_HEADER);
        // restricted is written as 1 or 0 from the item flag.
        metadata.append(String.format("<item id=\"%s\" parentID=\"%s\" restricted=\"%s\">",
                item.getId(), item.getParentID(), item.isRestricted() ? "1" : "0"));

        metadata.append(String.format("<dc:title>%s</dc:title>", TextUtils.htmlEncode(item.getTitle())));

        // Angle brackets in the creator become underscores instead of being escaped; a null
        // creator is written as the text null by String.format.
        String creator = item.getCreator();
        if (creator != null)
            creator = creator.replaceAll("<", "_").replaceAll(">", "_");
        metadata.append(String.format("<upnp:artist>%s</upnp:artist>", creator));
        metadata.append(String.format("<upnp:class>%s</upnp:class>", item.getClazz().getValue()));

        // Local time without a zone, in the order year-month-day then hour:minute:second.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        metadata.append(String.format("<dc:date>%s</dc:date>", date));

        Res res = item.getFirstResource();
        if (res != null) {
            // Absent attributes become empty strings, so the res tag may contain only spaces
            // between its name and the closing bracket, which is still valid XML.
            String protocolInfo = "";
            ProtocolInfo pi = res.getProtocolInfo();
            if (pi != null) {
                protocolInfo = String.format("protocolInfo=\"%s:%s:%s:%s\"",
                        pi.getProtocol(), pi.getNetwork(),
                        pi.getContentFormatMimeType(), pi.getAdditionalInfo());
            }
            LogUtil.i(TAG, "protocolinfo: " + protocolInfo);
            String resolution = "";
            if (res.getResolution() != null && res.getResolution().length() > 0) {
                resolution = String.format("resolution=\"%s\"", res.getResolution());
            }
            String duration = "";
            if (res.getDuration() != null && res.getDuration().length() > 0) {
                duration = String.format("duration=\"%s\"", res.getDuration());
            }
            metadata.append(String.format("<res %s %s %s>", protocolInfo, resolution, duration));
            // Escaping turns characters such as & in a query string into entities, so the URI does
            // not break the XML.
            metadata.append(TextUtils.htmlEncode(res.getValue()));
            metadata.append("</res>");
        }

        metadata.append("</item>");
        metadata.append(DIDL_LITE_FOOTER);
        return metadata.toString();
    }

    /**
     * Returns true when the action should not be sent. If currentState already equals the target
     * state, the callback gets onSuccess(null) as if the action had run; otherwise the connection
     * and service checks decide.
     */
    private boolean checkErrorBeforeExecute(int state, Service service,
                                            DLNAControlCallback callback) {
        if (currentState == state) {
            if (callback != null) callback.onSuccess(null);
            return true;
        }
        return checkErrorBeforeExecute(service, callback);
    }

    /**
     * An UNKNOWN state reports code DISCONNECTED, and a missing service reports ERROR. Both return
     * true, and the callback is optional.
     */
    private boolean checkErrorBeforeExecute(Service service, DLNAControlCallback callback) {
        if (currentState == UNKNOWN) {
            if (callback != null) callback.onFailure(null, DISCONNECTED, null);
            return true;
        } else if (service == null) {
            if (callback != null) callback.onFailure(null, ERROR, null);
            return true;
        }
        return false;
    }

    /**
     * The timer is stopped before disconnecting so no further polls are scheduled for the device
     * being left.
     */
    public void destroy() {
        stopRefreshTimer();
        disconnect();
    }

    /**
     * True only when a Play command succeeded and the latest poll also saw PLAYING.
     */
    public boolean isPlaying() {
        return (currentState == PLAY && mRendererState == TransportState.PLAYING);
    }

    /**
     * Broader than isPlaying: for example, currentState PLAY with the renderer at TRANSITIONING
     * counts as in playback, while a polled STOPPED does not unless the renderer state is PLAYING
     * or PAUSED_PLAYBACK.
     */
    public boolean isInPlayback(){
        return (mRendererState == TransportState.PLAYING ||
                        mRendererState == TransportState.PAUSED_PLAYBACK ||
                        (currentState == PLAY && mRendererState != TransportState.STOPPED));
    }

    /**
     * Relies on the code order: UNKNOWN (-1) and DISCONNECTED (6) give false, and CONNECTED (0)
     * through ERROR (5) give true.
     */
    public boolean isConnected() {
        return (currentState >= CONNECTED && currentState < DISCONNECTED);
    }

    public UpnpDeviceInfo getConnectedDevice() {
        return mDeviceInfo;
    }

    public void setCallback(CastKits.Callback callback) {
        mCallback = callback;
    }

    /**
     * Only changes the flag; the restart decision reads it when a PLAYING to STOPPED transition is
     * seen.
     */
    public void setLooping(boolean loop) {
        mIsLoop = loop;
    }

    public boolean isLooping() {
        return mIsLoop;
    }

}
