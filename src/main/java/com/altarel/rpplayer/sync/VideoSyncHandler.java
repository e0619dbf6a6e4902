/*
 * Registers one library-scan job under a fixed id with SyncDataManager and lets a screen bind its
 * listener and trigger refreshes. init adds the job. refresh adds it first when init has not run
 * here, then asks the manager to run it. The job asks LibraryFactory to scan, and when the scan's
 * callback runs it reports null data and then job done, on whatever thread runs that callback.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.altarel.rpplayer.library.LibraryFactory;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;

/**
 * Sync of the phone's video library: the job scans the phone's storage into the Video table, then tells the
 * listener, which re-queries VideoProvider (the data passed is null).
 */
public class VideoSyncHandler {

    private static final String TAG = "VideoSyncHandler";
    private static final String JOB_ID = "RP_LOCAL_MEDIA_INFO";

    private static VideoSyncHandler mInstance;
    private Context mContext;
    /**
     * Set by init; each init call adds a new job that replaces the previous one under the same id.
     */
    private boolean mInitialized;

    private VideoSyncHandler(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept for good; later calls return the same instance
     * whatever context they pass.
     */
    public static VideoSyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VideoSyncHandler(context);
        }
        return mInstance;
    }

    public void init() {
        SyncDataManager.getInstance().add(JOB_ID, new VideoJob());
        mInitialized = true;
    }

    /**
     * Can be called before init, since the manager keeps listeners by id apart from jobs.
     */
    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener onUpdateListener) {
        SyncDataManager.getInstance().bindUpdateListener(JOB_ID, onUpdateListener);
    }

    /**
     * Also called before the list has run init (app start, permission granted), so the job is
     * registered here when missing.
     */
    public void refresh() {
        if (!mInitialized) {
            init();
        }
        SyncDataManager.getInstance().refresh(JOB_ID);
    }

    private class VideoJob extends SyncJob {
        @Override
        public void fetchData() {
            LibraryFactory.getInstance(mContext).scan(new Runnable() {
                @Override
                public void run() {
                    // notifyData comes before runJobDone, so the listener re-queries the library
                    // before it is told the job is finished.
                    runNotifyData(null);
                    runJobDone();
                }
            });
        }
    }
}
