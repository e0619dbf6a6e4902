/*
 * Builds the premium upgrade offer and shows it on the given activity. The not-now button and the
 * close button share one listener, so they behave alike: they dismiss the dialog, then finish the
 * activity when finishOnCancel is set. The upgrade button dismisses the dialog and opens the plan
 * screen with the banner source.
 */
package com.altarel.rpplayer.util;

import android.app.Activity;
import android.view.View;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.view.dialog.RPAlertImagetDialog;

/**
 * Dialogs shown from several screens.
 */
public class DialogUtil {
    private static final String TAG = "DialogUtil";

    /**
     * Offers the premium plans; "upgrade" opens AlipayPlanActivity (from the banner). With
     * finishOnCancel, turning the offer down also closes the activity.
     */
    public static void showUpgradePremium(final Activity activity, final boolean finishOnCancel) {
        // A dialog needs a live activity window, so a null or finishing activity gets only a log
        // line.
        if (activity == null || activity.isFinishing()) {
            LogUtil.w(TAG, "no activity for the premium offer");
            return;
        }
        final RPAlertImagetDialog dialog = new RPAlertImagetDialog(activity);
        dialog.setTitle(activity.getString(R.string.go_premium_title));
        dialog.setMessage(activity.getString(R.string.go_premium_message));
        dialog.setImageSource(R.drawable.ic_go_premium);
        dialog.setPositiveButton(activity.getString(R.string.go_premium_upgrade), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the new screen starts, so it is gone when the
                // user comes back.
                dialog.dismiss();
                AlipayPlanActivity.startActivity(activity, AlipayPlanActivity.FROM_BANNER);
            }
        });
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing the activity comes after the dismiss, so the dialog is never left on a
                // finished window.
                if (finishOnCancel) {
                    activity.finish();
                }
            }
        };
        dialog.setNegativeButton(activity.getString(R.string.go_premium_not_now), cancelListener);
        dialog.setOnCloseButtonListener(cancelListener);
        dialog.show();
    }
}
