/*
 * Checks the behaviour shared by the app's alert dialogs through RPAlertDialog, shown over a plain
 * AppCompatActivity. Each test shows the dialog and idles the main looper so work done at show
 * time is finished. It then clicks buttons and reads back their visibility and whether the dialog
 * is still showing.
 */
package com.altarel.rpplayer.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.RealPlayerMobileCN.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPBaseDialogTest {

    private AppCompatActivity mActivity;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs onCreate, since Android applies a
        // theme only when it is set before the content is inflated.
        controller.get().setTheme(R.style.AppTheme);
        mActivity = controller.setup().get();
    }

    @Test
    public void buttonsShowOnlyWithTextAndNegativeDismissesBeforeItsListener() {
        final RPAlertDialog dialog = new RPAlertDialog(mActivity);
        dialog.setTitle("Network changed");
        dialog.setMessage("Use mobile data?");
        // A null text is expected to hide the positive button with GONE.
        dialog.setPositiveButton(null, null);
        final List<Boolean> showingWhenCalled = new ArrayList<>();
        // The listener records whether the dialog was still showing when it ran, which fixes the
        // order of the dismiss and the listener.
        dialog.setNegativeButton("No", v -> showingWhenCalled.add(dialog.isShowing()));
        dialog.show();
        ShadowLooper.idleMainLooper();

        Button positive = dialog.findViewById(R.id.dialog_btn_positive);
        Button negative = dialog.findViewById(R.id.dialog_btn_negative);
        assertEquals(View.GONE, positive.getVisibility());
        assertEquals("No", negative.getText().toString());
        assertEquals("Use mobile data?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

        negative.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, showingWhenCalled.size());
        // false means the dialog was dismissed before the negative listener ran.
        assertFalse(showingWhenCalled.get(0));
        assertFalse(dialog.isShowing());

        // Setting a null title after the dialog is shown hides the title view as well.
        dialog.setTitle(null);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());
    }

    @Test
    public void closeButtonDismissesUnlessAListenerReplacesIt() {
        RPAlertDialog dialog = new RPAlertDialog(mActivity);
        dialog.show();
        // With no close listener set, the close button dismisses the dialog.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());

        final List<View> closed = new ArrayList<>();
        // A close listener is expected to replace the default dismiss, not run alongside it.
        dialog.setOnCloseButtonListener(closed::add);
        dialog.setCancelButtonVisible(false);
        dialog.show();
        View close = dialog.findViewById(R.id.dialog_cancel);
        // Hiding the close button makes it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, close.getVisibility());
        // performClick still reaches the hidden view. The click goes to the listener, and the
        // dialog stays shown.
        close.performClick();
        assertEquals(1, closed.size());
        assertTrue(dialog.isShowing());
    }
}
