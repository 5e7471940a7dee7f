/*
 * Builds the advent calendar screen: a background pane holding 28 numbered windows in shuffled
 * positions, a scene that depends on the page's date, the title bar and a falling-snow layer below
 * it. Opened windows are kept as bits of the "window" preference. Taps on windows, candle, door or
 * figure show further pages through AdventApp. While resumed, a 100 ms tick on the view's handler
 * refreshes the pane and moves the snow. Children are fetched by index during measuring and
 * layout, so the order they are added in matters.
 */
package hu.ralrinor.advent.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;
import hu.ralrinor.advent.widget.AbsolutePane;
import hu.ralrinor.advent.widget.TitleView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CalendarPage extends ViewGroup implements View.OnClickListener, Runnable {
    /**
     * candleView, doorView and jesusView are each set only in the scenes that show them and stay
     * null otherwise. onClick tells taps apart by comparing against them.
     */
    private View candleView;
    
    private View doorView;
    
    /**
     * The date the page shows, with month in Calendar's zero-based numbering; every date test
     * below uses these fields, not the clock.
     */
    private int year, month, day;
    
    private AbsolutePane content;
    
    private SnowLayer snowLayer;
    
    private View jesusView;
    
    public CalendarPage(Context context, int year, int month, int date) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = date;
        
        content = new AbsolutePane(context, R.drawable.calendar_bg);
        // Shuffle windows.
        int[] w = new int[28];
        for (int i=0; i<w.length; i++) w[i] = i;
        Random r = new Random();
        // Swap shuffle: afterwards w[i] is the window number placed at grid slot i, a permutation
        // of 0 to 27.
        for (int i=0; i<w.length; i++) {
            int j = r.nextInt(w.length);
            int tmp = w[i]; w[i] = w[j]; w[j] = tmp; 
        }
        // Open windows.
        int advent = getApp().getPreference("window", 0);

        // Window n is the day n after November 27. So 0 to 3 are November 27 to 30, labelled 27 to
        // 30 in grey, and 4 to 27 are December 1 to 24, labelled 1 to 24. Bit n of the preference
        // marks window n as opened.
        for (int i=0; i<28; i++) {
            boolean isOpen = (advent & (1 << w[i])) > 0;
            int resId = (isOpen ? R.drawable.window_open : R.drawable.window_closed); 
            String text = String.valueOf(w[i] < 4 ? w[i]+27 : w[i]-3);
            // Slots 0 to 2 fill columns 1 to 3 of the first row, then rows of five follow. For
            // example, slot 3 lands at column 0, row 1 (x 21, y 178), and slot 27 at column 4, row
            // 5 (x 245, y 362).
            int x = (i < 3 ? i+1 : (i-3)%5) * 56 + 21;
            int y =(i < 3 ? 0 : (i+2)/5) * 46 + 132;
            View v = content.add(text, w[i] < 4 ? 0xffc0c0c0 : Color.WHITE, resId, x, y, 22, 0, 12, 0, 6, this);
            // The id carries the window number to onClick, whatever slot the shuffle gave it.
            v.setId(w[i]);
        }
        // Glow next window.
        if (isBetween(Calendar.NOVEMBER, 27, Calendar.DECEMBER, 24)) c:{
            // Today's window number, e.g. November 29 gives 2 and December 1 gives 4. A window
            // that is already open gets no glow.
            int i = (month == Calendar.NOVEMBER ? day-27 : day+3);
            if ((advent & (1 << i)) != 0) {
                break c;
            } 
            int p = -1;
            for (int j=0; j<w.length; j++) {
                if (w[j] == i) {
                    p = j;
                    break;
                }
            }
            // Same slot formula as above with other offsets, so the glow sits 24 left of and 23
            // above the window in slot p.
            int x = (p < 3 ? p+1 : (p-3)%5) * 56 -3;
            int y =(p < 3 ? 0 : (p+2)/5) * 46 + 109;
            content.fade(R.drawable.window_shine, x, y);
        }

        content.fade(R.drawable.calendar_smoke1, 21, 0);
        // candle1 is always present in this range; candle2, candle3 and candle4 join from December
        // 4, 11 and 18, so the number of small candles follows the advent week.
        if (isBetween(Calendar.NOVEMBER, 27, Calendar.DECEMBER, 24)) {
            content.fade(R.drawable.calendar_candlelight, 0, 307);
            candleView = content.add(R.drawable.calendar_candle, 0, 410, this);
            content.add(R.drawable.calendar_candle1, 5, 382);
            if (isBetween(Calendar.DECEMBER, 4, Calendar.DECEMBER, 24)) {
                content.add(R.drawable.calendar_candle2, 23, 376);
                if (isBetween(Calendar.DECEMBER, 11, Calendar.DECEMBER, 24)) {
                    content.add(R.drawable.calendar_candle3, 42, 376);
                    if (isBetween(Calendar.DECEMBER, 18, Calendar.DECEMBER, 24)) {
                        content.add(R.drawable.calendar_candle4, 61, 386);
                    }
                }
            }
            content.add(R.drawable.calendar_doorclose, 119, 426);
            content.fade(R.drawable.calendar_peoplelight, 0, 365);
            content.add(R.drawable.calendar_people, 158, 431);
        } else if (isBetween(Calendar.DECEMBER, 25, Calendar.DECEMBER, 25)) {
            doorView = content.add(R.drawable.calendar_dooropen, 5, 388, this);
            content.fade(R.drawable.calendar_jesusglow, 0, 354);
            jesusView = content.add(R.drawable.calendar_jesus, 0, 409, this);
        } else {
            if (isBetween(Calendar.JANUARY, 1, Calendar.NOVEMBER, 26)) {
                candleView = content.add(R.drawable.calendar_candle, 0, 410, this);
                content.add(R.drawable.calendar_doorclose, 119, 426);
                content.add(R.drawable.calendar_people, 158, 431);
            } else {
                doorView = content.add(R.drawable.calendar_dooropen, 5, 388, this);
            }
        }
        // Year 111 is 2011 because the deprecated Date constructor adds 1900, and month 11 is
        // December, so the door shows December 25 in the locale's long format.
        String text = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(111, 11, 25));
        content.add(text, 0xffe8e8e8, R.drawable.calendar_doortop, 108, 410, 12, 0, 8, 0, 29, null);
        
        // Child 0 is the calendar pane, 1 the title and 2 the snow; onMeasure and onLayout rely on
        // this order.
        addView(content);
        addView(new TitleView(context, R.string.title));
        snowLayer = new SnowLayer(context);
        addView(snowLayer);
    }
    
    /**
     * The view must be attached here so that getHandler returns a handler to post on.
     */
    public void resume() {
        getHandler().postDelayed(this, 100);
    }
    
    /**
     * Each tick reposts itself. Once the view is detached, getHandler gives null and the loop
     * ends.
     */
    public void run() {
        content.update();
        snowLayer.update();
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(this, 100);
        }
    }
    
    public void pause() {
        getHandler().removeCallbacks(this);
    }
    
    public void onClick(View v) {
        if (v == candleView) {
            if (isBetween(Calendar.JANUARY, 1, Calendar.NOVEMBER, 26)) {
                getApp().show(new MessagePage(getContext(), R.string.candle1));
            } else {
                // Before November 27 the candle only shows a message. Afterwards p is the advent
                // week: e.g. December 12 falls in December 11 to 17 and gives 3, while November 27
                // to December 3 gives 1.
                int p = isBetween(Calendar.DECEMBER, 18, Calendar.DECEMBER, 24) ? 4 
                    : isBetween(Calendar.DECEMBER, 11, Calendar.DECEMBER, 17) ? 3 
                            :isBetween(Calendar.DECEMBER, 4, Calendar.DECEMBER, 10) ? 2 
                                    : 1; 
                // The deprecated constructor takes the year minus 1900 and the zero-based month,
                // matching the stored fields.
                String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(year-1900, month, day));
                getApp().show(new CandlePage(getContext(), p, date));        
            }
        } else if (v == jesusView) {
            String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(year-1900, month, day));
            getApp().show(new CandlePage(getContext(), 5, date));        
        } else if (v == doorView) {
            getApp().show(new MessagePage(getContext(), "December 25.", R.string.dec25));
        } else {
            int num = v.getId();
            // i is the last window that may be opened today, or -1 outside November and December.
            // On December 2, for example, i is 5, so window 6 gets a random warning; in January,
            // or before November 27, every window does.
            int i = (month == Calendar.NOVEMBER ? day-27 : month == Calendar.DECEMBER ? day+3 : -1);
            
            if (num > i) {
                int[] warnings = new int[] {
                    R.string.warn1, R.string.warn2, R.string.warn3, R.string.warn4, R.string.warn5,
                    R.string.warn6, R.string.warn7, R.string.warn8, R.string.warn9, R.string.warn10, R.string.warn11 };
                int message = warnings[new Random().nextInt(warnings.length)];
                getApp().show(new MessagePage(getContext(), message));
            } else {
                int advent = getApp().getPreference("window", 0);
                // An opened window shows its text at once. A closed one plays the opening
                // animation and gets its bit stored; since the bit was clear, adding 1 << num sets
                // just that bit.
                boolean isOpen = (advent & (1 << num)) > 0;
                if (isOpen) {
                    openWindow(num);
                } else {
                    new WindowOpener(v, num);
                    getApp().setPreference("window", advent+(1 << num));
                }
            }
        }
    }
    
    /**
     * The title is November 27, 2011 plus num days (e.g. window 4 gives December 1), and the text
     * is psalms[num], so num must be 0 to 27.
     */
    private void openWindow(int num) {
        int[] psalms = new int[] {
            R.string.nov27, R.string.nov28, R.string.nov29, R.string.nov30, R.string.dec1, R.string.dec2, R.string.dec3,
            R.string.dec4, R.string.dec5, R.string.dec6, R.string.dec7, R.string.dec8, R.string.dec9, R.string.dec10,
            R.string.dec11, R.string.dec12, R.string.dec13, R.string.dec14, R.string.dec15, R.string.dec16, 
            R.string.dec17, R.string.dec18, R.string.dec19, R.string.dec20, R.string.dec21, R.string.dec22, 
            R.string.dec23, R.string.dec24 };

        Calendar c = Calendar.getInstance();
        c.set(2011, Calendar.NOVEMBER, 27);
        c.add(Calendar.DATE, num);
        
        String title = DateFormat.getDateInstance(DateFormat.LONG).format(c.getTime());
        getApp().show(new MessagePage(getContext(), title, psalms[num]));
    }
    
    /**
     * Steps the window view through five opening frames and then the open image, 250 ms apart,
     * with the first shown at once from the constructor. On the seventh run, about 1.5 s in, it
     * re-enables the view and shows the window text. Keeping the view disabled meanwhile stops
     * further taps on it.
     */
    private class WindowOpener implements Runnable {
        private View v;
        private int num;
        private int phase;
        public WindowOpener(View v, int num) {
            this.v = v;
            this.num = num;
            v.setEnabled(false);
            run();
        }
        
        public void run() {
            if (phase == 6) {
                v.setEnabled(true);
                openWindow(num);
            } else {
                v.setBackgroundResource(new int[] {
                        R.drawable.window_opens1, R.drawable.window_opens2, R.drawable.window_opens3,
                        R.drawable.window_opens4, R.drawable.window_opens5, R.drawable.window_open }[phase]);
                phase++;
                v.getHandler().postDelayed(this, 250);
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        // The title, child 1, is measured here for its height; the page itself takes the full
        // width and height offered.
        View top = getChildAt(1);
        top.measure(widthMeasureSpec, h);
        
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View top = getChildAt(1);
        View content = getChildAt(0);
        View effects = getChildAt(2);
        int w = r-l;
        int h = b-t;
        int th = top.getMeasuredHeight();
        int ch = content.getMeasuredHeight();
        // The pane sits just below the title when it fits; otherwise it is raised so its bottom
        // meets the page bottom. With h 800 and a 60-tall title, a 700-tall pane sits at 60 and a
        // 780-tall one at 20, overlapping the title. The snow covers everything under the title.
        int chy = Math.min(h-ch, th);
        top.layout(0, 0, w, th);
        content.layout(0, chy, w, chy+ch);
        effects.layout(0, th, w, h);
    }
    
    /**
     * Encodes dates as month * 100 + day with Calendar's zero-based month, e.g. December 4 is
     * 1104, and tests inclusively. The range cannot wrap past year end, so the first date must be
     * the earlier one.
     */
    private final boolean isBetween(int month1, int day1, int month2, int day2) {
        int current = month * 100 + day;
        return current >= month1 * 100 + day1 &&  current <= month2 * 100 + day2;
    }
    
    /**
     * The view's context must be the AdventApp instance, or this cast fails.
     */
    private AdventApp getApp() {
        return (AdventApp) getContext();
    }
    
    /**
     * Draws 64 flakes, each one of three images, that fall straight down and wrap back to the top.
     * Positions and speeds are re-randomised whenever the layer's size changes.
     */
    private class SnowLayer extends View {
        private Flake[] flakes;
        private Random random;
        private Drawable[] snowflakes;

        public SnowLayer(Context context) {
            super(context);
            int[] ids = new int[] { R.drawable.snow_sharp,       R.drawable.snow_blur_small,      
                    R.drawable.snow_blur_large
            };
            snowflakes = new Drawable[ids.length];
            for (int i=0; i<ids.length; i++) {
                snowflakes[i] = getResources().getDrawable(ids[i]);
                int w = snowflakes[i].getMinimumWidth();
                int h = snowflakes[i].getMinimumHeight();
                // Bounds at the drawable's minimum size let draw position each image purely by
                // translating the canvas.
                snowflakes[i].setBounds(0, 0, w, h);
            }
            random = new Random();
            flakes = new Flake[64];
            for (int i=0; i<flakes.length; i++) {
                flakes[i] = new Flake(random.nextInt(ids.length));
            }
        }
        
        public void update() {
            int w = getWidth();
            int h = getHeight();
            for (Flake flake : flakes) {
                flake.move(w, h);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Flake flake : flakes) {
                flake.draw(canvas);
            }
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed) {
                int w = r - l;
                int h = b - t;
                for (Flake flake : flakes) {
                    flake.layout(w, h);
                }
            }
        }

        private class Flake {
            private int speed;
            private int x, y;
            private int type;
                        
            private Flake(int type) {
                this.type = type;
            }
            
            private void layout(int w, int h) {
                x = random.nextInt(w);
                y = random.nextInt(h);
                // The speed in pixels per tick is type plus 0 to 2, scaled by density and at least
                // 1, so blurrier types fall faster. At 240 dpi, type 2 plus 2 gives 240 * 4 / 160
                // = 6, while type 0 plus 0 gives 0 and is raised to 1.
                speed = Math.max(scale(type + random.nextInt(3)), 1);
            }
            
            private void move(int w, int h) {
                y += speed;
                // The modulo wraps a flake that passes the bottom back to the top, keeping y
                // within 0 to h-1.
                y %= h;
            }
            
            private void draw(Canvas canvas) {
                canvas.translate(x, y);
                snowflakes[type].draw(canvas);
                // Translating back restores the canvas origin for the next flake.
                canvas.translate(-x, -y);                
            }
            
            private final int scale(int x) {
                return getResources().getDisplayMetrics().densityDpi * x / DisplayMetrics.DENSITY_DEFAULT;
            }
        }
    }
}
