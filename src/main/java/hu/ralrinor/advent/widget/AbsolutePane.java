/*
 * Builds a fixed-position screen over a background drawable: each add call creates a child, places
 * it at density-scaled coordinates and sizes it from its background's minimum size. Children are
 * laid out once when added, so onLayout does nothing. A view added through fade is tagged with id
 * -11, and each later update call steps one shared phase counter that sets the alpha of every
 * tagged child, giving a repeating fade in and out.
 */
package hu.ralrinor.advent.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.ralrinor.advent.AdventApp;

public class AbsolutePane extends ViewGroup {

    /**
     * Set to 1 by fade and raised by one on each update; update does nothing while it stays -1.
     */
    private int phase = -1; // -1: no fading; otherwise the current fade animation step


    /**
     * The background drawable's minimum size becomes the pane's measured size, so the pane is
     * exactly as big as its image.
     */
    public AbsolutePane(Context context, int resourceId) {
        super(context);

        setBackgroundResource(resourceId);
        Drawable bg = getBackground();
        setMeasuredDimension(bg.getMinimumWidth(), bg.getMinimumHeight());
    }


    public View add(int resourceId, int absoluteX, int absoluteY) {
        return add(resourceId, absoluteX, absoluteY, null);
    }


    /**
     * Only the position goes through scale; the width and height come from the background
     * drawable's minimum size.
     */
    public View add(int resourceId, int absoluteX, int absoluteY,
                    OnClickListener onClickListener) {

        View view = new View(getContext());
        view.setBackgroundResource(resourceId);

        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }

        absoluteX = scale(absoluteX);
        absoluteY = scale(absoluteY);

        Drawable bg = view.getBackground();
        view.layout(absoluteX, absoluteY,
            absoluteX + bg.getMinimumWidth(), absoluteY + bg.getMinimumHeight());

        addView(view);
        return view;
    }


    /**
     * Position and padding are density-scaled, but the text size is passed to setTextSize
     * unchanged.
     */
    public View add(String buttonFaceText, int textColor,
                    int resourceId, int absoluteX, int absoluteY, int textSize,
                    int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                    OnClickListener onClickButtonListener) {

        TextView button = new TextView(getContext());
        button.setText(buttonFaceText);

        button.setBackgroundResource(resourceId);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(textColor);
        button.setTextSize(textSize);

        // Requires the context to be an AdventApp, because getApp casts it.
        button.setTypeface(getApp().getTypeface("rounded.otf"));

        button.setPadding(scale(paddingLeft), scale(paddingTop), scale(paddingRight), scale(paddingBottom));

        if (onClickButtonListener != null) {
            button.setOnClickListener(onClickButtonListener);
        }

        absoluteX = scale(absoluteX);
        absoluteY = scale(absoluteY);

        Drawable bg = button.getBackground();
        int width = bg.getMinimumWidth();
        int height = bg.getMinimumHeight();
        button.measure(width, height);
        button.layout(absoluteX, absoluteY, absoluteX + width, absoluteY + height);

        addView(button);
        return button;
    }


    /**
     * Starts fully transparent; update then brings it in.
     */
    public View fade(int resourceId, int absoluteX, int absoluteY) {
        View view = add(resourceId, absoluteX, absoluteY);
        view.setId(-11);
        view.getBackground().setAlpha(0);
        phase = 1;
        return view;
    }


    /**
     * The caller must call this repeatedly. The phase gives a triangle wave over 40 steps, peaking
     * at step 20: phase 10 gives alpha 128, phase 20 gives 255, phase 30 gives 128 and phase 40
     * gives 0.
     */
    public void update() {
        if (phase != -1) {
            final int transitionPeriod = 20;
            final int p = phase % (2*transitionPeriod);
            final int q = (p > transitionPeriod) ? (2*transitionPeriod - p) : p;
            // The peak is capped at 0xFF because 256 * 20 / 20 would give 256, which is one past
            // the largest alpha.
            final int alpha = (q == transitionPeriod) ? 0xFF : (256 * q / transitionPeriod);
            final int childCount = getChildCount();
            for (int i=0; i<childCount; i++) {
                View view = getChildAt(i);
                // All children with this id share one phase, so several fades added at different
                // times stay in step.
                if (view.getId() == -11) {
                    view.getBackground().setAlpha(alpha);
                    view.invalidate();
                }
            }
            ++phase;
        }
    }


    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned when they are added; nothing to do here.
    }


    private AdventApp getApp() {
        return (AdventApp) getContext();
    }


    /**
     * Multiplies before dividing so that integer division loses less: x = 100 at 240 dpi gives 240
     * * 100 / 160 = 150 pixels.
     */
    private final int scale(int x) {
        return getResources().getDisplayMetrics().densityDpi * x / DisplayMetrics.DENSITY_DEFAULT;
    }
}
