/*
 * Base for the jobs that SyncDataManager.refresh runs. The manager sets the identifier when the
 * job is added. Each run helper looks up the listener bound to that id at the moment it reports,
 * and does nothing when none is bound.
 */
package com.altarel.rpplayer.sync.core;

/**
 * A named data job of SyncDataManager. fetchData() loads the data (it may answer on any thread)
 * and reports through runNotifyData / runJobDone / runError to the listener bound to the job's id.
 */
public abstract class SyncJob {

    public interface OnUpdateListener {
        void start(String id);

        void notifyData(String id, Object data);

        void jobDone(String id);

        void error(String id, String msg);
    }

    /**
     * Volatile because fetchData may report from a thread other than the one that added the job.
     */
    private volatile String mIdentifier;

    public abstract void fetchData();

    void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The listener is looked up fresh each time, so a listener rebound since refresh started gets
     * this report.
     */
    protected void runNotifyData(Object data) {
        OnUpdateListener listener = SyncDataManager.getInstance().getUpdateListener(mIdentifier);
        if (listener != null) {
            listener.notifyData(mIdentifier, data);
        }
    }

    protected void runJobDone() {
        OnUpdateListener listener = SyncDataManager.getInstance().getUpdateListener(mIdentifier);
        if (listener != null) {
            listener.jobDone(mIdentifier);
        }
    }

    protected void runError(String msg) {
        OnUpdateListener listener = SyncDataManager.getInstance().getUpdateListener(mIdentifier);
        if (listener != null) {
            listener.error(mIdentifier, msg);
        }
    }
}
