/*
 * Shows TransferHistory.queryAll through a cursor-backed adapter and polls it once a second while
 * the screen is visible. Each refresh swaps in a fresh cursor and then closes the old one. The
 * adapter callbacks read rows from mCursor by position, so they depend on that cursor being the
 * current one. Cancelling goes through TransferCentre and then refreshes at once; a title tap
 * opens the local player.
 */
package com.altarel.rpplayer.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferHistory;
import com.altarel.rpplayer.ui.adapter.RecentNotificationAdapter;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The transfer history (from the settings bell): every download and upload, newest first, with
 * its state and progress. A running or queued transfer can be cancelled; a title whose file is on
 * the phone plays it.
 */
public class NotificationActivity extends AppCompatActivity implements RecentNotificationAdapter.onItemClickListener {

    private static final String TAG = "NotificationActivity";

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private RecentNotificationAdapter mAdapter;
    private Cursor mCursor;
    private Timer mRefreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setTitle(R.string.transfer_history_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mRecyclerView = findViewById(R.id.notification_list);
        mEmptyView = findViewById(R.id.notification_empty);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity owns this cursor: refresh replaces it, and onDestroy closes the last one.
        mCursor = TransferHistory.getInstance(this).queryAll();
        mAdapter = new RecentNotificationAdapter(this, mCursor, this);
        mRecyclerView.setAdapter(mAdapter);
        updateEmptyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // progress and states change while the screen is open
        mRefreshTimer = new Timer();
        // First run after one second, then every second. TimerTask runs on the timer's own thread,
        // so refresh is posted to the UI thread.
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> refresh());
            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled on pause and recreated on each resume, so polling only happens
        // while the screen is visible.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void refresh() {
        // Drops refreshes that were still queued on the UI thread when the activity began
        // finishing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Cursor old = mCursor;
        mCursor = TransferHistory.getInstance(this).queryAll();
        // The adapter gets the new cursor before the old one is closed, so it never reads a closed
        // cursor.
        mAdapter.setCursor(mCursor);
        mAdapter.notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        boolean empty = mCursor.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Cancels the row's transfer (the icon shows only while it runs or waits).
     */
    @Override
    public void onDelete(int position, int status, int sourceId) {
        // Ignores a position that is no longer in the cursor, for example after a refresh shrank
        // the list.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        // The task id comes from the cursor row, not from the adapter's arguments.
        long taskId = mCursor.getLong(mCursor.getColumnIndex(TableSchema.DOWNLOADMEDIAINFO.TASK_ID));
        LogUtil.i(TAG, "cancel transfer " + taskId + " (status " + status + ")");
        TransferCentre.getInstance(this).cancelTask(taskId);
        refresh();
    }

    /**
     * Plays the row's file when it is on the phone: a finished download, or an upload's source.
     */
    @Override
    public void onTitleClick(int position, int sourceId, int status, boolean onlyLocal) {
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        // Example: an upload counts as on the phone at any status, because its source file is
        // local. A download counts only at STATUS_DONE, and in both cases the file at MIURL must
        // exist.
        boolean onPhone = sourceId == TransferHistory.SOURCE_UPLOAD
                || (sourceId == TransferHistory.SOURCE_DOWNLOAD && status == TransferHistory.STATUS_DONE);
        String path = mCursor.getString(mCursor.getColumnIndex(TableSchema.DOWNLOADMEDIAINFO.MIURL));
        String title = mCursor.getString(mCursor.getColumnIndex(TableSchema.DOWNLOADMEDIAINFO.MITITLE));
        if (onPhone && FileUtil.fileIsExist(path)) {
            NativePlayerActivity.startLocalVideoPlayer(this, path, title);
        }
    }
}
