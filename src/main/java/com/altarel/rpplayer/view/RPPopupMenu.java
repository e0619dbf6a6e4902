/*
 * Wraps the AppCompat PopupMenu. The constructor inflates the menu and installs one inner
 * listener, which forwards each item to whatever RPPopupMenu listener is set at that moment.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.MenuRes;
import androidx.appcompat.widget.PopupMenu;

/**
 * A popup menu inflated from a menu resource and anchored to a view. Items chosen by the user and
 * items run through getMenu().performIdentifierAction both reach the listener.
 */
public class RPPopupMenu {

    private PopupMenu mPopupMenu;
    private OnMenuItemClickListener mListener;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public RPPopupMenu(Context context, View anchor, @MenuRes int menuRes) {
        mPopupMenu = new PopupMenu(context, anchor);
        mPopupMenu.inflate(menuRes);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The field is read at click time, so the listener may be set after construction.
                // With none set, false reports the item as not handled.
                return mListener != null && mListener.onMenuItemClick(item);
            }
        });
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public Menu getMenu() {
        return mPopupMenu.getMenu();
    }

    public void show() {
        mPopupMenu.show();
    }
}
