/*
 * Shows two switches and writes each change at once: the debug flag goes to AppPref, and the
 * server flag goes into the static Constants field. Either change sets the result code, so the
 * screen that opened this one knows to refresh. The result is set when the switch changes and kept
 * until finish, so leaving by the toolbar arrow or by system back both deliver it.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.util.LogUtil;

/**
 * The debug switches the code reads: "app.debug" (LogUtil's development mode and the -debug CDN
 * files) and Constants.IS_PRO_BUILD (ServerHost: production or "-int" hosts; this process only).
 * SettingsActivity opens it for request 1200 and refreshes when the result is 1200.
 */
public class DeveloperModeActivity extends AppCompatActivity {

    private static final String TAG = "DeveloperModeActivity";
    /**
     * Sent with no Intent data; the caller checks only the code.
     */
    private static final int RESULT_DEVELOPER_CHANGED = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_developer_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_developer_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SwitchCompat debug = findViewById(R.id.developer_debug);
        // An unset pref shows the switch as off.
        debug.setChecked(AppPref.getPref(Constants.OPEN_DEBUG, false));
        debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.i(TAG, "app.debug = " + isChecked);
                AppPref.setPref(Constants.OPEN_DEBUG, isChecked);
                // Set on every toggle, even one back to the starting value, so switching on and
                // then off again still makes the caller refresh.
                setResult(RESULT_DEVELOPER_CHANGED);
            }
        });

        SwitchCompat prodServer = findViewById(R.id.developer_prod_server);
        // Reads the live static field rather than a pref, so the switch shows this process's
        // current host choice; a new process starts from the field's initial value.
        prodServer.setChecked(Constants.IS_PRO_BUILD);
        prodServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.i(TAG, "IS_PRO_BUILD = " + isChecked);
                // No AppPref write follows, so only code that reads the field after this point
                // sees the new host.
                Constants.IS_PRO_BUILD = isChecked;
                setResult(RESULT_DEVELOPER_CHANGED);
            }
        });
    }
}
