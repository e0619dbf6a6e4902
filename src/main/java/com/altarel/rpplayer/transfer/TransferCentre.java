/*
 * Runs every download and upload through one persistent first-in, first-out queue with a
 * concurrency cap. The add methods write a history row through TransferHistory and a TransferTask
 * row holding the entry as JSON, then call schedule(). schedule() turns entries at the front of
 * mQueue into DownloadTask or UploadTask objects while fewer than limit() run. The tasks report
 * back through the running, progress and end methods, which update history, delete the task row,
 * free the slot and call schedule() again. mQueue, mDownloads and mUploads are guarded by this
 * object's monitor, and restore() reloads leftover rows at construction.
 */
package com.altarel.rpplayer.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.provider.DBHelper;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The transfer queue. Downloads and uploads wait here (one TransferTask row each, so the queue
 * outlives the app) until fewer than UPDW_MAX_TASK_LIMIT transfers run, then start in the order
 * they were added. Each transfer keeps its history row (TransferHistory) up to date.
 * A download made to share a file skips the queue.
 */
public class TransferCentre {

    private static final String TAG = "TransferCentre";

    /**
     * A cached pool shared with DownloadTask. It runs file fetches and the schedule() after
     * restore, adding a thread for each job that runs at the same time.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    // TransferTask.TYPE
    private static final int TYPE_CLOUD_DOWNLOAD = 1;
    private static final int TYPE_PC_DOWNLOAD = 2;
    private static final int TYPE_CLOUD_UPLOAD = 3;
    private static final int TYPE_PC_UPLOAD = 4;
    // TransferTask.STATUS
    private static final int TASK_QUEUED = 0;
    /**
     * Set by schedule(). restore() still turns such rows back into queued entries, so a transfer
     * cut off mid-run waits again in the next process.
     */
    private static final int TASK_RUNNING = 1;

    /**
     * Called (on any thread) whenever a download or upload starts.
     */
    public interface OnTaskStartListener {
        void onTaskStart();
    }

    /**
     * A download joins (onAdd) or leaves (onRemove) the queue. The arguments are the media id, then
     * the task id for the cloud or the PC's instance id for a PC.
     */
    public interface OnDownloadTaskListener {
        void onAdd(String mediaId, String taskId);

        void onRemove(String mediaId, String taskId);
    }

    /**
     * An upload is queued, starts, and ends.
     */
    public interface OnUploadTaskListener {
        void onAdd(String path, String name);

        void onStart(String path, String name);

        void onRemove(String path, String name);
    }

    /**
     * A queued transfer, kept as JSON in its TransferTask row.
     */
    private static class Entry {
        /**
         * Gson skips transient fields, so the id is not in the JSON. restore() takes it from the
         * row's ID column instead.
         */
        transient long id;
        int type;
        /**
         * The history row's id. It is serialised so that a restored entry still updates the same
         * history row.
         */
        long recordId;
        CloudMediaInfo.MediaItem cloudItem;
        DevicePingEntity device;
        DeviceMediaInfo.MediaInfo pcItem;
        /**
         * The source file of an upload. It stays null for downloads, so the code tests
         * isDownload() before using it.
         */
        String path;

        boolean isDownload() {
            return type == TYPE_CLOUD_DOWNLOAD || type == TYPE_PC_DOWNLOAD;
        }
    }

    private static TransferCentre mInstance;

    private final Context mContext;
    private final SQLiteDatabase mDatabase;
    private final TransferHistory mHistory;
    private final Gson mGson = new Gson();

    /**
     * Holds only transfers that wait. Running ones sit in mDownloads and mUploads, whose combined
     * size is checked against limit().
     */
    private final LinkedList<Entry> mQueue = new LinkedList<>();
    private final List<UploadTask> mUploads = new ArrayList<>();
    /**
     * Filled only by schedule(), so share downloads never appear here and never take a slot.
     */
    private final List<DownloadTask> mDownloads = new ArrayList<>();

    private OnTaskStartListener mTaskStartListener;
    private OnDownloadTaskListener mCloudDownloadListener;
    private OnDownloadTaskListener mPcDownloadListener;
    private OnUploadTaskListener mUploadListener;
    private DownloadTask.StatusListener mDownloadStatusListener;
    /**
     * Compared by identity in getDownloadStatusListener, so only this exact task object reaches
     * mDownloadStatusListener.
     */
    private DownloadTask mListenedDownload;
    private UploadTask.StatusListener mUploadStatusListener;
    private UploadTask mListenedUpload;

    private TransferCentre(Context context) {
        mContext = context.getApplicationContext();
        // The database is opened once and kept for the singleton's life. restore() runs here, so
        // the queue is already loaded when getInstance returns.
        mDatabase = new DBHelper(mContext, null).getWritableDatabase();
        mHistory = TransferHistory.getInstance(mContext);
        restore();
    }

    public static synchronized TransferCentre getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TransferCentre(context);
        }
        return mInstance;
    }

    /**
     * Each register method fills a single slot: a new listener replaces the old one and null
     * removes it. Readers copy the field to a local before calling it.
     */
    public void registerTaskStartListener(OnTaskStartListener listener) {
        mTaskStartListener = listener;
    }

    public void registerCloudDownloadListener(OnDownloadTaskListener listener) {
        mCloudDownloadListener = listener;
    }

    public void registerPcDownloadListener(OnDownloadTaskListener listener) {
        mPcDownloadListener = listener;
    }

    public void registerOnUploadListener(OnUploadTaskListener listener) {
        mUploadListener = listener;
    }

    /**
     * One listener for one running download; (null, null) clears it.
     */
    public synchronized void registerDownloadStatusListener(DownloadTask.StatusListener listener, DownloadTask task) {
        mDownloadStatusListener = listener;
        mListenedDownload = task;
    }

    /**
     * One listener for one running upload; (null, null) clears it.
     */
    public synchronized void registerUploadStatusListener(UploadTask.StatusListener listener, UploadTask task) {
        mUploadStatusListener = listener;
        mListenedUpload = task;
    }

    /**
     * A running upload of the file.
     *
     * @param device a PC's instance id, or null for any target
     */
    public synchronized UploadTask getUploadTask(String device, String path) {
        // A null device matches any target. If "/a.mp4" is uploading to one PC,
        // getUploadTask(null, "/a.mp4") finds it, while getAccurateUploadTask(null, "/a.mp4")
        // looks for a cloud upload only and does not.
        for (UploadTask task : mUploads) {
            if (task.getUploadSource().equals(path)
                    && (device == null || (task.getDevice() != null && device.equals(task.getDevice().getInstanceId())))) {
                return task;
            }
        }
        return null;
    }

    /**
     * The running upload of the file to exactly this target.
     *
     * @param instanceId a PC's instance id, or null for the cloud
     */
    public synchronized UploadTask getAccurateUploadTask(String instanceId, String path) {
        for (UploadTask task : mUploads) {
            String target = task.getDevice() == null ? null : task.getDevice().getInstanceId();
            if (task.getUploadSource().equals(path)
                    && (instanceId == null ? target == null : instanceId.equals(target))) {
                return task;
            }
        }
        return null;
    }

    public synchronized boolean hasUploadInQueue(String path) {
        for (Entry entry : mQueue) {
            // Matches the path for any target, cloud or PC. The private overload below also
            // requires the same target.
            if (!entry.isDownload() && entry.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasPcDownloadInQueue(String instanceId, String mediaId) {
        for (Entry entry : mQueue) {
            // A queued PC download matches only when both the instance id and the item id are
            // equal.
            if (entry.type == TYPE_PC_DOWNLOAD && entry.device.getInstanceId().equals(instanceId)
                    && entry.pcItem.getId().equals(mediaId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasCloudDownloadInQueue(String mediaId) {
        for (Entry entry : mQueue) {
            if (entry.type == TYPE_CLOUD_DOWNLOAD && entry.cloudItem.getMediaId().equals(mediaId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the download of a cloud video.
     *
     * @return the transfer's id, -1 when it is queued or running already
     */
    public long addCloudDownload(CloudMediaInfo.MediaItem item) {
        Entry entry = new Entry();
        synchronized (this) {
            // Both the running map and the queue are checked under the lock, so of two calls
            // racing with one media id, the second gets -1.
            if (TransferManager.getInstance().getCloudDownloadTask(item.getMediaId()) != null
                    || hasCloudDownloadInQueue(item.getMediaId())) {
                return -1;
            }
            entry.type = TYPE_CLOUD_DOWNLOAD;
            entry.cloudItem = item;
            ContentValues values = new ContentValues();
            // For a cloud download the media id goes into both MIID and MEDIAID.
            values.put(TableSchema.DOWNLOADMEDIAINFO.SOURCE, TransferHistory.SOURCE_DOWNLOAD);
            values.put(TableSchema.DOWNLOADMEDIAINFO.MIID, item.getMediaId());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MEDIAID, item.getMediaId());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MITITLE, item.getTitle());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, TransferHistory.STATUS_DOWNLOAD_QUEUED);
            enqueue(entry, values, null, item.getMediaId());
        }
        // The listener is copied and called after the lock is released. onAdd gets the new
        // TransferTask id as a string.
        OnDownloadTaskListener listener = mCloudDownloadListener;
        if (listener != null) {
            listener.onAdd(item.getMediaId(), String.valueOf(entry.id));
        }
        // If a slot is free, this call may start the new entry before its id is returned.
        schedule();
        return entry.id;
    }

    /**
     * Queues the download of a PC video.
     *
     * @return the transfer's id, -1 when it is queued or running already
     */
    public long addPcDownload(DevicePingEntity device, DeviceMediaInfo.MediaInfo item) {
        Entry entry = new Entry();
        synchronized (this) {
            if (TransferManager.getInstance().getPcDownloadTask(device.getInstanceId(), item) != null
                    || hasPcDownloadInQueue(device.getInstanceId(), item.getId())) {
                return -1;
            }
            entry.type = TYPE_PC_DOWNLOAD;
            entry.device = device;
            entry.pcItem = item;
            ContentValues values = new ContentValues();
            values.put(TableSchema.DOWNLOADMEDIAINFO.SOURCE, TransferHistory.SOURCE_DOWNLOAD);
            values.put(TableSchema.DOWNLOADMEDIAINFO.MIID, item.getId());
            // MEDIAID "-1" marks a PC source, and the item id is stored in MIID and ASSETID.
            values.put(TableSchema.DOWNLOADMEDIAINFO.MEDIAID, "-1");
            values.put(TableSchema.DOWNLOADMEDIAINFO.ASSETID, item.getId());
            values.put(TableSchema.DOWNLOADMEDIAINFO.INSTANCE_ID, device.getInstanceId());
            values.put(TableSchema.DOWNLOADMEDIAINFO.INSTANCE_NAME, device.getInstanceName());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MITITLE, item.getTitle());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, TransferHistory.STATUS_DOWNLOAD_QUEUED);
            // The TID is instance id plus item id, the same string as DownloadTask.getKey for this
            // item.
            enqueue(entry, values, device.getInstanceId(), device.getInstanceId() + item.getId());
        }
        OnDownloadTaskListener listener = mPcDownloadListener;
        if (listener != null) {
            listener.onAdd(item.getId(), device.getInstanceId());
        }
        schedule();
        return entry.id;
    }

    /**
     * Queues the upload of a phone video.
     *
     * @param device the target PC, or null for the cloud
     * @return the transfer's id, -1 when it is queued or running already
     */
    public long addUpload(String path, DevicePingEntity device) {
        Entry entry = new Entry();
        String instanceId = device == null ? null : device.getInstanceId();
        synchronized (this) {
            // Duplicates are judged per target, so one file can wait once for the cloud and once
            // for each PC.
            if (getAccurateUploadTask(instanceId, path) != null || hasUploadInQueue(instanceId, path)) {
                return -1;
            }
            entry.type = device == null ? TYPE_CLOUD_UPLOAD : TYPE_PC_UPLOAD;
            entry.device = device;
            entry.path = path;
            ContentValues values = new ContentValues();
            values.put(TableSchema.DOWNLOADMEDIAINFO.SOURCE, TransferHistory.SOURCE_UPLOAD);
            // A cloud upload starts with an empty MEDIAID, which onUploadEnd fills with the
            // uploaded item's media id. A PC upload gets "-1".
            values.put(TableSchema.DOWNLOADMEDIAINFO.MEDIAID, device == null ? "" : "-1");
            values.put(TableSchema.DOWNLOADMEDIAINFO.INSTANCE_ID, instanceId);
            values.put(TableSchema.DOWNLOADMEDIAINFO.INSTANCE_NAME, device == null ? null : device.getInstanceName());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MITITLE, new File(path).getName());
            values.put(TableSchema.DOWNLOADMEDIAINFO.MIURL, path);
            values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, TransferHistory.STATUS_UPLOAD_QUEUED);
            enqueue(entry, values, instanceId, path);
        }
        OnUploadTaskListener listener = mUploadListener;
        if (listener != null) {
            listener.onAdd(path, new File(path).getName());
        }
        schedule();
        return entry.id;
    }

    /**
     * Starts at once, outside the queue, a download into the share folder. It leaves no history.
     *
     * @param owner told when the file is there (or not)
     */
    public DownloadTask startShareDownload(CloudMediaInfo.MediaItem cloudItem, DevicePingEntity device,
                                           DeviceMediaInfo.MediaInfo pcItem, DownloadTask.StatusListener owner) {
        // With task id -1, the task is never placed in the queue, mDownloads or TransferManager.
        // It does not count against limit() and can be stopped only through its own cancel().
        DownloadTask task = cloudItem != null ? new DownloadTask(this, cloudItem, -1, true)
                : new DownloadTask(this, device, pcItem, -1, true);
        task.mOwnerListener = owner;
        task.start();
        return task;
    }

    /**
     * Cancels a queued or running transfer.
     *
     * @param taskId the TransferTask row (DownloadMediaInfo.task_id)
     */
    public void cancelTask(long taskId) {
        Entry removed = null;
        synchronized (this) {
            // A queued entry is removed here and cleaned up below, since no task exists yet to do
            // it.
            for (Iterator<Entry> it = mQueue.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if (entry.id == taskId) {
                    it.remove();
                    removed = entry;
                    break;
                }
            }
            // A running transfer only gets cancel(). Its own end call later records CANCELLED,
            // deletes the row and frees the slot. An id found nowhere changes nothing.
            if (removed == null) {
                for (DownloadTask task : mDownloads) {
                    if (task.mTaskId == taskId) {
                        task.cancel();
                        return;
                    }
                }
                for (UploadTask task : mUploads) {
                    if (task.mTaskId == taskId) {
                        task.cancel();
                        return;
                    }
                }
                return;
            }
            // The task row goes, and history shows CANCELLED. The listener is told after the lock
            // is released.
            deleteTaskRow(taskId);
            mHistory.updateStatus(removed.recordId, TransferHistory.STATUS_CANCELLED);
        }
        notifyQueueLeft(removed);
    }

    /*------------------------------ called by the tasks ------------------------------*/

    void onDownloadRunning(DownloadTask task) {
        // A share download has no history row: its mRecordId stays -1.
        if (task.isForShare()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, TransferHistory.STATUS_DOWNLOADING);
        values.put(TableSchema.DOWNLOADMEDIAINFO.MIURL, task.getDownloadPath());
        // Stores the path chosen by uniqueFile, which may carry a " (n)" suffix.
        mHistory.update(task.mRecordId, values);
    }

    void onDownloadProgress(DownloadTask task, float progress) {
        // progress is a fraction from 0 to 1. The registered listener hears it only for its own
        // task, while the owner of a share download hears every update.
        DownloadTask.StatusListener listener = getDownloadStatusListener(task);
        if (listener != null) {
            listener.progress(task, progress);
        }
        if (task.mOwnerListener != null) {
            task.mOwnerListener.progress(task, progress);
        }
    }

    void onDownloadEnd(DownloadTask task, int status, int msgId) {
        // A cancel that loses the race to completion leaves DONE in place. Any other end of a
        // cancelled task, such as FAILED from the IOException a cancelled call throws, becomes
        // CANCELLED.
        if (status != TransferHistory.STATUS_DONE && task.isCancelled()) {
            status = TransferHistory.STATUS_CANCELLED;
        }
        LogUtil.i(TAG, "download " + task.getKey() + " ended: " + status);
        DownloadTask.StatusListener listener = getDownloadStatusListener(task);
        if (!task.isForShare()) {
            mHistory.updateStatus(task.mRecordId, status);
            synchronized (this) {
                deleteTaskRow(task.mTaskId);
                // Removing the task from mDownloads frees the slot that schedule() below refills.
                mDownloads.remove(task);
            }
            TransferManager.getInstance().remove(task);
            if (status == TransferHistory.STATUS_DONE) {
                // Only a finished, non-share download is added to the phone library.
                addToLibrary(task);
            }
        }
        // Both the registered listener and the share owner get complete for DONE and error for
        // FAILED. A CANCELLED end reaches neither of them.
        for (DownloadTask.StatusListener l : new DownloadTask.StatusListener[]{listener, task.mOwnerListener}) {
            if (l == null) {
                continue;
            }
            if (status == TransferHistory.STATUS_DONE) {
                l.complete(task);
            } else if (status == TransferHistory.STATUS_FAILED) {
                l.error(task, msgId);
            }
        }
        if (!task.isForShare()) {
            // A share download never took a slot, so its end schedules nothing.
            schedule();
        }
    }

    void onUploadRunning(UploadTask task) {
        mHistory.updateStatus(task.mRecordId, TransferHistory.STATUS_UPLOADING);
    }

    void onUploadProgress(UploadTask task, float progress) {
        UploadTask.StatusListener listener = getUploadStatusListener(task);
        if (listener != null) {
            listener.progress(task, progress);
        }
    }

    void onUploadEnd(UploadTask task, int status, int msgId) {
        if (status != TransferHistory.STATUS_DONE && task.isCancelled()) {
            status = TransferHistory.STATUS_CANCELLED;
        }
        LogUtil.i(TAG, "upload " + task.getUploadSource() + " ended: " + status);
        ContentValues values = new ContentValues();
        values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, status);
        // When UploadTask produced a cloud item, its media id replaces the empty MEDIAID written
        // by addUpload.
        if (task.mCloudItem != null) {
            values.put(TableSchema.DOWNLOADMEDIAINFO.MEDIAID, task.mCloudItem.getMediaId());
        }
        mHistory.update(task.mRecordId, values);
        UploadTask.StatusListener listener = getUploadStatusListener(task);
        synchronized (this) {
            deleteTaskRow(task.mTaskId);
            mUploads.remove(task);
        }
        OnUploadTaskListener uploadListener = mUploadListener;
        if (uploadListener != null) {
            uploadListener.onRemove(task.getUploadSource(), task.getName());
        }
        // For a finished cloud upload the library gains the item, if there is one, and a cloud
        // sync refresh runs either way.
        if (status == TransferHistory.STATUS_DONE && task.isCloudUpload()) {
            if (task.mCloudItem != null) {
                CloudLibrary.getInstance().addUploadedVideo(task.mCloudItem);
            }
            CloudMediaInfoSyncHandler.getInstance(mContext).refresh();
        }
        if (listener != null) {
            if (status == TransferHistory.STATUS_DONE) {
                listener.complete(task);
            } else if (status == TransferHistory.STATUS_FAILED) {
                listener.error(task, msgId);
            }
        }
        // The upload's slot was freed above, so the next queued entry can start.
        schedule();
    }

    /*------------------------------ queue ------------------------------*/

    private int limit() {
        long limit = AppPref.getPref(Constants.MAX_TASK_LIMIT, (long) Constants.LIMIT_CONCURRENT);
        // Read on every schedule() pass, so a changed preference takes effect for the next start.
        // A stored value of 0 or less still allows one transfer, and 3 allows three downloads and
        // uploads combined.
        return (int) Math.max(1, limit);
    }

    /**
     * The caller holds the lock. A null instanceId matches only cloud uploads.
     */
    private boolean hasUploadInQueue(String instanceId, String path) {
        for (Entry entry : mQueue) {
            if (!entry.isDownload() && entry.path.equals(path)) {
                String target = entry.device == null ? null : entry.device.getInstanceId();
                if (instanceId == null ? target == null : instanceId.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the history row and the TransferTask row, and puts the entry at the end of the queue.
     */
    private void enqueue(Entry entry, ContentValues history, String device, String tid) {
        // The history row is written first so that recordId is set before toJson runs, otherwise
        // the stored JSON could not reach history after a restart. The caller holds the lock.
        entry.recordId = mHistory.insert(history);
        ContentValues values = new ContentValues();
        values.put(TableSchema.TRANSFERTASK.TYPE, entry.type);
        values.put(TableSchema.TRANSFERTASK.STATUS, TASK_QUEUED);
        values.put(TableSchema.TRANSFERTASK.DEVICE, device);
        values.put(TableSchema.TRANSFERTASK.URI, mGson.toJson(entry));
        values.put(TableSchema.TRANSFERTASK.TID, tid);
        entry.id = mDatabase.insert(TableSchema.TRANSFERTASK.TABLE, null, values);

        ContentValues link = new ContentValues();
        // Links the history row back to the task row, so a history line can pass its task_id to
        // cancelTask.
        link.put(TableSchema.DOWNLOADMEDIAINFO.TASK_ID, entry.id);
        mHistory.update(entry.recordId, link);
        mQueue.add(entry);
    }

    /**
     * Starts queued transfers while fewer than the limit run.
     */
    private void schedule() {
        while (true) {
            Entry entry;
            synchronized (this) {
                // Running downloads and uploads count together against the one limit.
                if (mQueue.isEmpty() || mDownloads.size() + mUploads.size() >= limit()) {
                    return;
                }
                // removeFirst keeps the order in which entries were added. The row is marked
                // running inside the same locked block.
                entry = mQueue.removeFirst();
                ContentValues values = new ContentValues();
                values.put(TableSchema.TRANSFERTASK.STATUS, TASK_RUNNING);
                mDatabase.update(TableSchema.TRANSFERTASK.TABLE, values, TableSchema.TRANSFERTASK.ID + " = ?",
                        new String[]{String.valueOf(entry.id)});
            }
            // The task is built, registered and started outside the lock. Listener and start calls
            // therefore run without holding the monitor, and re-entering methods such as
            // onDownloadEnd only lock briefly.
            if (entry.isDownload()) {
                DownloadTask task = entry.type == TYPE_CLOUD_DOWNLOAD
                        ? new DownloadTask(this, entry.cloudItem, entry.id, false)
                        : new DownloadTask(this, entry.device, entry.pcItem, entry.id, false);
                task.mRecordId = entry.recordId;
                synchronized (this) {
                    mDownloads.add(task);
                }
                // The history stays in PREPARING until DownloadTask reaches onDownloadRunning
                // after the URL request.
                mHistory.updateStatus(entry.recordId, TransferHistory.STATUS_DOWNLOAD_PREPARING);
                // A download leaves the waiting list through onRemove. An upload instead reports
                // onStart below.
                notifyQueueLeft(entry);
                // Once added to TransferManager, the running task is seen by addCloudDownload and
                // addPcDownload as a duplicate.
                TransferManager.getInstance().add(task);
                notifyTaskStart();
                task.start();
            } else {
                UploadTask task = new UploadTask(this, entry.path, entry.device, entry.id);
                task.mRecordId = entry.recordId;
                synchronized (this) {
                    mUploads.add(task);
                }
                mHistory.updateStatus(entry.recordId, TransferHistory.STATUS_UPLOAD_INIT);
                OnUploadTaskListener listener = mUploadListener;
                if (listener != null) {
                    listener.onStart(entry.path, task.getName());
                }
                notifyTaskStart();
                task.start();
            }
        }
    }

    /**
     * Tells the list that the entry no longer waits (it started or was cancelled).
     */
    private void notifyQueueLeft(Entry entry) {
        // The arguments match the ones onAdd received, so a list can pair the two calls.
        if (entry.type == TYPE_CLOUD_DOWNLOAD) {
            OnDownloadTaskListener listener = mCloudDownloadListener;
            if (listener != null) {
                listener.onRemove(entry.cloudItem.getMediaId(), String.valueOf(entry.id));
            }
        } else if (entry.type == TYPE_PC_DOWNLOAD) {
            OnDownloadTaskListener listener = mPcDownloadListener;
            if (listener != null) {
                listener.onRemove(entry.pcItem.getId(), entry.device.getInstanceId());
            }
        } else {
            OnUploadTaskListener listener = mUploadListener;
            if (listener != null) {
                listener.onRemove(entry.path, new File(entry.path).getName());
            }
        }
    }

    private void notifyTaskStart() {
        OnTaskStartListener listener = mTaskStartListener;
        if (listener != null) {
            listener.onTaskStart();
        }
    }

    private synchronized DownloadTask.StatusListener getDownloadStatusListener(DownloadTask task) {
        // Identity comparison: a listener registered for one task object hears nothing from any
        // other task.
        return task == mListenedDownload ? mDownloadStatusListener : null;
    }

    private synchronized UploadTask.StatusListener getUploadStatusListener(UploadTask task) {
        return task == mListenedUpload ? mUploadStatusListener : null;
    }

    private void deleteTaskRow(long id) {
        mDatabase.delete(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Transfers left from the last run wait again, in their order.
     */
    private void restore() {
        // Rows are read in ascending ID order, so the queue is rebuilt in row-id order.
        Cursor cursor = mDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS,
                null, null, null, null, TableSchema.TRANSFERTASK.ID + " ASC");
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(TableSchema.TRANSFERTASK.ID));
            Entry entry = null;
            try {
                entry = mGson.fromJson(cursor.getString(cursor.getColumnIndex(TableSchema.TRANSFERTASK.URI)), Entry.class);
            } catch (JsonSyntaxException e) {
                LogUtil.w(TAG, "unreadable transfer " + id);
            }
            // A row whose JSON cannot be read, or reads as null, is deleted. Its history row keeps
            // whatever status it last had.
            if (entry == null) {
                deleteTaskRow(id);
                continue;
            }
            entry.id = id;
            // Rows left running in the last process rejoin as queued, and their history is reset
            // to the matching queued status.
            mHistory.updateStatus(entry.recordId, entry.isDownload() ? TransferHistory.STATUS_DOWNLOAD_QUEUED
                    : TransferHistory.STATUS_UPLOAD_QUEUED);
            mQueue.add(entry);
        }
        cursor.close();
        if (!mQueue.isEmpty()) {
            LogUtil.i(TAG, mQueue.size() + " transfers left from the last run");
            // schedule() runs on EXECUTOR rather than inline, so restored tasks start after the
            // constructor has returned.
            EXECUTOR.execute(this::schedule);
        }
    }

    /**
     * The downloaded file joins the phone's library, and the phone list is told.
     */
    private void addToLibrary(DownloadTask task) {
        File file = new File(task.getDownloadPath());
        ContentValues values = new ContentValues();
        // EXTID -1 and the SOURCE/SOURCE_ID pair mark the file as downloaded: "cloud" plus the
        // media id, or the PC's instance id plus its item id.
        values.put(TableSchema.VIDEO.EXTID, -1);
        values.put(TableSchema.VIDEO.NAME, file.getName());
        values.put(TableSchema.VIDEO.PATH, file.getPath());
        values.put(TableSchema.VIDEO.SIZE, file.length());
        values.put(TableSchema.VIDEO.DURATION, task.getDuration());
        values.put(TableSchema.VIDEO.CREATE_DATE, DateUtil.nowStr());
        values.put(TableSchema.VIDEO.UPDATE_DATE, DateUtil.dateStr(new Date(file.lastModified())));
        if (task.getPcMediaInfo() == null) {
            values.put(TableSchema.VIDEO.SOURCE, "cloud");
            values.put(TableSchema.VIDEO.SOURCE_ID, task.getCloudItem().getMediaId());
        } else {
            values.put(TableSchema.VIDEO.SOURCE, task.getDownloadInstance());
            values.put(TableSchema.VIDEO.SOURCE_ID, task.getPcMediaInfo().getId());
        }
        VideoProvider.getInstance(mContext).insert(values);
        // The media scanner gets the new file, and then the phone's video sync refreshes so the
        // list picks it up.
        DeviceUtil.mediaScanner(file.getPath());
        VideoSyncHandler.getInstance(mContext).refresh();
    }
}
