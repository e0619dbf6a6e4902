/*
 * Fetches an alert from the server and shows it in a dialog, limiting how many times the same
 * alert appears. async() sends the request. The response callback parses it into mAlertEntity,
 * updates a per-alert counter in AppPref and, if the limit allows, posts dialog creation to the
 * main thread. The single shared instance keeps the first context it was given until exit() clears
 * every field, after which getInstance builds a new one.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;
import android.view.View;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.ali.EmergencyRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.ali.EmergencyEntity;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPEmergencyDialog;

public class EmergencyManager {

    private static final String TAG = "EmergencyManager";

    private static EmergencyManager mInstance;

    private RPEmergencyDialog mAlertDialog;
    private EmergencyEntity mAlertEntity;

    private Context mContext;


    private EmergencyManager(Context context) {
        mContext = context;
    }

    public static EmergencyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EmergencyManager(context);
        }
        return mInstance;
    }

    public void async() {
        popupAlertMsg();
    }

    public void exit() {
        mAlertEntity = null;
        mAlertDialog = null;
        mContext = null;
        mInstance = null;
    }


    private void popupAlertMsg() {
        EmergencyRequest request = new EmergencyRequest();
        request.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int statusCode) {

                // A null parse result, or an alert without a valid id, ends handling before any
                // preference is changed.
                mAlertEntity = GsonUtil.fromJson(result, EmergencyEntity.class);
                if (mAlertEntity == null) return;

                String lastAlertId = AppPref.getPref("alert.msg.id", null);
                long count = AppPref.getPref("alert.msg.count", 0L);

                if (!StringUtil.isStringValid(mAlertEntity.getId())) return;


                // The counter is tied to the stored id: the same id raises it, and a new id
                // replaces the stored one and restarts the count at 1. The counter is saved before
                // the limit check, so fetches past the limit keep raising it. With getCount() of
                // 3, the dialog shows on fetches 1 to 3, and the fourth fetch stops at 4 > 3.
                if (StringUtil.isStringValid(lastAlertId)
                        && lastAlertId.equals(mAlertEntity.getId())) {
                    count++;
                } else {
                    AppPref.setPref("alert.msg.id", mAlertEntity.getId());
                    count = 1;
                }

                AppPref.setPref("alert.msg.count", count);

                /** Stop showing once the alert has been shown the allowed number of times **/
                if (count > mAlertEntity.getCount()) return;

                // The callback thread is not assumed to be the UI thread, so all dialog work is
                // posted to the main queue.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        createAlertMsgDialog();
                        if (mAlertDialog != null && !mAlertDialog.isShowing()) {
                            mAlertDialog.show();
                        }
                    }
                });
            }

            @Override
            public void error(String result, int statusCode) {
                // Failures are only logged; nothing retries and no dialog appears.
                LogUtil.e(TAG, "Error: " + result);
            }
        });
    }


    private void createAlertMsgDialog() {
        // exit() may have dropped the context while the request was still running.
        if (mAlertEntity == null || mContext == null) return;

        // The dialog is created once and reused. Later alerts only overwrite its texts, and its
        // button just dismisses it.
        if (mAlertDialog == null) mAlertDialog = new RPEmergencyDialog(mContext);
        mAlertDialog.setTitle(mAlertEntity.getTitle());
        mAlertDialog.setMessage(mAlertEntity.getContent());
        mAlertDialog.setSignature(mAlertEntity.getSignature());
        mAlertDialog.setPublishDate(mAlertEntity.getPublishDate());
        mAlertDialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });
    }


}
