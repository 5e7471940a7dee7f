/*
 * Stacks three views in a RelativeLayout: north is pinned to the top and south to the bottom, both
 * at full width and their own height, and center fills the space between them.
 */
package hu.ralrinor.advent.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class BorderLayout extends RelativeLayout {

    public BorderLayout(Context context) {
        super(context);
    }

    public void addViews(View north, View center, View south) {
        // The center view's BELOW and ABOVE rules refer to these ids, so they must be set before
        // the center view is added.
        north.setId(100);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(north, layoutParams);

        south.setId(101);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(south, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.addRule(BELOW, 100);
        layoutParams.addRule(ABOVE, 101);
        addView(center, layoutParams);
    }
}
