/*
 * Sends one local file as a raw octet-stream body: to the cloud when no device is given, otherwise
 * to that PC. It reports back to TransferCentre that it is running once sending begins, then
 * reports progress at most once per whole percent, then reports an end with a status code and a
 * message resource. Cancelling only sets a flag. The body checks that flag between chunks and
 * aborts the write, and the end status then reads cancelled instead of failed.
 */
package com.altarel.rpplayer.transfer;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.cloud.CloudUploadRequest;
import com.altarel.rpplayer.http.action.device.PCUploadRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Uploads one phone video to the cloud (CloudUploadRequest) or to a PC (PCUploadRequest), counting
 * the bytes sent. TransferCentre runs it and is told of its progress and end.
 */
public class UploadTask {

    private static final String TAG = "UploadTask";

    public interface StatusListener {
        void complete(UploadTask task);

        /**
         * @param msgId string resource of the message to show
         */
        void error(UploadTask task, int msgId);

        /**
         * @param progress percent 0..100
         */
        void progress(UploadTask task, float progress);
    }

    private final TransferCentre mCentre;
    private final String mPath;
    /**
     * The target PC, null for the cloud.
     */
    private final DevicePingEntity mDevice;
    /**
     * TransferTask row.
     */
    final long mTaskId;
    /**
     * DownloadMediaInfo row.
     */
    long mRecordId = -1;
    /**
     * The new cloud item once the cloud has it.
     */
    CloudMediaInfo.MediaItem mCloudItem;

    /**
     * Volatile so a read from another thread sees the latest value written while sending.
     */
    private volatile float mProgress = 0;
    /**
     * Set by cancel from any thread and polled by FileBody before each chunk is written.
     */
    private volatile boolean mCancelled = false;

    UploadTask(TransferCentre centre, String path, DevicePingEntity device, long taskId) {
        mCentre = centre;
        mPath = path;
        mDevice = device;
        mTaskId = taskId;
    }

    /**
     * @return percent 0..100
     */
    public float getUploadProgress() {
        return mProgress;
    }

    /**
     * Stops sending; the task then ends as cancelled.
     */
    public void cancel() {
        LogUtil.i(TAG, "cancel " + mPath);
        mCancelled = true;
    }

    /**
     * The local file.
     */
    public String getUploadSource() {
        return mPath;
    }

    public boolean isCloudUpload() {
        return mDevice == null;
    }

    DevicePingEntity getDevice() {
        return mDevice;
    }

    String getName() {
        return new File(mPath).getName();
    }

    boolean isCancelled() {
        return mCancelled;
    }

    void start() {
        File file = new File(mPath);
        // A task that was cancelled before it started, or whose path is missing or not a regular
        // file, ends at once without any request. Its status is cancelled or failed accordingly.
        if (mCancelled || !file.isFile()) {
            mCentre.onUploadEnd(this, mCancelled ? TransferHistory.STATUS_CANCELLED : TransferHistory.STATUS_FAILED,
                    R.string.transfer_upload_failed);
            return;
        }
        mCentre.onUploadRunning(this);
        RequestBody body = new FileBody(file);
        RPCoreRequest.Executor executor = new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                LogUtil.i(TAG, "uploaded " + mPath);
                // Only a cloud upload parses the reply into the new item. A reply that cannot be
                // parsed still counts as done, with mCloudItem left null.
                if (mDevice == null) {
                    try {
                        mCloudItem = GsonUtil.fromJson(result, CloudMediaInfo.MediaItem.class);
                    } catch (JsonSyntaxException e) {
                        LogUtil.w(TAG, "bad answer: " + result);
                    }
                }
                // Forces 100 for the last reading, whatever the counted bytes reached.
                mProgress = 100;
                mCentre.onUploadEnd(UploadTask.this, TransferHistory.STATUS_DONE, 0);
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.w(TAG, "upload " + mPath + " stopped: " + code + " " + msg);
                // An authorization failure gets its own message; every other error shares the
                // generic one. A set cancel flag turns the status into cancelled whatever the
                // code.
                int msgId = code == RPCoreRequest.HTTP_UNAUTHORIZED_ERROR ? R.string.transfer_unauthorized
                        : R.string.transfer_upload_failed;
                mCentre.onUploadEnd(UploadTask.this,
                        mCancelled ? TransferHistory.STATUS_CANCELLED : TransferHistory.STATUS_FAILED, msgId);
            }
        };
        if (mDevice == null) {
            new CloudUploadRequest(mPath, body).fetchDataByPost(executor);
        } else {
            new PCUploadRequest(mDevice, mPath, body).fetchDataByPost(executor);
        }
    }

    /**
     * The file's bytes; stops with an IOException once the task is cancelled.
     */
    private class FileBody extends RequestBody {
        private final File mFile;

        FileBody(File file) {
            mFile = file;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public boolean isOneShot() {
            // a cancelled upload must not be sent again
            return true;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Progress example: a 1,000,000-byte file sends 65,536 bytes in the first chunk,
            // giving 6.55 percent. Its integer part, 6, differs from -1, so the centre hears 6.55.
            // The next chunk gives 13.1 and is reported too, while further chunks inside the same
            // whole percent are not reported.
            long total = mFile.length();
            long sent = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(mFile)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so only the chunk already read is dropped, and
                    // the request stops with an IOException.
                    if (mCancelled) {
                        throw new IOException("cancelled");
                    }
                    sink.write(buffer, 0, n);
                    sent += n;
                    // A zero length would divide by zero, so progress stays 0 in that case.
                    mProgress = total > 0 ? sent * 100f / total : 0;
                    if ((int) mProgress != lastPercent) {
                        lastPercent = (int) mProgress;
                        mCentre.onUploadProgress(UploadTask.this, mProgress);
                    }
                }
            }
        }
    }
}
