/*
 * Keeps jobs and listeners in two maps keyed by the same id, guarded by the instance lock. refresh
 * looks both up under the lock but calls start and fetchData after releasing it, so callbacks run
 * without the manager's lock held. SyncJob fetches its listener through getUpdateListener each
 * time it reports, so a listener bound or replaced during a run receives the later reports.
 */
package com.altarel.rpplayer.sync.core;

import com.altarel.rpplayer.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the data jobs by id, with one update listener per id. A listener may be bound
 * before its job is added; adding a job under a known id replaces the old job.
 */
public class SyncDataManager {

    private static final String TAG = "SyncDataManager";

    private static SyncDataManager mInstance;

    private final Map<String, SyncJob> mJobs = new HashMap<>();
    private final Map<String, SyncJob.OnUpdateListener> mListeners = new HashMap<>();

    private SyncDataManager() {
    }

    public static synchronized SyncDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new SyncDataManager();
        }
        return mInstance;
    }

    public synchronized void add(String id, SyncJob job) {
        // The id is set on the job before it is stored, so any later report from it goes to the
        // listener under this id.
        job.setIdentifier(id);
        mJobs.put(id, job);
    }

    public synchronized void bindUpdateListener(String id, SyncJob.OnUpdateListener listener) {
        // One listener per id: binding again replaces the old one, and binding null leaves the id
        // with no listener.
        mListeners.put(id, listener);
    }

    /**
     * Package-private so SyncJob can find its listener at report time.
     */
    synchronized SyncJob.OnUpdateListener getUpdateListener(String id) {
        return mListeners.get(id);
    }

    /**
     * Tells the listener the job starts, then runs the job. Nothing happens for an unknown id.
     */
    public void refresh(String id) {
        SyncJob job;
        SyncJob.OnUpdateListener listener;
        synchronized (this) {
            job = mJobs.get(id);
            // Both are taken under one lock, so they are a consistent pair for this run.
            listener = mListeners.get(id);
        }
        if (job == null) {
            LogUtil.w(TAG, "refresh: no job " + id);
            return;
        }
        if (listener != null) {
            listener.start(id);
        }
        // Runs on the caller's thread; whether the data arrives later or on another thread depends
        // on the job.
        job.fetchData();
    }

    /**
     * Tells the listener the job's data is gone (notifyData with null).
     */
    public void emptyData(String id) {
        SyncJob.OnUpdateListener listener = getUpdateListener(id);
        if (listener != null) {
            listener.notifyData(id, null);
        }
    }

    /**
     * Only the job is removed; the listener stays bound and would serve a job added later under
     * the same id.
     */
    public synchronized void removeJob(String id) {
        mJobs.remove(id);
    }
}
