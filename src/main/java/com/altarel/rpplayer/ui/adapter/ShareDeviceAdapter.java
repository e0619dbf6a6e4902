/*
 * Lists PC devices by instance name and reports the tapped row's position to a listener. The
 * adapter keeps the caller's list by reference, so changes the caller makes to it show on the next
 * bind, and the click handler calls the listener without a null check, so a listener is required.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.List;

public class ShareDeviceAdapter extends RecyclerView.Adapter<ShareDeviceAdapter.ShareViewHolder> {

    private Context mContext;
    private List<PCDeviceInfo> mList;

    public interface onItemClickListener {
        void onClick(int position);
    }

    private onItemClickListener mListener;

    public ShareDeviceAdapter(Context context, List<PCDeviceInfo> list, onItemClickListener l) {
        mContext = context;
        mListener = l;
        mList = list;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ShareViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {
        // Each bind also replaces the row's click handler, so a recycled row reports its new
        // position.
        holder.mDeviceName.setText(mList.get(position).getInstanceName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when the row was bound.
                mListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the row's icon and name views. Only the name is set during binding.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        private ImageView mDeviceIcon;
        private TextView mDeviceName;

        public ShareViewHolder(View itemView) {
            super(itemView);
            mDeviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
            mDeviceName = (TextView) itemView.findViewById(R.id.device_name);
        }
    }
}
