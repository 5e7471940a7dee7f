/*
 * Builds a static splash view: a full-size background drawable with a logo image centered over it
 * at its natural size, and no behavior beyond layout.
 */
package hu.ralrinor.advent.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hu.ralrinor.advent.R;

public class SplashScreen extends FrameLayout
{
	public SplashScreen(Context context)
	{
		super(context);
		
		setBackgroundResource(R.drawable.splash_bg);
		
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.splash_logo);
		addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
