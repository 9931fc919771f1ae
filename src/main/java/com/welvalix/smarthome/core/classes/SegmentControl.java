/*
 * Draws a segmented selector itself and handles its own taps. The label array, the selected index
 * and a single Paint are shared by drawing and touch. Every change to the labels or the selection
 * calls invalidate so the view redraws.
 */
package com.welvalix.smarthome.core.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvalix.smarthome.core.R;

/**
 * Row of equal segments; labels come from setText or from the segmentTexts attribute (a string
 * array). The selected segment is filled, and a tap selects it and calls the listener.
 */
public class SegmentControl extends View {

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private CharSequence[] texts;
    /**
     * Not range-checked; an index outside the labels just draws every segment outlined.
     */
    private int selectedIndex = 0;
    private OnSegmentControlClickListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
        texts = a.getTextArray(R.styleable.SegmentControl_segmentTexts);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size uses scaledDensity, giving 14 sp that follows the user's font scale. The
        // stroke is 1 dp wide.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setText(String... texts) {
        this.texts = texts;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        invalidate();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texts == null || texts.length == 0) {
            return;
        }
        int color = getResources().getColor(R.color.colorPrimaryDark);
        // Segments split the width evenly as floats. For example, width 300 with 3 labels gives
        // segments at 0–100, 100–200 and 200–300.
        float w = (float) getWidth() / texts.length;
        float h = getHeight();
        for (int i = 0; i < texts.length; i++) {
            paint.setColor(color);
            paint.setStyle(i == selectedIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRect(i * w, 0, (i + 1) * w, h, paint);
            paint.setColor(i == selectedIndex ? Color.WHITE : color);
            paint.setStyle(Paint.Style.FILL);
            // Centres the text vertically. ascent is negative, so with h 90, ascent -20 and
            // descent 5 the baseline is (90 + 20 - 5) / 2 = 52.5.
            canvas.drawText(texts[i].toString(), i * w + w / 2, (h - paint.ascent() - paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && texts != null && event.getX() >= 0 && event.getX() < getWidth()) {
            // Maps x to a segment. For example, x 250 on width 300 with 3 labels gives 750 / 300 =
            // 2. The x < width check keeps the index at most length - 1.
            int index = (int) (event.getX() * texts.length / getWidth());
            // The selection changes before the listener runs, so getSelectedIndex inside the
            // callback already returns the tapped segment.
            setSelectedIndex(index);
            if (listener != null) {
                listener.onSegmentControlClick(index);
            }
        }
        // Returning true for every event, including ACTION_DOWN, is what makes the view receive
        // the later ACTION_UP of the same gesture.
        return true;
    }
}
