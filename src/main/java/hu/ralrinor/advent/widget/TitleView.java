/*
 * A bold, white, centred title label on a common title background, with a black text shadow whose
 * radius is scaled to the screen's density.
 */
package hu.ralrinor.advent.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import hu.ralrinor.advent.R;

public class TitleView extends TextView {

    public TitleView(Context context, int titleResource) {
        super(context);
        setBackgroundResource(R.drawable.common_title);
        setText(titleResource);
        setTextColor(Color.WHITE);
        // A radius of 4 at 320 dpi becomes 320 * 4 / 160 = 8 pixels.
        setShadowLayer(scale(4), 0, 0, Color.BLACK);
        setTextSize(20f);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
    }

    private final int scale(int x) {
        return getResources().getDisplayMetrics().densityDpi * x / DisplayMetrics.DENSITY_DEFAULT;
    }
}
