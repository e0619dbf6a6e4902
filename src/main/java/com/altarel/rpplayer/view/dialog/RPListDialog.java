/*
 * Dialog that hosts a RecyclerView from the list layout and shows whatever adapter the caller
 * supplies as a vertical list. Tapping outside closes it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;

public class RPListDialog extends RPBaseDialog {

    private RecyclerView mRecyclerView;

    public RPListDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void loadAction() {
        mRecyclerView = this.findViewById(R.id.dialog_recycle_view);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // A new vertical LinearLayoutManager is attached on each call, so calling setAdapter again
        // replaces both the manager and the adapter.
        LinearLayoutManager llManager = new LinearLayoutManager(this.getContext());
        llManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llManager);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_list;
    }
}
