/*
 * Builds the whole page in onCreate. Two switches store a boolean on each toggle. Three
 * RecyclerView lists come from setupChoices, each bound to one long pref: a list shows a title per
 * value, checks the row whose value equals the stored one, and on a tap stores that value and
 * redraws. The task-limit list takes the same path but gets no subtitles.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.ui.adapter.VideoQualityChoiceAdapter;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Network and transfer settings: the mobile-data prompts, the streaming qualities from the cloud
 * and from the PC, and how many transfers run at once. Each value is stored under the key (and
 * with the type and default) its reader uses: NativePlayerActivity, PlaybackURLRequest,
 * FetchPlaybackURLRequest and TransferCentre.
 */
public class NetworkSettingsActivity extends AppCompatActivity {

    private static final String TAG = "NetworkSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_network_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_network_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SwitchCompat streamPrompt = findViewById(R.id.network_prompt_stream);
        // An unset pref means the prompt is on.
        streamPrompt.setChecked(AppPref.getPref(Constants.VDSPromptWhenOnCellular, true));
        streamPrompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPref.setPref(Constants.VDSPromptWhenOnCellular, isChecked);
                // Turning the prompt off leaves the one-time flag as it is.
                if (isChecked) {
                    // the player skips the prompt after one "yes" until this is cleared
                    AppPref.setPref(Constants.NOPromptWhenOnCellular, false);
                }
            }
        });

        SwitchCompat transferPrompt = findViewById(R.id.network_prompt_transfer);
        // Also on by default; unlike the stream prompt, it has no one-time flag to clear.
        transferPrompt.setChecked(AppPref.getPref(Constants.UPDWPromptWhenOnCellular, true));
        transferPrompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPref.setPref(Constants.UPDWPromptWhenOnCellular, isChecked);
            }
        });

        String high = getString(R.string.settings_quality_high);
        String medium = getString(R.string.settings_quality_medium);
        String low = getString(R.string.settings_quality_low);

        // Cloud list with three values, highest first. An unset pref falls back to the low
        // bitrate, so that row starts checked.
        setupChoices(R.id.network_quality_cloud, Constants.VQStreamingfromCloud,
                Constants.STREAMING_CLOUD_BITRATE_LOW,
                new int[]{Constants.STREAMING_CLOUD_BITRATE_HIGH, Constants.STREAMING_CLOUD_BITRATE_MEDIUM,
                        Constants.STREAMING_CLOUD_BITRATE_LOW},
                new String[]{high, medium, low});

        // PC list with four values, where the highest is titled "original". An unset pref falls
        // back to that highest value.
        setupChoices(R.id.network_quality_pc, Constants.VQStreamingfromPC,
                Constants.STREAMING_PC_BITRATE_HIGHEST,
                new int[]{Constants.STREAMING_PC_BITRATE_HIGHEST, Constants.STREAMING_PC_BITRATE_HIGH,
                        Constants.STREAMING_PC_BITRATE_MEDIUM, Constants.STREAMING_PC_BITRATE_LOW},
                new String[]{getString(R.string.settings_quality_original), high, medium, low});

        // Task limit with values 1 to 3, each titled by its own digit. An unset pref falls back to
        // LIMIT_CONCURRENT.
        setupChoices(R.id.network_task_limit, Constants.MAX_TASK_LIMIT, Constants.LIMIT_CONCURRENT,
                new int[]{1, 2, 3}, new String[]{"1", "2", "3"});
    }

    /**
     * One list of choices for a long pref; a bitrate above 0 shows "up to N kbps" under its title.
     */
    private void setupChoices(int viewId, final String key, int defValue, final int[] values,
                              final String[] titles) {
        // Every key except MAX_TASK_LIMIT is treated as a bitrate; this flag only decides whether
        // rows get a subtitle.
        final boolean bitrate = !Constants.MAX_TASK_LIMIT.equals(key);
        final List<Choice> choices = new ArrayList<>();
        // Read as a long although the values are ints, so each row's compare widens the int. For
        // example, a stored 2L matches values[1] == 2 in the task-limit list.
        long current = AppPref.getPref(key, (long) defValue);
        for (int i = 0; i < values.length; i++) {
            // titles and values are paired by index and must have the same length. A stored value
            // that matches no entry leaves every row unchecked.
            choices.add(new Choice(titles[i], getSubtitle(bitrate, values[i]), values[i] == current));
        }

        final RecyclerView recyclerView = findViewById(viewId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VideoQualityChoiceAdapter(this, choices, new VideoQualityChoiceAdapter.onItemClickListener() {
            @Override
            public void onClick(int position) {
                LogUtil.d(TAG, key + " = " + values[position]);
                // Stored as a long to match how it is read above.
                AppPref.setPref(key, (long) values[position]);
                // Rebuilds every row so that only the tapped one is checked. For example, tapping
                // position 2 in the cloud list checks low and unchecks high and medium.
                for (int i = 0; i < values.length; i++) {
                    choices.set(i, new Choice(titles[i], getSubtitle(bitrate, values[i]), i == position));
                }
                // Redraws the whole list, since both the old and the new checked rows change.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }));
    }

    private String getSubtitle(boolean bitrate, int value) {
        // Task-limit rows, and values of 0 or less, get null, which means no subtitle. A bitrate
        // of 800 gets the kbps string filled with 800.
        return bitrate && value > 0 ? getString(R.string.settings_quality_kbps, value) : null;
    }
}
