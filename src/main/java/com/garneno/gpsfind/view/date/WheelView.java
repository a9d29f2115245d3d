/*
 * Shows adapter strings in a vertical column with the current index in the centre and two rows on
 * each side. During a drag, touch moves accumulate in scrollOffset, and each full item height of
 * drag steps currentItem by one through setCurrentItem. setCurrentItem wraps or rejects the index,
 * notifies every changing listener and redraws. On release, a leftover of over half an item takes
 * one more step, and the offset resets. Row height and measured size both come from the public
 * textSize, so a new value is used at the next measure and draw.
 */
package com.garneno.gpsfind.view.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing the current item in the middle with two neighbours above and below.
 * Dragging by one item height moves one item; each change of the current item is reported to
 * the changing listeners.
 */
public class WheelView extends View {
    /**
     * An odd count keeps the current row exactly in the middle, with two rows above and two below.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int COLOR_CURRENT = Color.BLACK;
    private static final int COLOR_OTHER = Color.GRAY;

    /**
     * Text size in pixels, read when the wheel is measured and drawn.
     */
    public int textSize = 24;

    /**
     * setAdapter leaves currentItem as it is, so a caller that installs a shorter adapter has to
     * bring the index back into range itself.
     */
    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drag state: the last touch y, and the drag distance not yet turned into item steps, in
     * pixels, positive downward, added to every row's y when drawing.
     */
    private float lastTouchY;
    private float scrollOffset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter may need a different width, so a layout pass is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * On a cyclic wheel the index wraps around; otherwise an index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (cyclic) {
            // The double modulo also wraps negative indexes: with 12 items, -1 becomes 11 and 12
            // becomes 0.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        // Listeners run only on a real change and after currentItem is updated, so they read the
        // new value; the previous one arrives as oldValue.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    private int getItemHeight() {
        // Each row is twice the text size: 24 px text gives 48 px rows and a wheel 240 px tall
        // before padding.
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        // With no adapter, or a negative length, room is made for four characters; the width is
        // that many zero-widths plus two, so the years 1990 to 2100 get six.
        int maxLength = adapter != null ? adapter.getMaximumLength() : -1;
        if (maxLength < 0) {
            maxLength = 4;
        }
        int width = (int) (paint.measureText("0") * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        paint.setTextSize(textSize);
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Baseline that centres the text vertically on a given line.
        float textOffset = -(paint.ascent() + paint.descent()) / 2;

        // Lines above and below the current item.
        paint.setColor(COLOR_OTHER);
        // These two lines frame the centre row, half an item height above and below the middle.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);

        int half = VISIBLE_ITEMS / 2;
        // Seven rows are drawn, one more on each side than the five visible, so a row sliding in
        // during a drag is already painted; rows outside a non-cyclic range are skipped.
        for (int i = -half - 1; i <= half + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            paint.setColor(i == 0 ? COLOR_CURRENT : COLOR_OTHER);
            // Row i sits i item heights from the centre, shifted by the live drag offset.
            canvas.drawText(text, centerX, centerY + i * itemHeight + scrollOffset + textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return false;
        }
        int itemHeight = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scrollOffset = 0;
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // Dragging down by one item height shows the previous item, dragging up the next.
                while (scrollOffset >= itemHeight && canMoveTo(currentItem - 1)) {
                    scrollOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (scrollOffset <= -itemHeight && canMoveTo(currentItem + 1)) {
                    scrollOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                // At a non-cyclic end, the offset is dropped so the wheel cannot be pulled past
                // its first or last item.
                if ((scrollOffset > 0 && !canMoveTo(currentItem - 1))
                        || (scrollOffset < 0 && !canMoveTo(currentItem + 1))) {
                    scrollOffset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag of more than half an item settles on the next item.
                if (scrollOffset > itemHeight / 2f) {
                    setCurrentItem(currentItem - 1);
                } else if (scrollOffset < -itemHeight / 2f) {
                    setCurrentItem(currentItem + 1);
                }
                // The offset always resets here, so the next touch starts from a settled wheel;
                // ACTION_CANCEL settles the same way as a lift.
                scrollOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean canMoveTo(int index) {
        // Reached only when an adapter is set, because onTouchEvent returns early without one.
        return cyclic || (index >= 0 && index < adapter.getItemsCount());
    }
}
