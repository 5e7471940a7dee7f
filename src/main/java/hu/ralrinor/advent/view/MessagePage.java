/*
 * Shows a centered message panel over a full-screen background in one of two forms: a dated
 * message with a share button and a scrolling body, or a plain warning box. Both constructors end
 * in show, which sets the background, makes the whole page clickable and sizes the panel to its
 * own background. Any tap that is not on the share button calls back on the app, so tapping almost
 * anywhere dismisses the page. The share button sends the stored title and message through a
 * chooser.
 */
package hu.ralrinor.advent.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;

public class MessagePage extends FrameLayout implements View.OnClickListener
{
	private ImageView fbButton;
	/**
	 * Kept from construction so the share intent can reuse the formatted title and the message
	 * text.
	 */
	private String title, message;
	
	
	public MessagePage(Context context, String date, int res)
	{
		super(context);
		
		LinearLayout main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		// Tapping the panel itself also reaches the else branch of onClick and dismisses the page.
		main.setOnClickListener(this);
		main.setBackgroundResource(R.drawable.message_dialog);
		main.setPadding(scale(21), scale(24), scale(21), scale(21));
		
		// The date is inserted into the title resource as a format argument.
		title = getResources().getString(R.string.messagetitle, date);
		message = getResources().getString(res);
		
		RelativeLayout rl = new RelativeLayout(context);
		TextView tv = createTextView();
		tv.setText(title);
		tv.setMinHeight(scale(60));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		rl.addView(tv);
		
		fbButton = new ImageView(context);
		fbButton.setImageResource(R.drawable.message_fb);
		fbButton.setOnClickListener(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.addView(fbButton, lp);
		
		// The header spans the panel's width, so the share icon, aligned to its parent's right,
		// sits at the panel's right edge.
		main.addView(rl, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		ScrollView sv = new ScrollView(context);
		sv.setPadding(0, scale(12), 0, 0);
		sv.addView(createTextView(res));
		main.addView(sv);
		
		show(R.drawable.message_bg, main);
	}
	
	
	public MessagePage(Context context, int res)
	{
		super(context);
		
		// Warning form: no title and no share button, only the text centered inside a framed box.
		FrameLayout fl = new FrameLayout(context);
		fl.setBackgroundResource(R.drawable.message_warning);
		fl.setPadding(scale(24), scale(24), scale(29), scale(20));
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		fl.addView(createTextView(res), lp);
		
		show(R.drawable.message_bg, fl);
	}
	
	
	
	public void onClick(View v)
	{
		if (v == fbButton)
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, title);
			i.putExtra(Intent.EXTRA_TEXT, message);
			// A null chooser title leaves the heading to the system.
			getContext().startActivity(Intent.createChooser(i, null));
		}
		else
		{
			getApp().back();
		}
	}
	
	
	private TextView createTextView(int resStringID)
	{
		TextView view = createTextView();
		view.setText(resStringID);
		view.setLineSpacing(0, 1.25f);
		return view;
	}
	
	
	private TextView createTextView()
	{
		TextView view = new TextView(getContext());
		view.setTextColor(Color.BLACK);
		view.setTypeface(getApp().getTypeface("hcab2.ttf"));
		view.setTextSize(18);
		return view;
	}
	
	
	private void show(int bgRes, View view)
	{
		setBackgroundResource(bgRes);
		setOnClickListener(this);
		// The height is the panel background's minimum height, so the panel matches its artwork.
		// The view must therefore already have a background, which both constructors set before
		// calling here.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, view.getBackground().getMinimumHeight(), Gravity.CENTER);
		addView(view, lp);
	}
	
	
	private AdventApp getApp()
	{
		return (AdventApp)getContext();
	}
	
	
	private final int scale(int size)
	{
		return getResources().getDisplayMetrics().densityDpi * size / DisplayMetrics.DENSITY_DEFAULT;
	}
}
