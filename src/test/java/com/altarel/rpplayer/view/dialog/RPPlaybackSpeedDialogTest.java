/*
 * Checks RPPlaybackSpeedDialog's list of five speeds. It tests which row is checked for a given
 * current speed, that rebinding a recycled row reports nothing, and that a tap reports one value,
 * which getChoice maps back to a speed. Every step idles the main looper so that the list is laid
 * out and posted callbacks have run before rows are read.
 */
package com.altarel.rpplayer.view.dialog;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPPlaybackSpeedDialogTest {

    private AppCompatActivity mActivity;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        mActivity = controller.setup().get();
    }

    private static boolean checked(RecyclerView list, int position) {
        // Reads the radio button of the row laid out at that adapter position. It fails with a
        // NullPointerException if no row is laid out there, because
        // findViewHolderForAdapterPosition then gives null.
        return ((RadioButton) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.item_ckbtn)).isChecked();
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void currentSpeedIsCheckedAndATapMovesTheChoice() {
        RPPlaybackSpeedDialog dialog = new RPPlaybackSpeedDialog(mActivity);
        List<Integer> picked = new ArrayList<>();
        // 1.5f is the current speed and is expected at position 3. picked collects every value the
        // dialog reports.
        dialog.setup(1.5f, picked::add);
        dialog.show();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.dialog_recycle_view);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(true, checked(list, 3));
        assertEquals(false, checked(list, 0));

        // a holder that showed 0.75x, recycled for the checked 1.5x row, reports no choice
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        // This holder is detached and bound by hand, first to row 1 and then to the checked row 3.
        // Rebinding it must not report a choice, so picked stays empty and the laid-out row 3
        // stays checked.
        adapter.bindViewHolder(holder, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), picked);
        assertEquals(true, checked(list, 3));

        // A tap on row 1 reports exactly once, moves the check to that row and clears row 3.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, picked.size());
        assertEquals(0.75f, dialog.getChoice(picked.get(0)).value, 0f);
        assertEquals(true, checked(list, 1));
        assertEquals(false, checked(list, 3));
    }

    @Test
    public void zeroOrUnknownSpeedMeansNormal() {
        RPPlaybackSpeedDialog dialog = new RPPlaybackSpeedDialog(mActivity);
        // 1.25 is not among the five speeds, so getChoice falls back to the normal speed.
        assertEquals(1.0f, dialog.getChoice(1.25f).value, 0f);
        // A current speed of zero checks position 2, the row labelled as normal speed.
        dialog.setup(0f, index -> { });
        dialog.show();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.dialog_recycle_view);
        assertEquals(true, checked(list, 2));
        assertEquals("1x (Normal)", ((android.widget.TextView) list.findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.item_name)).getText().toString());
    }
}
