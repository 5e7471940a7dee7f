/*
 * Draws a horizontal slider: a progress image clipped up to the knob, with the knob drawn over it.
 * While a finger is down, the knob follows the touch position. On release, the position becomes a
 * fraction that is reported to the listener and kept as a 0 to 100 value.
 */
package hu.ralrinor.advent.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class SliderView extends View implements View.OnTouchListener {

    public interface Listener {
        void sliderChanged(float value);
    }

    private Listener listener;
    private Drawable progress;
    private Drawable knob;
    /**
     * Percent from 0 to 100; used for drawing whenever no drag is in progress.
     */
    private int value;
    /**
     * Knob offset in pixels while dragging, or -1 when not dragging.
     */
    private int dragx;

    public SliderView(Context context, int bgId, int progressId, int knobId, Listener listener) {
        super(context);
        this.listener = listener;
        dragx = -1;
        setOnTouchListener(this);
        setBackgroundResource(bgId);
        progress = getResources().getDrawable(progressId);
        knob = getResources().getDrawable(knobId);
        knob.setBounds(0, 0, knob.getMinimumWidth(), knob.getMinimumHeight());
    }

    /**
     * The progress image is stretched over the whole control; onDraw shows only part of it by
     * clipping.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = right - left;
        final int height = bottom - top;
        progress.setBounds(0, 0, width, height);
    }

    public void setValue(int newValue) {
        if (value != newValue) {
            value = newValue;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_MOVE || me.getAction() == MotionEvent.ACTION_DOWN) {
            final int controlHeight = getHeight();
            final int controlWidth = getWidth();
            // Centres the knob on the finger and clamps it to between 0 and width minus height.
            // With width 300 and height 40, a touch at 200 gives 180, within the range 0 to 260.
            final int x = Math.max(0, Math.min((int)me.getX() - controlHeight/2, controlWidth - controlHeight));
            if (dragx != x) {
                dragx = x;
                invalidate();
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            final int controlWidth = getWidth();
            final int controlHeight = getHeight();
            // If width equals height this divides by zero.
            final float realVal = (float) dragx / (controlWidth - controlHeight);
            // In the example above, 180 / 260 is about 0.692, which is stored as 69.
            value = (int) (100 * realVal);
            listener.sliderChanged(realVal);
            dragx = -1;
            invalidate();
        } else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
            dragx = -1;
            invalidate();
        }
        // Returning true consumes every event, so the later move and up events still reach this
        // view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        // Ignores the parent's measure specs; the size is always the background's minimum size.
        setMeasuredDimension(getBackground().getMinimumWidth(), getBackground().getMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int controlWidth = getWidth();
        final int controlHeight = getHeight();
        // With width 300, height 40 and a value of 50, drawVal is 260 * 50 / 100 = 130.
        final int drawVal = (dragx != -1) ? dragx : (controlWidth - controlHeight) * value / 100;
        canvas.save();
        // The clip ends at the knob's centre, 20 + 130 = 150 pixels in the example.
        canvas.clipRect(0, 0, controlHeight/2 + drawVal, controlHeight);
        progress.draw(canvas);
        canvas.restore();
        canvas.translate(drawVal, 0);
        knob.draw(canvas);
        canvas.translate(-drawVal, 0);
    }
}
