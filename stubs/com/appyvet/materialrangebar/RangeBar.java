// Stand-in of material-range-bar's RangeBar (com.appyvet.materialrangebar), for running under
// Robolectric: no registry here serves that library. A bar of whole-number ticks from tickStart to
// tickEnd (by default the ages 18 to 80) with two pins; the pin nearer the finger follows it,
// snapped to whole ticks. Setting tickStart or tickEnd puts the pins at the ends of the range. It
// needs no custom attributes.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 18f;
    private float tickEnd = 80f;
    private int leftIndex = 0;
    private int rightIndex = (int) (tickEnd - tickStart);
    private boolean movingLeftPin;
    private OnRangeBarChangeListener listener;

    private final float density = getResources().getDisplayMetrics().density;
    private final float pinRadius = 12 * density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * The attrs are only passed on to View here, so no custom XML attributes such as tick range or
     * colours are read, unlike the library's RangeBar, which reads its own styled attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(4 * density);
        pinPaint.setColor(Color.rgb(230, 81, 0));
        pinPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getTickStart() {
        return tickStart;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        setRangePinsByValue(tickStart, tickEnd);
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        setRangePinsByValue(tickStart, tickEnd);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Places both pins on the nearest whole ticks within the range and tells the listener.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = toIndex(Math.min(leftPinValue, rightPinValue));
        int right = toIndex(Math.max(leftPinValue, rightPinValue));
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, pinValue(leftIndex), pinValue(rightIndex));
        }
    }

    private int toIndex(float value) {
        int lastIndex = (int) (tickEnd - tickStart);
        return Math.max(0, Math.min(lastIndex, Math.round(value - tickStart)));
    }

    private String pinValue(int index) {
        return String.valueOf(Math.round(tickStart + index));
    }

    private float lineLeft() {
        return getPaddingLeft() + pinRadius;
    }

    private float lineRight() {
        return getWidth() - getPaddingRight() - pinRadius;
    }

    private float indexToX(int index) {
        float ticks = Math.max(1f, tickEnd - tickStart);
        return lineLeft() + (lineRight() - lineLeft()) * index / ticks;
    }

    private float xToValue(float x) {
        float fraction = (x - lineLeft()) / Math.max(1f, lineRight() - lineLeft());
        return tickStart + fraction * (tickEnd - tickStart);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (3 * pinRadius + textPaint.getTextSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 1.5f * pinRadius;
        float leftX = indexToX(leftIndex);
        float rightX = indexToX(rightIndex);
        canvas.drawLine(lineLeft(), y, lineRight(), y, linePaint);
        canvas.drawLine(leftX, y, rightX, y, pinPaint);
        canvas.drawCircle(leftX, y, pinRadius, pinPaint);
        canvas.drawCircle(rightX, y, pinRadius, pinPaint);
        float textY = y - 1.5f * pinRadius;
        canvas.drawText(pinValue(leftIndex), leftX, textY, textPaint);
        canvas.drawText(pinValue(rightIndex), rightX, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = toIndex(xToValue(event.getX()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pin nearer the finger moves; when both are as near, the left one moves if the
                // finger is at or before it.
                movingLeftPin = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                        || (Math.abs(index - leftIndex) == Math.abs(index - rightIndex) && index <= leftIndex);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                movePin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the pin being dragged, never past the other pin.
     */
    private void movePin(int index) {
        int left = movingLeftPin ? Math.min(index, rightIndex) : leftIndex;
        int right = movingLeftPin ? rightIndex : Math.max(index, leftIndex);
        if (left != leftIndex || right != rightIndex) {
            setRangePinsByValue(tickStart + left, tickStart + right);
        }
    }
}
