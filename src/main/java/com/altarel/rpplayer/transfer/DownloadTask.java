/*
 * Fetches one video, from the cloud or from a PC, into the app folder and reports each stage to
 * TransferCentre. start() asks the server for a download URL, and its answer arrives on the
 * request's callback thread. fetchLater then moves the transfer onto TransferCentre.EXECUTOR,
 * where fetch picks a free file name, streams the body into a ".part" file and renames it once the
 * body is read. The worker thread writes the volatile fields while cancel() may be called from any
 * thread. The success, failure and cancel paths each end with onDownloadEnd.
 */
package com.altarel.rpplayer.transfer;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one cloud or PC video into the app's folder ("Download", or "Share" for a download
 * made to share the file). The URL comes from DownloadURLRequest / PCDownloadURLRequest; the file
 * is written as "<name>.part" and renamed when complete. TransferCentre runs it and is told of
 * its progress and end.
 */
public class DownloadTask {

    private static final String TAG = "DownloadTask";

    public interface StatusListener {
        void complete(DownloadTask task);

        /**
         * @param msgId string resource of the message to show
         */
        void error(DownloadTask task, int msgId);

        /**
         * @param progress 0..1
         */
        void progress(DownloadTask task, float progress);
    }

    // no call timeout: a big file takes as long as it takes
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final TransferCentre mCentre;
    /**
     * The constructor sets either mCloudItem or the pair mDevice/mPcItem, never both. getKey,
     * getDuration and getFileName pick the source by testing mPcItem for null.
     */
    private final CloudMediaInfo.MediaItem mCloudItem;
    private final DevicePingEntity mDevice;
    private final DeviceMediaInfo.MediaInfo mPcItem;
    private final boolean mForShare;
    /**
     * TransferTask row, -1 for a share download.
     */
    final long mTaskId;
    /**
     * DownloadMediaInfo row, -1 for a share download.
     */
    long mRecordId = -1;
    /**
     * Set on the share download only; the one who waits for the file.
     */
    StatusListener mOwnerListener;

    /**
     * Percent from 0 to 100 for getDownloadProgress, or -1 while the content length is unknown.
     * Listeners get a 0..1 fraction instead.
     */
    private volatile float mProgress = 0;
    private volatile boolean mCancelled = false;
    /**
     * Set only while fetch runs an HTTP call, so cancel() can abort a blocking read. Cleared in
     * fetch's finally block.
     */
    private volatile Call mCall;
    /**
     * Written on the worker thread once uniqueFile has chosen the name, and read by TransferCentre
     * for the history row and the library entry.
     */
    private volatile String mDownloadPath;

    DownloadTask(TransferCentre centre, CloudMediaInfo.MediaItem item, long taskId, boolean forShare) {
        mCentre = centre;
        mCloudItem = item;
        mDevice = null;
        mPcItem = null;
        mTaskId = taskId;
        mForShare = forShare;
    }

    DownloadTask(TransferCentre centre, DevicePingEntity device, DeviceMediaInfo.MediaInfo item, long taskId,
                 boolean forShare) {
        mCentre = centre;
        mCloudItem = null;
        mDevice = device;
        mPcItem = item;
        mTaskId = taskId;
        mForShare = forShare;
    }

    /**
     * @return percent 0..100, negative while the size is unknown
     */
    public float getDownloadProgress() {
        return mProgress;
    }

    /**
     * Stops the download and drops the partial file; the task then ends as cancelled.
     */
    public void cancel() {
        LogUtil.i(TAG, "cancel " + getKey());
        // The flag is set before the call is cancelled. fetch checks the flag again after storing
        // mCall, so a cancel on either side of that store still stops the request.
        mCancelled = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    public boolean isForShare() {
        return mForShare;
    }

    /**
     * Where the file is written; null until the URL is resolved.
     */
    public String getDownloadPath() {
        return mDownloadPath;
    }

    /**
     * The PC's instance id, null for a cloud download.
     */
    public String getDownloadInstance() {
        return mDevice == null ? null : mDevice.getInstanceId();
    }

    /**
     * The PC item, null for a cloud download.
     */
    public DeviceMediaInfo.MediaInfo getPcMediaInfo() {
        return mPcItem;
    }

    CloudMediaInfo.MediaItem getCloudItem() {
        return mCloudItem;
    }

    DevicePingEntity getDevice() {
        return mDevice;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Cloud: the media id; PC: instance id + item id (TransferManager's keys).
     */
    public String getKey() {
        // For a PC item this yields instance id followed by item id, the same string addPcDownload
        // stores as the TransferTask TID.
        return mPcItem == null ? mCloudItem.getMediaId() : mDevice.getInstanceId() + mPcItem.getId();
    }

    long getDuration() {
        return mPcItem == null ? mCloudItem.getDuration() : mPcItem.getDuration();
    }

    /**
     * Asks for the download URL, then fetches the file on the centre's worker threads.
     */
    void start() {
        // A task cancelled while it waited in the queue ends here with msgId 0, before any URL
        // request is made.
        if (mCancelled) {
            mCentre.onDownloadEnd(this, TransferHistory.STATUS_CANCELLED, 0);
            return;
        }
        if (mCloudItem != null) {
            final DownloadURLRequest request = new DownloadURLRequest(mCloudItem);
            request.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String result, int code) {
                    CloudFetchURLEntity entity = parse(result, CloudFetchURLEntity.class);
                    // A body that does not parse becomes null in parse(), so it fails the same way
                    // as an answer with no usable URL.
                    if (entity == null || !StringUtil.isStringValid(entity.getUrl())) {
                        mCentre.onDownloadEnd(DownloadTask.this, TransferHistory.STATUS_FAILED,
                                R.string.transfer_download_failed);
                        return;
                    }
                    // request.isTranscode() decides whether the saved file's extension is forced
                    // to ".mp4".
                    fetchLater(entity.getUrl(), request.isTranscode());
                }

                @Override
                public void error(String msg, int code) {
                    LogUtil.w(TAG, "download url failed: " + code + " " + msg);
                    mCentre.onDownloadEnd(DownloadTask.this, TransferHistory.STATUS_FAILED, errorMessage(code));
                }
            });
        } else {
            new PCDownloadURLRequest(mDevice, mPcItem, false).fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String result, int code) {
                    DevicePlaybackUrlEntity entity = parse(result, DevicePlaybackUrlEntity.class);
                    if (entity == null || !StringUtil.isStringValid(entity.getUrl())) {
                        mCentre.onDownloadEnd(DownloadTask.this, TransferHistory.STATUS_FAILED,
                                R.string.transfer_download_failed);
                        return;
                    }
                    // The PC answers with a path only. It is joined to the PC's IP address over
                    // plain HTTP, and the name is never forced to ".mp4".
                    fetchLater("http://" + mDevice.getInstanceIp() + entity.getUrl(), false);
                }

                @Override
                public void error(String msg, int code) {
                    LogUtil.w(TAG, "pc download url failed: " + code + " " + msg);
                    mCentre.onDownloadEnd(DownloadTask.this, TransferHistory.STATUS_FAILED, errorMessage(code));
                }
            });
        }
    }

    private void fetchLater(final String url, final boolean toMp4) {
        // the request's thread belongs to the shared dispatcher: the file is read elsewhere
        TransferCentre.EXECUTOR.execute(() -> fetch(url, toMp4));
    }

    private void fetch(String url, boolean toMp4) {
        // Share downloads go to "Share" and the others to "Download", both under the app's default
        // location. mkdirs does nothing when the folder exists.
        File folder = new File(FileUtil.getAPPDefaultLocation(), mForShare ? "Share" : "Download");
        folder.mkdirs();
        String name = getFileName();
        if (toMp4) {
            int dot = name.lastIndexOf('.');
            // "clip.mkv" becomes "clip.mp4". A name with no dot, or only a leading dot, keeps its
            // whole text: "clip" becomes "clip.mp4".
            name = (dot > 0 ? name.substring(0, dot) : name) + ".mp4";
        }
        File target = new File(folder, name);
        // A share download whose file already exists ends as done at once. onDownloadRunning is
        // not called and nothing is fetched.
        if (mForShare && target.isFile()) {
            // shared before: the whole file is there already
            mDownloadPath = target.getPath();
            mProgress = 100;
            mCentre.onDownloadEnd(this, TransferHistory.STATUS_DONE, 0);
            return;
        }
        // From here on the name is reserved by its ".part" file, so a second download of the same
        // name gets "name (1)".
        target = uniqueFile(folder, name);
        mDownloadPath = target.getPath();
        File part = new File(target.getPath() + ".part");
        // Records the final path and the downloading status in history before any byte arrives.
        mCentre.onDownloadRunning(this);

        LogUtil.i(TAG, "download " + url + " -> " + target.getPath());
        try {
            Call call = sHttpClient.newCall(new Request.Builder().url(url).build());
            mCall = call;
            // Covers a cancel() that ran before mCall was stored. execute() on a cancelled call
            // throws IOException, which leads to the catch below.
            if (mCancelled) {
                call.cancel();
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // contentLength() is -1 when the server sends no length. The loop then sets
                // mProgress to -1 and sends no progress callbacks.
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (mCancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            mProgress = done * 100f / total;
                            // Callbacks fire only when the whole percent changes. With total 10
                            // MiB and 64 KiB reads, the first read gives 0.625 (int 0, reported),
                            // the second 1.25 (reported) and the third 1.875 (skipped). There are
                            // at most about 101 callbacks, whatever the file size.
                            if ((int) mProgress != lastPercent) {
                                lastPercent = (int) mProgress;
                                mCentre.onDownloadProgress(this, done / (float) total);
                            }
                        } else {
                            mProgress = -1;
                        }
                    }
                }
            }
            // Catches a cancel that lands after the last read, so a cancelled body is not renamed
            // into place.
            if (mCancelled) {
                throw new IOException("cancelled");
            }
            // The final name appears only after the whole body is written, so a partial file only
            // ever exists under ".part".
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part.getPath());
            }
            mProgress = 100;
            mCentre.onDownloadEnd(this, TransferHistory.STATUS_DONE, 0);
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.w(TAG, "download " + getKey() + " stopped: " + e.getMessage());
            part.delete();
            // The status is CANCELLED if cancel() was called and FAILED otherwise. The message id
            // is always the generic one, and onDownloadEnd passes it to listeners only for FAILED.
            mCentre.onDownloadEnd(this, mCancelled ? TransferHistory.STATUS_CANCELLED : TransferHistory.STATUS_FAILED,
                    R.string.transfer_download_failed);
        } finally {
            // Runs on every exit, so a later cancel() finds no finished call to cancel.
            mCall = null;
        }
    }

    private String getFileName() {
        String name = mPcItem == null ? mCloudItem.getFileName() : mPcItem.getFileName();
        if (!StringUtil.isStringValid(name)) {
            String title = mPcItem == null ? mCloudItem.getTitle() : mPcItem.getTitle();
            // If the file name is empty, the title plus ".mp4" is used, or "video.mp4" when the
            // title is empty too.
            name = (StringUtil.isStringValid(title) ? title : "video") + ".mp4";
        }
        // a name, never a path
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * "a.mp4", then "a (1).mp4", "a (2).mp4" ... whichever is free. Its ".part" file is created
     * here, so two downloads never pick the same name.
     */
    private static synchronized File uniqueFile(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits the name. ".hidden" is all base, so its next
        // candidate is ".hidden (1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // A name is taken if the file or its ".part" exists. With "a.mp4" and "a (1).mp4.part"
        // present, the loop returns "a (2).mp4". The method is static and synchronized, so tasks
        // running at the same time check and reserve one after another.
        for (int i = 1; file.exists() || new File(file.getPath() + ".part").exists(); i++) {
            file = new File(folder, base + " (" + i + ")" + ext);
        }
        try {
            // Creating the ".part" file is the reservation. If it fails the failure is only logged
            // and the name is still returned.
            new File(file.getPath() + ".part").createNewFile();
        } catch (IOException e) {
            LogUtil.w(TAG, "cannot create " + file.getPath() + ".part");
        }
        return file;
    }

    private static <T> T parse(String json, Class<T> cls) {
        try {
            // Only JsonSyntaxException is turned into null. Both callers treat null the same as a
            // missing URL.
            return GsonUtil.fromJson(json, cls);
        } catch (JsonSyntaxException e) {
            LogUtil.w(TAG, "bad answer: " + json);
            return null;
        }
    }

    /**
     * Maps a URL-request error code to a message. Timeout and unknown host share the network-error
     * text, and every other code gets the generic download failure.
     */
    static int errorMessage(int code) {
        switch (code) {
            case RPCoreRequest.HTTP_CODE_UNSUPPORTED_VIDEO_ERROR:
                return R.string.transfer_unsupported_file;
            case RPCoreRequest.HTTP_UNAUTHORIZED_ERROR:
                return R.string.transfer_unauthorized;
            case RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR:
            case RPCoreRequest.HTTP_CODE_UNKNOWN_HOST_ERROR:
                return R.string.transfer_network_error;
            default:
                return R.string.transfer_download_failed;
        }
    }
}
