/*
 * Gives each RecyclerView item an equal margin on all four sides.
 */
package com.altarel.rpplayer.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same gap, in pixels, on every side of each item of a list or grid.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpace;

    public SpacesItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Neighbours each add their own gap: with 8 px, items sit 16 px apart and 8 px from the
        // list's edges.
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
