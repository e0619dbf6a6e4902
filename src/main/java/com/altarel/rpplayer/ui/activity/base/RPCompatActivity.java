/*
 * Base activity that opens the network and user managers on creation and sends every activity
 * start through a one-second duplicate-launch guard. Repeated taps that target the same screen or
 * action within that second start it only once.
 */
package com.altarel.rpplayer.ui.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.core.NetworkManager;
import com.altarel.rpplayer.manager.UserManager;

public abstract class RPCompatActivity extends AppCompatActivity {
    private static final String TAG = "RPCompatActivity";

    private String mActivityJumpTag;
    private long mClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkManager.open(this);
        UserManager.getInstance(this).open();
    }

    /**
     * Plain starts are routed through startActivityForResult with request code -1, meaning no
     * result is expected. The framework forwards the two-argument form to the overload below, so
     * the guard covers both paths.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (options != null) {
            startActivityForResult(intent, -1, options);
        } else {
            startActivityForResult(intent, -1);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (checkDoubleClick(intent)) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * 判断两次点击的间隔，如果小于1000，认为是多次无效点击
     */
    private boolean checkDoubleClick(Intent intent) {
        Log.i(TAG, "checkDoubleClick");

        String tag ;
        if(intent.getComponent() != null) {
            tag = intent.getComponent().getClassName();
        } else if(intent.getAction() != null) {
            tag = intent.getAction();
        } else {
            // Intents with neither a component nor an action always pass and leave the stored tag
            // and time unchanged.
            return true;
        }
        boolean jump = true;
        // Example: the same class is started at uptime 5000 and again at 5600; 5000 >= 4600, so
        // the second start is dropped. The time is updated even when a start is dropped, so taps
        // that each come less than a second apart stay blocked.
        if (tag.equals(mActivityJumpTag) && mClickTime >= (SystemClock.uptimeMillis() - 1000)) {
            jump = false;
            Toast.makeText(this, R.string.text_no_double_click, Toast.LENGTH_LONG).show();
        }
        mActivityJumpTag = tag;
        mClickTime = SystemClock.uptimeMillis();
        return jump;
    }
}
