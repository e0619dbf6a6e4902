/*
 * Moves one shared EditText between list pages. onResume moves the text watcher from the previous
 * controller to this one. setHint and exit change the box only while this controller is the active
 * one. afterTextChanged records the keyword and forwards it to the page's listener.
 */
package com.altarel.rpplayer.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.altarel.RealPlayerMobileCN.R;

/**
 * Controller over the host activity's one search box (R.id.search_edit). Each list page owns one
 * controller; only the active one (the last that called onResume) receives the typed text. Each
 * controller keeps its own keyword and hint and puts them back into the box when it becomes active.
 * The active controller is kept as a tag on the box, so it lives as long as the activity's views.
 */
public class SearchView {
    private static final String TAG = "SearchView";

    private Activity mActivity;
    private OnTextChangeListener mListener;
    /**
     * Starts empty, so a page that never searched clears the box when it resumes.
     */
    private String mKeyword = "";
    private int mHintRes;

    public interface OnTextChangeListener {
        void onTextChanged(String key);
    }

    /**
     * Only afterTextChanged is used: it saves the keyword for the next onResume and passes it on.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mKeyword = s.toString();
            if (mListener != null) {
                mListener.onTextChanged(mKeyword);
            }
        }
    };

    public SearchView(Activity activity) {
        mActivity = activity;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mListener = listener;
    }

    /**
     * Makes this controller the receiver of the search box and shows its own keyword and hint.
     */
    public void onResume() {
        EditText editText = getEditText();
        if (editText == null) {
            return;
        }
        SearchView active = getActive(editText);
        if (active != null) {
            // Removing the previous owner's watcher keeps typed text from reaching two pages.
            editText.removeTextChangedListener(active.mTextWatcher);
        }
        // Example: page A, with keyword "cat", resumes and the box shows "cat". Page B then
        // resumes: A's watcher is removed and the box shows B's empty keyword. Typing "dog"
        // reaches B only, and when A resumes the box shows "cat" again.
        editText.setTag(R.id.search_edit, this);
        // The keyword is put back before the watcher is attached, so it does not search again.
        editText.setText(mKeyword);
        // Puts the cursor at the end of the restored keyword.
        editText.setSelection(mKeyword.length());
        // Zero means no hint was set, and the box keeps the hint it already had.
        if (mHintRes != 0) {
            editText.setHint(mHintRes);
        }
        editText.addTextChangedListener(mTextWatcher);
    }

    /**
     * The hint reaches the box only while this controller is the active one; onResume shows it
     * otherwise.
     */
    public void setHint(@StringRes int hintRes) {
        mHintRes = hintRes;
        EditText editText = getEditText();
        if (editText != null && getActive(editText) == this) {
            editText.setHint(hintRes);
        }
    }

    /**
     * Clears the keyword (the listener then gets "") and leaves search mode.
     */
    public void exit() {
        EditText editText = getEditText();
        if (editText == null || getActive(editText) != this) {
            // Not in the box: only this page's own keyword is dropped.
            mKeyword = "";
            if (mListener != null) {
                mListener.onTextChanged(mKeyword);
            }
            return;
        }
        // The watcher is attached here, so clearing the text sets mKeyword to "" and tells the
        // listener.
        editText.setText("");
        // Hides the soft keyboard using the box's window token, then drops the box's focus.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.clearFocus();
    }

    private static SearchView getActive(EditText editText) {
        return (SearchView) editText.getTag(R.id.search_edit);
    }

    private EditText getEditText() {
        if (mActivity == null) {
            return null;
        }
        // Looked up on every call, so a controller whose activity has no search box leaves
        // everything but its own keyword alone.
        return mActivity.findViewById(R.id.search_edit);
    }
}
