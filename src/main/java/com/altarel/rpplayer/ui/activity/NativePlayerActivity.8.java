package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.admobiletop.adsuyi.ad.ADSuyiNativeAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdNativeStyle;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;
import cn.admobiletop.adsuyi.util.ADSuyiAdUtil;
import cn.admobiletop.adsuyi.util.ADSuyiViewUtil;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.action.cloud.PlaybackURLRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import java.util.List;
import java.util.TimerTask;

public class NativePlayerActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {
    private static final String TAG;


    private int mVideoDuration;
    private final Handler mHandler = new Handler();

    private boolean isPausedByRingCall;
    private PlaybackState mPlaybackState;
    private UIMediaController mUiMediaController;
    private RelativeLayout mAdLayout;
    private ADSuyiNativeAd adSuyiNativeAd = null;
    private ADSuyiNativeAdInfo adSuyiNativeAdInfo = null;


    /**
     * Resolves a playable URL for the cloud item in the shared SourceContent. The result is
     * reported only by local broadcast, never by return value.
     */
    private static void doCloudPlaybackRequest(
            Activity ctx,
            MediaPlayerService.SourceContent content,
            long waittoken) {
        CloudMediaInfo.MediaItem item = content.getCloudItem();
        PlaybackURLRequest pburlReq = new PlaybackURLRequest(item);
        pburlReq.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                CloudFetchURLEntity urlentity = GsonUtil.fromJson(
                        response, CloudFetchURLEntity.class);
                String urlStr = urlentity.getUrl();
                if (StringUtil.isStringValid(urlStr)) {
                    // force the resolved URL onto https
                    if (urlStr.startsWith("http:")) {
                        urlStr = "https" + urlStr.substring(4);
                    }
                    // The player is told before the item is marked as played, so marking happens
                    // only on a valid URL.
                    notifyPlayer(urlStr, waittoken, code, "");
                    markCloudAsPlayed(item);
                } else {
                    // Toast is posted through runOnUiThread so it shows whichever thread delivers
                    // the response.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    ctx,
                                    "cloud URL is error, try it later",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    LogUtil.d(TAG, "cloud playback fail, not find url"
                            + " - body:" + response + " code=" + code);
                    // Failure is signalled by an empty URL plus a localized message. Success
                    // always carries an empty message.
                    notifyPlayer("", waittoken, code, ctx.getResources().getString(R.string.cloud_resolve_err));
                }
            }

            // Success and failure both go out as the same "nativeplayer.url.resolved" local
            // broadcast. The wait token and HTTP code pass through unchanged, so one receiver
            // handles both outcomes.
            private void notifyPlayer(String url, long tk, int code, String errMsg) {
                Intent intent = new Intent();
                intent.putExtra("nativeplayer.url.str", url);
                intent.putExtra("nativeplayer.url.code", code);
                intent.putExtra("nativeplayer.wait.token", tk);
                intent.putExtra("nativeplayer.url.errormsg", errMsg);
                intent.setAction("nativeplayer.url.resolved");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            }

            @Override
            public void error(String errmsg, int code) {
                LogUtil.d(TAG, "cloud playback fail, error msg:"
                        + errmsg + " code=" + code);
                // Transport errors use the same broadcast with an empty URL, so the waiting side
                // always gets exactly one reply per request.
                notifyPlayer("", waittoken, code, errmsg);
            }
        });
    }

    public static void startLocalCast(
            Fragment fragment,
            String filePath,
            int storageType,
            int mediaType,
            int requestCode,
            Cursor cursor) {
        FragmentActivity activity = fragment.getActivity();
        // If the connection check fails, nothing is started and no cast event is reported.
        if (!checkConnection(activity)) {
            return;
        }
        initLocalPlayerParams(cursor, mediaType, activity, filePath, storageType);
        EventTracker.getInstance().reportCast(RPSourceType.LOCAL);
        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(filePath));
        intent.putExtra("nativeplayer.cast.request", "reca-local");
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startPcCast(
            Activity activity,
            DevicePingEntity devInfo,
            DeviceMediaInfo.MediaInfo mediaEntity,
            int requestCode) {
        if (!checkConnection(activity)) {
            return;
        }

        // The source lives in the shared SourceContent singleton, not in the intent. The intent
        // carries only the file name as data and a request tag, so the singleton must be filled
        // before the activity starts.
        MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
        content.setPcItemInfo(devInfo, mediaEntity);
        content.updatePreviousVideoInfo();

        EventTracker.getInstance().reportCast(RPSourceType.PC);

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(mediaEntity.getFileName()));
        intent.putExtra("nativeplayer.cast.request", "reca-pc");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCloudCast(Fragment fragment, CloudMediaInfo.MediaItem mediaEntity, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if (!checkConnection(activity)) {
            return;
        }

        MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
        content.setCloudItem(mediaEntity);
        content.updatePreviousVideoInfo();
        // The offset is narrowed from long to int. Values beyond the int range do not survive the
        // cast.
        content.setResumeOffset((int) mediaEntity.getResumeOffset());

        EventTracker.getInstance().reportCast(RPSourceType.CLOUD);

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(mediaEntity.getFileName()));
        intent.putExtra("nativeplayer.cast.request", "reca-cloud");
        fragment.startActivityForResult(intent, requestCode);
    }



    /**
     * Any previous ad is cleared and released first, so at most one ADSuyiNativeAd is alive. If
     * loadSuccessShows is false, the received ad is only stored for a later showAd call.
     */
    private void loadAd(boolean loadSuccessShows) {
        closeAd();

        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Three quarters of the screen width, multiplied before dividing. Example: 1080 px gives
        // 810.
        int adwidth = width * 3 / 4 * 1;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(adwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.setLayoutParams(params);
        LogUtil.d(TAG, "loadAd call: width:" + width + " adw:" + adwidth + " den:" + density);
        adSuyiNativeAd = new ADSuyiNativeAd(this);
        ADSuyiExtraParams extraParams = new ADSuyiExtraParams.Builder()
                .adSize(new ADSuyiAdSize(adwidth, 0))
                .nativeAdMediaViewSize(new ADSuyiAdSize((int) (width - density * 24.0f)))
                .nativeAdPlayWithMute(Constants.NATIVE_AD_PLAY_WITH_MUTE)
                .nativeStyle(new ADSuyiAdNativeStyle(width / 3))
                .build();
        adSuyiNativeAd.setLocalExtraParams(extraParams);
        adSuyiNativeAd.setOnlySupportPlatform(Constants.NATIVE_AD_ONLY_SUPPORT_PLATFORM);
        adSuyiNativeAd.setListener(new ADSuyiNativeAdListener() {
            @Override
            public void onRenderFailed(ADSuyiNativeAdInfo adInfo, ADSuyiError error) {
                LogUtil.d(TAG, "onRenderFailed: " + error.toString());
            }

            @Override
            public void onAdReceive(List<ADSuyiNativeAdInfo> adInfoList) {
                LogUtil.d(TAG, "onAdReceive: " + adInfoList.size());

                if (adInfoList != null && adInfoList.size() > 0) {
                    // 加载广告成功
                    adSuyiNativeAdInfo = adInfoList.get(0);
                    if (loadSuccessShows) {
                        // 需要加载完成立刻显示
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        });
                    }
                }
            }

            @Override
            public void onAdExpose(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdExpose: " + adInfo.hashCode());
            }

            @Override
            public void onAdClick(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdClick: " + adInfo.hashCode());
            }

            @Override
            public void onAdClose(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdClose: " + adInfo.hashCode());
                // After the user closes the ad, it is released and a new one is requested after
                // 5000 ms. That new one shows as soon as it loads.
                closeAd();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "reload ad for user close");
                        loadAd(true);
                    }
                }, 5000);
            }

            @Override
            public void onAdFailed(ADSuyiError error) {
                if (error != null) {
                    LogUtil.d(TAG, "onAdFailed: " + error.toString());
                }
            }
        });
        // Only one ad is requested. onAdReceive keeps just the first entry anyway.
        adSuyiNativeAd.loadAd("YOUR_NATIVE_AD_ID", 1);

    }

    /**
     * Shows the stored ad only if it is still live and is a native express ad. Otherwise it logs
     * and returns, leaving mAdLayout untouched.
     */
    private void showAd() {
        // 如果当前获取到的广告信息已经被销毁
        if (ADSuyiAdUtil.adInfoIsRelease(adSuyiNativeAdInfo)) {
            LogUtil.d(TAG, "AD is released");
            return;
        }

        if (adSuyiNativeAdInfo == null) {
            LogUtil.d(TAG, "Cannot get AD. Please start AD request");
            return;
        }

        // 判断当前广告类型是否为原生模板广告，确保广告类型匹配
        if (!adSuyiNativeAdInfo.isNativeExpress()) {
            LogUtil.d(TAG, "Current AD is not native express AD. Using natvie express AD");
            return;
        }
        // 强转为模板广告信息
        ADSuyiNativeExpressAdInfo expressAdInfo = (ADSuyiNativeExpressAdInfo) adSuyiNativeAdInfo;
        // 获取模板广告View，需传一个父容器
        View view = expressAdInfo.getNativeExpressAdView(mAdLayout);

        // The view must be inside mAdLayout before render is called on that same container.
        ADSuyiViewUtil.addAdViewToAdContainer(mAdLayout, view);

        // 准备完毕，广告开始渲染
        expressAdInfo.render(mAdLayout);
    }

    /**
     * Clears the container and releases the loader. adSuyiNativeAdInfo stays set, which is why
     * showAd checks adInfoIsRelease first.
     */
    private void closeAd() {
        if (mAdLayout != null) {
            mAdLayout.removeAllViews();
        }
        releaseAd();
    }

    private void releaseAd() {
        if (adSuyiNativeAd != null) {
            adSuyiNativeAd.release();
            adSuyiNativeAd = null;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
    }

    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    /**
     * Playback is paused on ringing only if it was PLAYING, and the flag records that. Returning
     * to idle clears the flag but does not resume.
     */
    class OnePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogUtil.d(TAG, "[Listener] phone number:" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.d(TAG, "[Listener]waiting for disconnect:" + incomingNumber);
                    if (isPausedByRingCall) {
                        isPausedByRingCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.d(TAG, "[Listener] in call:" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.d(TAG, "[Listener] waiting for connect:" + incomingNumber);
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        isPausedByRingCall = true;
                        pause();
                    }
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Runs on the timer thread. Work is posted to mHandler so the seekbar is touched only on the
     * handler's thread.
     */
    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // While mUiMediaController reports active, this task leaves the seekbar alone.
                    if (mUiMediaController.isActive()) {
                        return;
                    }
                    int currentPos = getCurrentPosition();
                    updateSeekbar(currentPos, mVideoDuration);
                }
            });
        }
    }

    /**
     * Posts the hide to mHandler because view visibility must not change from the timer thread.
     */
    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateControllersVisibility(false);
                }
            });
        }
    }

    enum GestureFlag {
        GESTURE_FLAG_NONE,
        GESTURE_FLAG_BRIGHT,
        GESTURE_FLAG_PROGRESS,
        GESTURE_FLAG_VOLUME;
    }

    public interface PromptCallback {
        void allow();

        void deny();
    }
}
