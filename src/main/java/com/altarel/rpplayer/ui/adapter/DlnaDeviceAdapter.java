/*
 * Shows UPnP devices in a RecyclerView, or, when built with a connected device, only that device
 * as one highlighted row. In connected mode getItemCount returns 1 and onBindViewHolder neither
 * reads mList nor sets a click listener; otherwise each row shows a device name and forwards taps
 * by position to the listener given to setListener.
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
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;

import java.util.List;

public class DlnaDeviceAdapter extends RecyclerView.Adapter<DlnaDeviceAdapter.ShareViewHolder> {
    private Context mContext;
    private List<UpnpDeviceInfo> mList;
    private UpnpDeviceInfo mConnectedDevice = null;
    private onItemClickListener mListener;

    public interface  onItemClickListener{
        public void onClick(int position);
    }

    public DlnaDeviceAdapter(Context context) {
        mContext = context;
        mListener = null;
        mList  = null;
    }

    public DlnaDeviceAdapter(Context context, UpnpDeviceInfo item) {
        this(context);
        mConnectedDevice = item;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_share_device, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {
        // Connected mode ignores position and tints icon and name with the same RealBlue color
        // from the context's theme.
        if (mConnectedDevice != null) {
            holder.mDeviceName.setText(mConnectedDevice.getName());
            holder.mDeviceIcon.setImageResource(R.drawable.ic_baseline_connected_tv_24);
            int color = mContext.getResources().getColor( R.color.RealBlue, mContext.getTheme());
            holder.mDeviceIcon.setColorFilter(color);
            holder.mDeviceName.setTextColor(color);
            return;
        }

        UpnpDeviceInfo item = mList.get(position);
        String name = item.getName();
        holder.mDeviceName.setText(name);
        holder.mDeviceIcon.setImageResource(R.drawable.ic_baseline_tv_24);
        // mListener is read when the row is tapped, with no null check, so setListener has to be
        // called before rows can be tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mConnectedDevice != null) {
            return 1;
        }
        // A null list counts as empty, which is the state after the one-argument constructor until
        // setList is called.
        return (mList == null) ? 0 : mList.size();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for rows to redraw.
     */
    public void setList(List<UpnpDeviceInfo> list) {
        mList = list;
    }

    public List<UpnpDeviceInfo> getDeviceList() {
        return mList;
    }

    public void setListener(onItemClickListener listener) {
        mListener = listener;
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        TextView mDeviceName;
        ImageView mDeviceIcon;

        public ShareViewHolder(View itemView) {
            super(itemView);
            mDeviceIcon = itemView.findViewById(R.id.device_icon);
            mDeviceName = (TextView) itemView.findViewById(R.id.device_name);
        }
    }
}
