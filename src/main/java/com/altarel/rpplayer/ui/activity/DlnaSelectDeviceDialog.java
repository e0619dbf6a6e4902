/*
 * Fills a list dialog with DLNA devices as DLNAManager reports them, searching only between the
 * dialog's start and stop. The registry listener refreshes the rows and switches the title between
 * searching and select. A row tap records the pick, passes the device on and dismisses the dialog.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Context;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNARegistryListener;
import com.altarel.rpplayer.ui.adapter.DlnaDeviceAdapter;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the DLNA renderers DLNAManager finds while the dialog is shown. Tapping one hands it to the
 * selected listener and closes the dialog; closing it any other way picks nothing.
 */
public class DlnaSelectDeviceDialog extends RPListDialog {

    private static final String TAG = "DlnaSelectDeviceDialog";
    /**
     * How long each search run lasts, passed to startBrowser every time the dialog starts.
     */
    private static final long SEARCH_TIME_MS = 5000;

    public interface OnDeviceSelectedListener {
        void onSelected(UpnpDeviceInfo deviceInfo);
    }

    private final DlnaDeviceAdapter mAdapter;
    private OnDeviceSelectedListener mSelectedListener;
    /**
     * Set only by a row tap, so it stays false whenever the dialog is closed any other way.
     */
    private boolean mSelected = false;

    private final DLNARegistryListener mRegistryListener = new DLNARegistryListener() {
        @Override
        public void onDeviceChanged(List<UpnpDeviceInfo> devices) {
            // DLNAManager passes its live list, which changes on other threads: the rows get a copy.
            mAdapter.setList(new ArrayList<>(devices));
            mAdapter.notifyDataSetChanged();
            // An empty list keeps the searching title, for example after every device has gone.
            setTitle(getContext().getString(devices.isEmpty() ? R.string.dlna_searching : R.string.dlna_select_device));
        }
    };

    public DlnaSelectDeviceDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.dlna_searching));
        mAdapter = new DlnaDeviceAdapter(context);
        mAdapter.setListener(position -> {
            // The position indexes the adapter's own copy, so it matches the rows on screen even
            // if the manager's list has changed since.
            UpnpDeviceInfo deviceInfo = mAdapter.getDeviceList().get(position);
            LogUtil.d(TAG, "picked " + deviceInfo.getName());
            // The pick is handed over before dismiss, so dismiss listeners see it.
            mSelected = true;
            if (mSelectedListener != null) {
                mSelectedListener.onSelected(deviceInfo);
            }
            dismiss();
        });
        setAdapter(mAdapter);
    }

    public void setSelectedListener(OnDeviceSelectedListener listener) {
        mSelectedListener = listener;
    }

    /**
     * True once a device was picked.
     */
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers before the search starts, so no early result is missed.
        DLNAManager.getInstance().registerListener(mRegistryListener);
        DLNAManager.getInstance().startBrowser(SEARCH_TIME_MS);
    }

    @Override
    protected void onStop() {
        // Unregistering keeps results from reaching a dialog that is no longer shown.
        DLNAManager.getInstance().unregisterListener(mRegistryListener);
        super.onStop();
    }
}
