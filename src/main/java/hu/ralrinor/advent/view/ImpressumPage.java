/*
 * Builds the impressum screen: a title above a scrolling column that holds linkified text, two
 * icon-and-label rows and a centered row of three images. The two rows and the two outer images
 * register this page as their click listener. onClick matches the tapped view by reference against
 * the stored fields to pick an address, and open hands that address to the system as a view
 * intent. The middle image gets no listener, so it only decorates.
 */
package hu.ralrinor.advent.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;
import hu.ralrinor.advent.widget.TitleView;

public class ImpressumPage extends LinearLayout implements View.OnClickListener
{
	/**
	 * Set once in the constructor and kept only so onClick can compare the tapped view by
	 * reference.
	 */
	private View wwwButton, fbButton, eButton, evaButton;

	
	public ImpressumPage(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		
		addView(new TitleView(context, R.string.impressum));
		
		LinearLayout cv = new LinearLayout(context);
		cv.setOrientation(VERTICAL);
		cv.setBackgroundResource(R.drawable.common_bg);
		
		TextView tv = new TextView(context);
		tv.setText(R.string.impresstext);
		// Padding in pixels, scaled from 12 density-independent units; it is reused below as the
		// top gap of the image row.
		int p = scale(12);
		tv.setPadding(p, p, p, p);
		tv.setTextColor(Color.BLACK);
		tv.setLinkTextColor(0xFF204060);
		tv.setTypeface(getApp().getTypeface("hcab2.ttf"));
		tv.setTextSize(18);
		// Turns web addresses and e-mail addresses inside the text resource into tappable links,
		// drawn in the link color set above.
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		cv.addView(tv);
		
		wwwButton = createButonView(R.drawable.impressum_www, R.string.website);
		cv.addView(wwwButton);
		
		fbButton = createButonView(R.drawable.impressum_fb, R.string.facebook);
		cv.addView(fbButton);
		
		LinearLayout h = new LinearLayout(context);
		h.setOrientation(HORIZONTAL);
		h.setPadding(0, p, 0, 0);
		h.setGravity(Gravity.CENTER);
		
		eButton = createImageView(R.drawable.impressum_e, true);
		h.addView(eButton);
		
		h.addView(createImageView(R.drawable.impressum_advent, false));
		
		evaButton = createImageView(R.drawable.impressum_365, true);
		h.addView(evaButton);
		cv.addView(h);
		
		addView(createScrollView(cv));
	}
	
	
	
	public void onClick(View v)
	{
		if (v == wwwButton)
		{
			open("http://www.publisher.example");
		}
		else
		if (v == fbButton)
		{
			open("http://www.facebook.com/pages/publisher/000000000000000");
		}
		else
		if (v == eButton)
		{
			open("market://search?q=pname:com.ralrinor.android");
		}
		else
		if (v == evaButton)
		{
			open("http://www.publisher.example/tamogatas");
		}
	}
	
	
	private void open(String text)
	{
		// If no installed app can view the URI, startActivity throws ActivityNotFoundException,
		// which propagates to the caller.
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
	}
	
	
	private LinearLayout createButonView(int res, int resText)
	{
		LinearLayout cv = new LinearLayout(getContext());
		cv.setOrientation(HORIZONTAL);
		// The system list selector gives pressed feedback on the whole row, so the icon and label
		// together act as one button.
		cv.setBackgroundResource(android.R.drawable.list_selector_background);
		int p = scale(12);
		cv.setPadding(p, p, p, p);
		cv.setOnClickListener(this);
		
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(res);
		cv.addView(iv);
		
		TextView tv = new TextView(getContext());
		tv.setText(resText);
		tv.setTextColor(0xFF8090A0);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(18);
		tv.setPadding(scale(8), 0, 0, 0);
		cv.addView(tv);
		
		return cv;
	}
	
	
	private ImageView createImageView(int res, boolean clickable)
	{
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(res);
		iv.setBackgroundResource(android.R.drawable.list_selector_background);
		iv.setPadding(0, 0, 0, 0);
		
		// Only clickable images get the listener; the others show the selector background but do
		// not react to taps.
		if (clickable) iv.setOnClickListener(this);
		
		return iv;
	}
	
	
	private ScrollView createScrollView(View v)
	{
		ScrollView sv = new ScrollView(getContext());
		sv.addView(v);
		return sv;
	}
	
	
	
	private AdventApp getApp()
	{
		// Assumes the context is the AdventApp itself; any other context makes this cast throw
		// ClassCastException.
		return (AdventApp)getContext();
	}
	
	
	private final int scale(int size)
	{
		// Converts density-independent units to pixels: with densityDpi 240 and size 12, 240 * 12
		// / 160 = 18. Multiplying first keeps integer division from losing the fraction early, and
		// the result is truncated.
		return getResources().getDisplayMetrics().densityDpi * size / DisplayMetrics.DENSITY_DEFAULT;
	}
}
