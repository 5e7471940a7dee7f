/*
 * Runs an advent calendar as a stack of views in one FrameLayout. A splash screen shows for 500
 * ms, then run swaps it for a CalendarPage on today's date, and show and back push and pop pages
 * over it. The calendar at the bottom is resumed only while it is uncovered. Integer settings are
 * kept in activity-private preferences, and fonts are cached by asset path.
 */
package hu.ralrinor.advent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import hu.ralrinor.advent.service.Alarm;
import hu.ralrinor.advent.view.CalendarPage;
import hu.ralrinor.advent.view.ImpressumPage;
import hu.ralrinor.advent.view.MessagePage;
import hu.ralrinor.advent.view.SongsPage;
import hu.ralrinor.advent.view.SplashScreen;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class AdventApp extends Activity implements Runnable, DatePickerDialog.OnDateSetListener {
    /**
     * Child 0 is the splash screen, later the calendar; each later child is a page opened on top
     * of it.
     */
    private FrameLayout content;
    private Map<String, Typeface> typefaces;
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        content.addView(new SplashScreen(this));
        setContentView(content);
        handler.postDelayed(this, 500);
        Alarm.scheduleNext(this);
    }
    
    @Override
    public void run() {
        // Clears the splash screen, or the whole stack when called from the reset item, so the new
        // calendar becomes child 0 and show resumes it.
        content.removeAllViews();
        Calendar cal = Calendar.getInstance();
        show(new CalendarPage(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)));
    }
    
    /**
     * Returning null here keeps the songs menu item out; a subclass returns song resource ids to
     * enable it.
     */
    public int[] getSongs() {
        return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
            handled = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && content.getChildCount() > 1) {
            back();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void show(View view) {
        int children = content.getChildCount();
        // A MessagePage overlays the current pages and leaves them visible; any other page hides
        // everything beneath it.
        if (!(view instanceof MessagePage)) for (int i = 0; i < children; i++) content.getChildAt(i).setVisibility(View.INVISIBLE);
        content.addView(view);
        view.requestFocus();
        // children counts views before the add. A count of 0 means the calendar itself was just
        // added, so it starts; 1 means the first page now covers it, so it pauses. Deeper pages
        // leave it paused.
        if (children == 0) ((CalendarPage)content.getChildAt(0)).resume();
        else if (children == 1) ((CalendarPage)content.getChildAt(0)).pause();
    }
    
    public void back() {
        int children = content.getChildCount();
        content.removeViewAt(children - 1);
        View top = content.getChildAt(children - 2);
        top.setVisibility(View.VISIBLE);
        // A MessagePage was shown without hiding what lay under it, so revealing it must also make
        // the calendar visible again.
        if (top instanceof MessagePage) content.getChildAt(0).setVisibility(View.VISIBLE);
        top.requestFocus();
        // With 2 children before the removal, only the calendar is left, so it resumes.
        if (children == 2) ((CalendarPage)content.getChildAt(0)).resume();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Until the splash delay runs, child 0 is the SplashScreen: the delay, stopped in onPause,
        // starts again. A calendar covered by a page stays paused until back uncovers it.
        if (content.getChildAt(0) instanceof SplashScreen) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
        }
        if (content.getChildCount() == 1 && content.getChildAt(0) instanceof CalendarPage) ((CalendarPage)content.getChildAt(0)).resume();
    }
    
    @Override
    protected void onPause() {
        handler.removeCallbacks(this);
        // Stops a pending splash switch so it can't fire while the activity is paused.
        if (content.getChildAt(0) instanceof CalendarPage) ((CalendarPage)content.getChildAt(0)).pause();
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        addMenuItem(menu, 0, R.drawable.menu_impressum, R.string.impressum);
        if (getSongs() != null && getResources().getString(R.string.songs).length() > 0) addMenuItem(menu, 1, R.drawable.menu_song, R.string.songs);
        return true;
    }
    
    protected MenuItem addMenuItem(Menu menu, int id, int icon, int title) {
        MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, title);
        item.setIcon(icon);
        return item;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == 0) {
            show(new ImpressumPage(this));
        } else if (item.getItemId() == 1) {
            show(new SongsPage(this));
        } else if (item.getItemId() == 8) {
            DatePickerDialog picker = new DatePickerDialog(this, this, 2011, Calendar.DECEMBER, 15);
            picker.show();
        } else if (item.getItemId() == 9) {
            // Clears the stored window and candle progress, then rebuilds today's calendar from
            // scratch.
            setPreference("window", 0);
            setPreference("candle", 0);
            run();
        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Drops all pages so the calendar for the chosen date becomes child 0 and show resumes it.
        content.removeAllViews();
        show(new CalendarPage(this, year, month, day));
    }
    
    public int getPreference(String key, int def) {
        // def is returned when the key was never set.
        return getPreferences(MODE_PRIVATE).getInt(key, def);
    }
    
    public void setPreference(String key, int value) {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    public Typeface getTypeface(String font) {
        if (typefaces == null) typefaces = new HashMap<String, Typeface>();
        Typeface ret = typefaces.get(font);
        // Each asset path is loaded once and the same Typeface is reused afterwards.
        if (ret == null) typefaces.put(font, ret = Typeface.createFromAsset(getAssets(), font));
        return ret;
    }
}
