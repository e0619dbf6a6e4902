/*
 * A SeekBar turned upright. Width and height are swapped on the way into the framework's measure
 * and size code, and the canvas is rotated before the framework draws, so the inherited horizontal
 * logic runs unchanged along the view's height. Touch handling is replaced: trackTouch turns the
 * finger's y into progress. A separate listener interface reports start, change and stop, each
 * with this view.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: the minimum is at the bottom and the maximum at the top. It is
 * drawn rotated and reads touches along its height; listeners get this view.
 */
public class Verticalseekbar extends SeekBar {

    /**
     * Set through the overload below, which takes this class's interface rather than SeekBar's.
     */
    private OnSeekBarChangeListener mListener;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(Verticalseekbar seekBar);

        void onStopTrackingTouch(Verticalseekbar seekBar);
    }

    public Verticalseekbar(Context context) {
        super(context);
    }

    public Verticalseekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Verticalseekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the framework lays out its track and thumb along the
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go in swapped, so the framework measures a horizontal bar as long as the
        // allowed height; the result is then swapped back into a tall view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then shifting by the height maps a drawn point (x, y) to (y, height
        // - x). So x = 0, the minimum, lands at the bottom, and x = height lands at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Moves the thumb to the new value in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the gesture goes to the views below it. Otherwise true
        // keeps the move and up events coming.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            // A cancelled gesture ends tracking without reading its position.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        // The y axis grows downward, so progress is counted from the top. With max 100 and height
        // 200, a touch at y = 50 gives 100 - 25 = 75.
        int progress = getMax() - (int) (getMax() * event.getY() / height);
        // Dragging past either end gives a y outside the view; the clamp keeps progress within
        // 0..max.
        progress = Math.max(0, Math.min(getMax(), progress));
        // The listener hears only real changes, and always with fromUser true.
        if (progress != getProgress()) {
            setProgress(progress);
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, true);
            }
        }
    }
}
