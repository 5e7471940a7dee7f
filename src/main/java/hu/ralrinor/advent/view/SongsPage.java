/*
 * Lists five songs and plays them one at a time through a MediaPlayer, with previous, play/pause
 * and next buttons and a progress slider in a footer. A null player means nothing is loaded, and
 * index is then -1. play, pause, resume and stop keep the player, the play button icon, the
 * current row's icon and a once-per-second progress task in step. Rows and buttons lead into play
 * or into the pause/resume toggle, and the slider seeks within the loaded song. Completion, or
 * detaching from the window, stops and releases the player.
 */
package hu.ralrinor.advent.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;
import hu.ralrinor.advent.widget.BorderLayout;
import hu.ralrinor.advent.widget.SliderView;
import hu.ralrinor.advent.widget.TitleView;

public class SongsPage extends BorderLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, Runnable, SliderView.Listener
{
	private ImageButton prevButton, playButton, nextButton;
	private SliderView progressView;
	private MediaPlayer player;
	/**
	 * Position of the loaded song in rows and in the app's song list; -1 while no player exists.
	 */
	private int index = -1;
	private SongRow[] rows;
	
	
	public SongsPage(Context context)
	{
		super(context);
		
		TitleView tw = new TitleView(context, R.string.songs);
		
		LinearLayout rv = new LinearLayout(context);
		rv.setOrientation(LinearLayout.VERTICAL);
		rv.setBackgroundResource(R.drawable.common_bg);

		int[] texts = {R.string.song1, R.string.song2, R.string.song3, R.string.song4, R.string.song5};
		// One row per title; previous and next wrap between 0 and 4, which matches these five
		// entries.
		rows = new SongRow[texts.length];
		
		for (int i=0; i<texts.length; i++)
		{
			SongRow ri = new SongRow(context, i, texts[i]);
			rows[i] = ri;
			rv.addView(ri);
		}

		LinearLayout pp = new LinearLayout(context);
		pp.setOrientation(LinearLayout.VERTICAL);
		pp.setGravity(Gravity.CENTER);
		pp.setBackgroundResource(R.drawable.music_footer);
		
		LinearLayout bp = new LinearLayout(context);
		bp.setOrientation(LinearLayout.HORIZONTAL);
		bp.setPadding(0, 0, 0, scale(12));
		
		prevButton = createImageButton(R.drawable.music_button1, R.drawable.music_prev);
		bp.addView(prevButton);
		
		playButton = createImageButton(R.drawable.music_button2, R.drawable.music_play);
		bp.addView(playButton);
		
		nextButton = createImageButton(R.drawable.music_button3, R.drawable.music_next);
		bp.addView(nextButton);
		pp.addView(bp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		progressView = new SliderView(context, R.drawable.music_progress, R.drawable.music_line, R.drawable.music_knob, this);
		pp.addView(progressView);
		
		addViews(tw, rv, pp);
	}
	
	
	private ImageButton createImageButton(int backRes, int imageRes)
	{
		ImageButton ib = new ImageButton(getContext());
		ib.setBackgroundResource(backRes);
		ib.setImageResource(imageRes);
		ib.setOnClickListener(this);
		return ib;
	}
	
	
	
	public void onClick(View v)
	{
		if (v == prevButton)
		{
			// Previous and next do nothing while stopped; with song 0 loaded, previous wraps to
			// song 4.
			if (player != null)
				play(index == 0 ? 4 : index - 1);
		}
		else
		if (v == playButton)
		{
			// With nothing loaded, play starts the first song; otherwise it toggles between pause
			// and resume.
			if (player == null)
				play(0);
			else
			if (player.isPlaying())
				pause();
			else
				resume();
		}
		else
		if (v == nextButton)
		{
			if (player != null)
				play(index == 4 ? 0 : index + 1);
		}
	}
	
	
	public void sliderChanged(float value)
	{
		// Seeks to the given fraction of the duration, so 0.5 of a 180000 ms song goes to 90000
		// ms. With no song loaded, the slider is forced back to 0.
		if (player != null)
			player.seekTo((int)(player.getDuration() * value));
		else
			progressView.setValue(0);
	}
	
	
	private void rowClicked(int id)
	{
		// Tapping the row that is already loaded toggles it, and any other row replaces the
		// current song. index equals a row id only while a player exists.
		if (index == id)
		{
			if (player.isPlaying()) pause(); else resume();
		}
		else
			play(id);
	}
	
	
	public void run()
	{
		if (player != null)
		{
			// Reports progress as a whole percentage: 30000 ms into a 120000 ms song gives 30000 *
			// 100 / 120000 = 25. The task then reposts itself and keeps ticking every second until
			// pause or stop removes it.
			progressView.setValue(player.getCurrentPosition() * 100 / player.getDuration());
			getHandler().postDelayed(this, 1000);
		}
	}
	
	
	private void play(int songIndex)
	{
		// stop must run first: it releases the old player and uses the old index to reset that
		// row's icon before index is overwritten.
		stop();
		index = songIndex;
		player = MediaPlayer.create(getContext(), getApp().getSongs()[index]);
		// On completion, onCompletion stops and releases the player, so the page returns to the
		// stopped state.
		player.setOnCompletionListener(this);
		resume();
	}
	
	
	private void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
			playButton.setImageResource(R.drawable.music_play);
			rows[index].stoped();
			index = -1;
			progressView.setValue(0);
			// Removing the pending progress task keeps run from being called again after the
			// player is gone; run also checks player for null.
			getHandler().removeCallbacks(this);
		}
	}
	
	
	private void pause()
	{
		player.pause();
		playButton.setImageResource(R.drawable.music_play);
		rows[index].paused();
		// Pause removes the task and resume posts it again, so a pause–resume cycle leaves a
		// single queued task.
		getHandler().removeCallbacks(this);
	}
	
	
	private void resume()
	{
		player.start();
		playButton.setImageResource(R.drawable.music_pause);
		rows[index].playing();
		// The first progress update comes one second after playback starts, not immediately.
		getHandler().postDelayed(this, 1000);
	}
	
	
	public synchronized void onCompletion(MediaPlayer mp)
	{
		stop();
	}
	
	
	protected void onDetachedFromWindow()
	{
		// Releases the player and cancels the progress task when the page leaves the window, so
		// playback does not continue off screen.
		stop();
		super.onDetachedFromWindow();
	}
	
	
	private AdventApp getApp()
	{
		return (AdventApp)getContext();
	}
	
	
	private final int scale(int size)
	{
		return getResources().getDisplayMetrics().densityDpi * size / DisplayMetrics.DENSITY_DEFAULT;
	}
	
	
	private class SongRow extends RelativeLayout implements View.OnClickListener
	{
		/**
		 * Row position, passed back to rowClicked so the page knows which song was tapped.
		 */
		private int id;
		private ImageView playView, pauseView;
		
		
		public SongRow(Context context, int id, int resText)
		{
			super(context);
			
			this.id = id;
			
			setBackgroundResource(android.R.drawable.list_selector_background);
			int p = scale(12);
			setPadding(p, p, p, p);
			setOnClickListener(this);
			
			TextView tv = new TextView(context);
			tv.setText(resText);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(getApp().getTypeface("hcab2.ttf"));
			tv.setTextSize(18);
			addView(tv);
			
			// Both icons share these layout params, so they sit at the same right-centered spot
			// and at most one is made visible at a time.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			playView = new ImageView(context);
			playView.setImageResource(R.drawable.music_play_small);
			addView(playView, lp);
			
			pauseView = new ImageView(context);
			pauseView.setImageResource(R.drawable.music_pause_small);
			addView(pauseView, lp);
			
			// A row starts with neither icon shown until its song is loaded.
			stoped();
		}
		
		
		/**
		 * The visible icon follows the state: the play icon while playing, the pause icon while
		 * paused, none when stopped.
		 */
		public void playing()
		{
			playView.setVisibility(VISIBLE);
			pauseView.setVisibility(INVISIBLE);
		}
		
		
		public void paused()
		{
			playView.setVisibility(INVISIBLE);
			pauseView.setVisibility(VISIBLE);
		}
		
		
		public void stoped()
		{
			playView.setVisibility(INVISIBLE);
			pauseView.setVisibility(INVISIBLE);
		}
		
		
		public void onClick(View v)
		{
			rowClicked(id);
		}
	}
}
