/*
 * Draws an on/off toggle as a rounded track with a white round thumb, and keeps the state in one
 * boolean. A user tap goes through performClick, which flips the state, redraws and then calls the
 * registered listener with the new value. setChecked changes the state and redraws but calls no
 * listener, so code can sync the view without triggering its own callback. onMeasure asks for 50
 * by 28 density-independent pixels plus padding, and onDraw places the thumb from the current
 * state on each redraw.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a track and a round thumb. A click toggles it and tells the listener;
 * setChecked only changes the state, without calling the listener.
 */
public class SwitchButton extends View {
    /**
     * The track is green when on and light grey when off; the thumb is white in both states.
     */
    private static final int COLOR_TRACK_ON = Color.rgb(0x4c, 0xaf, 0x50);
    private static final int COLOR_TRACK_OFF = Color.rgb(0xcc, 0xcc, 0xcc);
    private static final int COLOR_THUMB = Color.WHITE;

    private boolean checked;
    private OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Reused on every draw so onDraw allocates nothing; the paint's colour is reset before each
     * shape.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so that a tap reaches performClick, which is where the toggle happens.
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        // Redraws only on a real change.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so isChecked inside the callback already
        // returns the new value.
        checked = !checked;
        invalidate();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this asks for 100 by 56 px plus padding; resolveSize lets an EXACTLY or
        // AT_MOST spec from the parent override or cap it.
        int width = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height makes the track ends fully round; a 56 px tall inner area gives
        // radius 28.
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        paint.setColor(checked ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The thumb sits at the right end when on and at the left end when off.
        float inset = radius / 8;
        float cx = checked ? right - radius : left + radius;
        paint.setColor(COLOR_THUMB);
        // The thumb is the end-cap circle shrunk by an eighth of the radius, leaving a ring of
        // track colour: radius 28 gives inset 3.5 and thumb radius 24.5.
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }
}
