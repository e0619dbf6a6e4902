/*
 * Playback speed picker. loadAction fills a fixed list of five choices (0.5x, 0.75x, 1x, 1.5x,
 * 2x), and setup wraps them in a PlaybackSpeedAdapter shown in a vertical RecyclerView with the
 * current speed marked. Index 2, the 1x entry, is the fallback for zero and unlisted speeds. setup
 * must run before setSelectedChoice, which uses the adapter setup creates.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.adapter.PlaybackSpeedAdapter;

import java.util.ArrayList;
import java.util.List;

public class RPPlaybackSpeedDialog extends RPBaseDialog {

    private RecyclerView mRecyclerView;
    private List<PlaybackSpeedAdapter.Choice> mList;
    private PlaybackSpeedAdapter mAdapter;

    public RPPlaybackSpeedDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public int createResView() {
        // The list is created here because the base constructor calls createResView before
        // loadAction. An initializer on the field would run only after the base constructor and
        // replace the filled list with an empty one.
        mList = new ArrayList<>();
        return R.layout.view_dialog_playback_speed;
    }

    @Override
    public void loadAction() {
        mRecyclerView = this.findViewById(R.id.dialog_recycle_view);
        // 添加播放速度快进选项至列表中
        mList.add(new PlaybackSpeedAdapter.Choice(0.5f, "0.5x", R.drawable.ic_playback_speed_05x));
        mList.add(new PlaybackSpeedAdapter.Choice(0.75f, "0.75x", R.drawable.ic_playback_speed_075x));
        // This is index 2, the entry both lookups fall back to.
        mList.add(new PlaybackSpeedAdapter.Choice(1.0f, "1x (" + getContext().getString(R.string.playback_speed_normal) + ")", R.drawable.ic_playback_speed_normal));
        mList.add(new PlaybackSpeedAdapter.Choice(1.5f, "1.5x", R.drawable.ic_playback_speed_15x));
        mList.add(new PlaybackSpeedAdapter.Choice(2.0f, "2x", R.drawable.ic_playback_speed_2x));
    }

    /**
     * 找到特定快进值所对应的item内容
     *
     * @param value
     * @return
     */
    public PlaybackSpeedAdapter.Choice getChoice(float value) {
        for (PlaybackSpeedAdapter.Choice choice : mList) {
            // Exact float comparison, so only the listed values match. For example, 1.25f finds
            // nothing and the 1x choice is returned.
            if (choice.value == value) {
                return choice;
            }
        }
        return mList.get(2);
    }

    /**
     * 找到所对应的item内容
     *
     * @param index
     * @return
     */
    public PlaybackSpeedAdapter.Choice getChoice(int index) {
        // Valid indices are 0 to 4; others throw from List.get.
        return mList.get(index);
    }

    public void setSelectedChoice(int index) {
        // Requires setup to have created mAdapter.
        mAdapter.setSelectedItem(index);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 通过数值调用针对应列表项的设置相关adapter
     *
     * @param speedValue
     * @param onItemClickListener
     */
    public void setup(float speedValue, PlaybackSpeedAdapter.onItemClickListener onItemClickListener) {
        // Each call builds a new adapter over the same list.
        mAdapter = new PlaybackSpeedAdapter(getContext(), mList, onItemClickListener);
        for (int i = 0; i < mList.size(); i++) {
            // For example, 1.5f selects index 3, and 0 matches nothing but selects index 2. An
            // unlisted value like 1.25f selects nothing, leaving the adapter's own default.
            if (mList.get(i).value == speedValue) {
                mAdapter.setSelectedItem(i);
            } else if (speedValue == 0) {
                // 当快进值等于0时，定位至index =2 所对应列表项，即1X normal
                if (i == 2) {
                    mAdapter.setSelectedItem(i);
                }
            }
        }

        LinearLayoutManager llManager = new LinearLayoutManager(this.getContext());
        llManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llManager);
        mRecyclerView.setAdapter(mAdapter);
    }
}
