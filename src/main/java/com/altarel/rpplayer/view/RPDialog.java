/*
 * A static factory for the app's loading spinner, built on the framework's ProgressDialog.
 */
package com.altarel.rpplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.altarel.RealPlayerMobileCN.R;

/**
 * Ready-made framework dialogs.
 */
public class RPDialog {

    /**
     * An indeterminate spinner that the back key and outside touches do not close; the caller
     * shows and dismisses it.
     */
    public static ProgressDialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The message comes from the given context's resources, so it follows that context's
        // locale.
        dialog.setMessage(context.getString(R.string.dialog_loading));
        return dialog;
    }
}
