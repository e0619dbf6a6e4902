/*
 * Lists playback-speed choices as radio rows and tracks one selected index. Binding checks only
 * the row at mSelectedItem. Tapping a row checks its radio, whose listener rebinds the old and new
 * rows, stores the new index and reports it to the listener. The attached RecyclerView is kept so
 * these updates can be put off while a layout pass is running.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;

import java.util.List;

public class PlaybackSpeedAdapter extends RecyclerView.Adapter<PlaybackSpeedAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Defaults to 0, so the first row shows as checked until setSelectedItem is called.
     */
    private int mSelectedItem;
    private onItemClickListener mListener;
    private List<Choice> mList;

    private RecyclerView mRecyclerView;

    public PlaybackSpeedAdapter(Context context, List<Choice> list, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_list_playback_speed, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Doesn't notify; call it before the list is bound, or refresh the list afterward.
     */
    public void setSelectedItem(int item) {
        mSelectedItem = item;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int pos) {
        Choice choice = mList.get(pos);
        // A recycled holder still has the previous binding's listener; it is detached first, so this
        // setChecked does not report that row's position as a new choice.
        holder.mRadioBtn.setOnCheckedChangeListener(null);
        holder.mRadioBtn.setChecked(mSelectedItem == pos);
        holder.mName.setText(choice.title);

        // Tapping anywhere in the row checks the radio, which triggers the listener below.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.mRadioBtn.setChecked(true);
            }
        });

        holder.mRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean b) {
                // RecyclerView throws if notifyItemChanged is called during layout, so updates are
                // posted to run after the pass.
                if (mRecyclerView.isComputingLayout()) {
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                // The old row is notified so it rebinds unchecked; then the new
                                // index is stored and that row rebinds checked.
                                notifyItemChanged(mSelectedItem);
                                mSelectedItem = pos;
                                notifyItemChanged(pos);
                                mListener.onClick(pos);
                            }
                        }
                    });
                } else {
                    // Unchecking fires with b false and does nothing, so only the newly checked
                    // row changes the selection.
                    if (b) {
                        notifyItemChanged(mSelectedItem);
                        mSelectedItem = pos;
                        notifyItemChanged(pos);
                        mListener.onClick(pos);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RadioButton mRadioBtn;
        private TextView mName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mRadioBtn = itemView.findViewById(R.id.item_ckbtn);
            mName = itemView.findViewById(R.id.item_name);
        }
    }

    public interface onItemClickListener {
        void onClick(int index);
    }

    /**
     * The adapter reads only the title; the value and drawable res are for whoever handles the
     * chosen index.
     */
    public static class Choice {
        public Choice(float val, String t, int imageDrawableRes) {
            value = val;
            title = t;
            res = imageDrawableRes;
        }

        public float value;
        public String title;
        public int res;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the check listener can test isComputingLayout and post to this view.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }
}
