/*
 * Shows a list of Choice entries as rows, each with a check mark, a title and an optional
 * subtitle, and reports the tapped position to a listener. The adapter only reflects isChecked and
 * never changes it, so a new selection shows only after the caller updates the list and rebinds.
 * Each bind sets every view's state, so recycled rows keep no leftover check mark or description.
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
import com.altarel.rpplayer.ui.activity.settings.Choice;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class VideoQualityChoiceAdapter extends RecyclerView.Adapter<VideoQualityChoiceAdapter.ShareViewHolder> {

    private Context mContext;
    private List<Choice> mList;

    public interface onItemClickListener {
        void onClick(int position);
    }

    private onItemClickListener mListener;

    public VideoQualityChoiceAdapter(Context context, List<Choice> list, onItemClickListener l) {
        mContext = context;
        mListener = l;
        mList = list;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so RecyclerView attaches the inflated row and the parent still
        // supplies its layout params.
        return new ShareViewHolder(LayoutInflater.from(mContext).inflate(R.layout.setting_video_quality_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {
        Choice choice = mList.get(position);
        // INVISIBLE hides the check mark while keeping its space in the row layout.
        holder.mVQChecked.setVisibility(choice.isChecked()?View.VISIBLE: View.INVISIBLE);
        holder.mVQName.setText(choice.getTitle());
        String description = choice.getSubtitle();
        // A subtitle rejected by StringUtil.isStringValid removes the description view from the
        // layout with GONE; a valid one shows it again on a recycled row.
        if(StringUtil.isStringValid(description)){
            holder.mVQDescription.setText(description);
            holder.mVQDescription.setVisibility(View.VISIBLE);
        }else{
            holder.mVQDescription.setVisibility(View.GONE);
        }

        // notify the listener when a choice is tapped
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, and position is the one captured at
                // bind time.
                mListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the check mark, title and description views once per row, so binds only update
     * them.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        private ImageView mVQChecked;
        private TextView mVQName;
        private TextView mVQDescription;
        public ShareViewHolder(View itemView) {
            super(itemView);
            mVQChecked = (ImageView)itemView.findViewById(R.id.videoquality_ckbtn);
            mVQName = (TextView)itemView.findViewById(R.id.videoquality_name);
            mVQDescription = (TextView)itemView.findViewById(R.id.videoquality_description);
        }
    }
}
