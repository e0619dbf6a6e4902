/*
 * Tracks the downloads in progress so the same item is never downloaded twice at once, and tells
 * the screen listening for cloud or PC downloads when one starts or ends. A task goes into the
 * cloud map or the PC map depending on whether it has PC media info, under the key the task itself
 * provides. Map changes happen under the manager's lock, and the matching listener is called
 * afterwards, outside it.
 */
package com.altarel.rpplayer.transfer;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloads running now. Cloud tasks are keyed by media id, PC tasks by instance id + item id.
 * The cloud status listener gets the media id, the PC one the DownloadTask itself.
 */
public class TransferManager {

    private static final String TAG = "TransferManager";

    public interface TaskStatusListener {
        void addTask(Object task);

        void removeTask(Object task);
    }

    private static TransferManager mInstance;

    /**
     * Both maps are only read or changed while holding this object's monitor.
     */
    private final Map<String, DownloadTask> mCloudTasks = new HashMap<>();
    private final Map<String, DownloadTask> mPcTasks = new HashMap<>();
    private TaskStatusListener mCloudStatusListener;
    private TaskStatusListener mPcStatusListener;

    private TransferManager() {
    }

    public static synchronized TransferManager getInstance() {
        if (mInstance == null) {
            mInstance = new TransferManager();
        }
        return mInstance;
    }

    public synchronized DownloadTask getCloudDownloadTask(String mediaId) {
        return mCloudTasks.get(mediaId);
    }

    public synchronized DownloadTask getPcDownloadTask(String instanceId, DeviceMediaInfo.MediaInfo item) {
        // Builds the key the one-argument form expects: for instance id "abc" and item id "12" the
        // key is "abc12". A null item finds nothing.
        return item == null ? null : mPcTasks.get(instanceId + item.getId());
    }

    /**
     * @param key instance id followed by the item id
     */
    public synchronized DownloadTask getPcDownloadTask(String key) {
        return mPcTasks.get(key);
    }

    public void registerCloudDownloadStatusListener(TaskStatusListener listener) {
        mCloudStatusListener = listener;
    }

    public void registerPcDownloadStatusListener(TaskStatusListener listener) {
        mPcStatusListener = listener;
    }

    /**
     * @return false when a download of the same item is running already
     */
    boolean add(DownloadTask task) {
        synchronized (this) {
            Map<String, DownloadTask> tasks = task.getPcMediaInfo() == null ? mCloudTasks : mPcTasks;
            // The first task for a key wins. A second one is refused, and no listener hears of it.
            if (tasks.containsKey(task.getKey())) {
                return false;
            }
            tasks.put(task.getKey(), task);
        }
        // Called after the lock is released, so listener code never runs while other threads wait
        // on the maps.
        TaskStatusListener listener = task.getPcMediaInfo() == null ? mCloudStatusListener : mPcStatusListener;
        if (listener != null) {
            listener.addTask(task.getPcMediaInfo() == null ? task.getKey() : task);
        }
        return true;
    }

    void remove(DownloadTask task) {
        synchronized (this) {
            Map<String, DownloadTask> tasks = task.getPcMediaInfo() == null ? mCloudTasks : mPcTasks;
            // Removes the entry only when this exact task is the one registered. A task that add
            // refused, or an older task that ends after a newer one took its key, leaves the entry
            // alone.
            if (tasks.get(task.getKey()) != task) {
                return;
            }
            tasks.remove(task.getKey());
        }
        TaskStatusListener listener = task.getPcMediaInfo() == null ? mCloudStatusListener : mPcStatusListener;
        if (listener != null) {
            listener.removeTask(task.getPcMediaInfo() == null ? task.getKey() : task);
        }
    }
}
