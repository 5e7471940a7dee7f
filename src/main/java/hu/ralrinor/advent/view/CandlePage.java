/*
 * Shows one advent week's page (phase 1 to 4) or the Christmas page (phase 5). A week's page has a
 * candle pane with up to four flames; the Christmas page has a single picture instead. Below come
 * collapsible sections for the current and earlier weeks, and an optional music footer. Lit
 * candles are kept in the "candle" preference and grow by one per tap, up to the phase number.
 * Playback uses a MediaPlayer created on the first play tap and a one-second progress tick, both
 * torn down by stop when the song ends or the page is detached.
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
import android.widget.ScrollView;
import android.widget.TextView;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;
import hu.ralrinor.advent.widget.AbsolutePane;
import hu.ralrinor.advent.widget.BorderLayout;
import hu.ralrinor.advent.widget.SliderView;
import hu.ralrinor.advent.widget.TitleView;

public class CandlePage extends BorderLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, SliderView.Listener, Runnable {
    /**
     * 1 to 4 for the advent weeks, 5 for Christmas; the title, message, hint and song arrays are
     * indexed with phase-1 or below.
     */
    private int phase;
    private LinearLayout messages;
    private int candle;
    private AbsolutePane candlePane;
    private View[] candleViews;
    
    /**
     * Null until the first play tap and again after stop. playButton and progressView exist only
     * when the footer is built, and only playButton can create the player.
     */
    private MediaPlayer player;
    private ImageButton playButton;
    private SliderView progressView;
    
    public CandlePage(Context context, int phase, String date) {
        super(context);
        this.phase = phase;
        
        TitleView topView = new TitleView(context, R.string.title);
        topView.setText(date);
        
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        
        if (phase != 5) {
            candle = getApp().getPreference("candle", 0);
            candlePane = new AbsolutePane(context, R.drawable.candle_bg);
            candleViews = new View[] {
                candlePane.add(R.drawable.flame_1, 87, 59),
                candlePane.add(R.drawable.flame_1, 131, 37),
                candlePane.add(R.drawable.flame_1, 174, 37),
                candlePane.add(R.drawable.flame_1, 217, 59)
            };
            for (int i=0; i<candleViews.length; i++) {
                // The "candle" preference counts candles lit so far, from 0 to 4; that many flames
                // are visible.
                candleViews[i].setVisibility(candle > i ? View.VISIBLE : View.INVISIBLE);
            }
            // Once all four are lit, the pane no longer reacts to taps.
            if (candle < 4) {
                candlePane.setOnClickListener(this);
            }
            content.addView(candlePane);
        } else {
            content.addView(createImageView(R.drawable.birthday_bg));
        }
        
        messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        
        int[] title = new int[] { R.string.advent1title, R.string.advent2title, R.string.advent3title,
                R.string.advent4title, R.string.christmastitle };
        int[] message = new int[] { R.string.advent1, R.string.advent2, R.string.advent3, R.string.advent4, R.string.christmas };
        
        int pad = scale(12);
        int smallPad = scale(4);
        // Sections are added newest first: i walks the weeks down from phase-1 while j numbers
        // them from 0, so on phase 3 section 0 is week 3 and section 2 is week 1. Section j puts
        // its title row at child 2j and its message at 2j+1.
        for (int i=phase-1, j=0; i>=0; i--, j++) {
            RelativeLayout titleRow = new RelativeLayout(context);
                titleRow.setBackgroundResource(android.R.drawable.list_selector_background);
                titleRow.setPadding(pad, smallPad, pad, smallPad);
                titleRow.setOnClickListener(this);
                // The row's id is its section number, which onClick passes to showMessage.
                titleRow.setId(j);
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView arrowView = createImageView(R.drawable.candle_arrow);
                // Id 99 lets the title text be placed LEFT_OF the arrow. The arrow is the row's
                // child 0, which showMessage hides for the open section.
                arrowView.setId(99);
                titleRow.addView(arrowView, lp);
                
                lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.addRule(RelativeLayout.LEFT_OF, 99);
                titleRow.addView(createTextView(title[i], 24), lp);
            messages.addView(titleRow);
            
            TextView messageView = createTextView(message[i], 18);
            messageView.setPadding(pad, pad, pad, pad);
            messages.addView(messageView);
        }
        // Opens section 0, the current week, and collapses the rest.
        showMessage(0);
        
        content.addView(messages);
        
        ScrollView scroll = new ScrollView(getContext());
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(content);
        
        LinearLayout footer = new LinearLayout(context);        
        // With no songs, or an empty songs string, the footer stays empty and playButton and
        // progressView stay null.
        if (getApp().getSongs() != null && getResources().getString(R.string.songs).length() > 0) {
            footer.setBackgroundResource(R.drawable.play_footer);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setGravity(Gravity.CENTER);

            playButton = new ImageButton(context);
            playButton.setImageResource(R.drawable.music_play);
            playButton.setBackgroundDrawable(null);
            pad = scale(8);
            playButton.setPadding(pad, pad, pad, pad);
            playButton.setOnClickListener(this);
            footer.addView(playButton);
            
            progressView = new SliderView(context, R.drawable.play_progress, R.drawable.play_line, R.drawable.music_knob, this);
            footer.addView(progressView);
        }
        
        addViews(topView, scroll, footer);
    }

    public void onClick(View v) {
        if (v == candlePane) {
            // Lights one candle per tap while fewer than phase are lit, e.g. on phase 2 one flame
            // becomes two. With phase candles already lit, a tap shows hints[phase-1] instead,
            // e.g. candle3 on phase 2. Phase 4 never reaches the hint, since the listener is
            // removed at four.
            if (candle < phase) {
                candleViews[candle].setVisibility(View.VISIBLE);
                candle++;
                getApp().setPreference("candle", candle);
                if (candle == 4) {
                    candlePane.setOnClickListener(null);
                }
            } else if (phase < 4) {
                int[] hints = new int[] {
                    R.string.candle2,
                    R.string.candle3,
                    R.string.candle4
                };
                getApp().show(new MessagePage(getContext(), hints[phase-1]));
            }
        } else if (v == playButton) {
            // Three states: with no player, one is created for this phase's song and started; a
            // playing one pauses; a paused one resumes. The progress tick runs only while playing.
            if (player == null) {
                player = MediaPlayer.create(getContext(), getApp().getSongs()[phase-1]);
                player.setOnCompletionListener(this);
                player.start();
                playButton.setImageResource(R.drawable.music_pause);
                getHandler().postDelayed(this, 1000);
            } else if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.music_play);
                getHandler().removeCallbacks(this);
            } else {
                player.start();
                playButton.setImageResource(R.drawable.music_pause);
                getHandler().postDelayed(this, 1000);
            }
        } else {
            showMessage(v.getId());
            // Posted so the scroll runs after the new layout, when the opened message's position
            // is known. messages sits in content inside the ScrollView, so the target is messages'
            // offset in content plus the visible message's offset in messages.
            getHandler().post(new Runnable() {
                public void run() {
                    int top = messages.getTop();
                    for (int i=1; i < messages.getChildCount(); i+=2) {
                        if (messages.getChildAt(i).getVisibility() == View.VISIBLE) {
                            top += messages.getChildAt(i).getTop();
                            break;
                        }
                    }
                    ((ScrollView) messages.getParent().getParent()).smoothScrollTo(0, top);
                }
            });
        }
    }
    
    /**
     * Rows come in pairs, so count is half the children. The chosen section shows its message,
     * hides its arrow and disables its row; every other section collapses. A which outside the
     * range collapses all of them.
     */
    private void showMessage(int which) {
        for (int i=0, count = messages.getChildCount()/2; i<count; i++) {
            RelativeLayout titleRow = ((RelativeLayout) messages.getChildAt(2*i));
            titleRow.setEnabled(i != which);
            titleRow.getChildAt(0).setVisibility(i == which ? View.GONE : View.VISIBLE);
            messages.getChildAt(2*i+1).setVisibility(i == which ? View.VISIBLE : View.GONE);
        }
    }

    public void sliderChanged(float value) {
        if (player != null) {
            // value is used as a fraction of the song, e.g. 0.5 of a 180000 ms song seeks to 90000
            // ms. With no player, the slider snaps back to 0.
            player.seekTo((int) (player.getDuration() * value));
        } else {
            progressView.setValue(0);
        }
    }

    public void run() {
        if (player != null) {
            // Progress is passed as a whole percent, e.g. 45000 ms into 180000 ms gives 25. The
            // tick repeats each second until player is null.
            progressView.setValue(player.getCurrentPosition() * 100 / player.getDuration());
            getHandler().postDelayed(this, 1000);
        }
    }

    public synchronized void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing here keeps the music from playing on after the page leaves the window.
        stop();
        super.onDetachedFromWindow();
    }
    
    /**
     * Releases the player and resets the button, slider and tick. With no player it does nothing,
     * so a call after completion or detach has no effect.
     */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            playButton.setImageResource(R.drawable.music_play);
            progressView.setValue(0);
            getHandler().removeCallbacks(this);
        }
    }
    
    private ImageView createImageView(int resId) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(resId);
        return view;
    }
    
    private TextView createTextView(int resId, float size) {
        TextView view = new TextView(getContext());
        view.setText(resId);
        view.setTextColor(Color.BLACK);
        view.setTypeface(getApp().getTypeface("hcab2.ttf"));
        view.setTextSize(size);
        return view;
    }
    
    private AdventApp getApp() {
        return (AdventApp) getContext();
    }
    
    /**
     * Converts density-independent units to pixels against the 160 dpi baseline, e.g. 12 at 320
     * dpi gives 24.
     */
    private final int scale(int a) {
        return getResources().getDisplayMetrics().densityDpi * a / DisplayMetrics.DENSITY_DEFAULT;
    }
}
