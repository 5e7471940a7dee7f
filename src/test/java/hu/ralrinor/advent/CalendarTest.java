/*
 * Drives the Advent calendar in Robolectric through AppTest's launch, date setting and view
 * lookups. It checks the splash, the scene and lit candles chosen for each date, window opening
 * and warnings, the door's message page, back handling with the pausing of animation, and the
 * menu's reset and date picker. Every test sets a date before asserting, because the scene and
 * which windows may open depend on it. The private helpers count animation ticks through the
 * pane's private phase field, find the window under the shine by its position, and tap a window
 * then remove whatever page it added, so the next tap starts from the calendar alone.
 */
package hu.ralrinor.advent;

import static hu.ralrinor.advent.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.ralrinor.advent.view.CalendarPage;
import hu.ralrinor.advent.view.MessagePage;
import hu.ralrinor.advent.view.SplashScreen;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

public class CalendarTest extends AppTest {
    @Test
    public void launchShowsSplashThenCalendarWith28Windows() {
        // launch stops before the splash delay, so the splash is still the only child; after 500
        // ms the calendar has replaced it as the single child.
        launch();
        assertTrue(content.getChildAt(0) instanceof SplashScreen);
        idle(500);
        CalendarPage page = (CalendarPage) content.getChildAt(0);
        assertEquals(1, content.getChildCount());
        assertEquals("Adventi naptár", text(page.getChildAt(1)));
        // Window ids 0 to 27 map to labels as i + 27 for the first four, giving 27 to 30 for
        // November, and i - 3 for the rest, so i = 4 is "1" and i = 27 is "24". The November
        // windows are grey, the December ones white.
        for (int i = 0; i < 28; i++) {
            TextView w = (TextView) window(String.valueOf(i < 4 ? i + 27 : i - 3));
            assertEquals(i < 4 ? 0xffc0c0c0 : 0xffffffff, w.getCurrentTextColor());
        }
    }

    /** The scene's date edges: {month, day, scene, lit candles}; scenes: waiting, Advent, Christmas, after Christmas. */
    @Test
    public void sceneFollowsTheDateAndAnimates() {
        start();
        // Each row is {month 0-based, day, scene index, lit candles}. For example, {11, 4, 1, 2}
        // is December 4 with the Advent scene and two candles, and {11, 25, 2, 0} is Christmas Day
        // with no candles.
        int[][] dates = {{10, 26, 0, 0}, {10, 27, 1, 1}, {11, 3, 1, 1}, {11, 4, 1, 2}, {11, 10, 1, 2}, {11, 11, 1, 3},
                {11, 17, 1, 3}, {11, 18, 1, 4}, {11, 24, 1, 4}, {11, 25, 2, 0}, {11, 26, 3, 0}};
        int[][] scenes = {{calendar_candle, calendar_doorclose, calendar_people},
                {window_shine, calendar_candlelight, calendar_candle, calendar_doorclose, calendar_peoplelight, calendar_people},
                {calendar_dooropen, calendar_jesusglow, calendar_jesus}, {calendar_dooropen}};
        int[] candles = {calendar_candle1, calendar_candle2, calendar_candle3, calendar_candle4};
        Set<Integer> pieces = new HashSet<Integer>();
        // The union of every scene and candle drawable lets retainAll below drop the windows and
        // any other pieces that do not depend on the date.
        for (int[] scene : scenes) for (int id : scene) pieces.add(id);
        for (int id : candles) pieces.add(id);
        for (int[] d : dates) {
            setDate(2011, d[0], d[1]);
            Set<Integer> expected = new HashSet<Integer>();
            for (int id : scenes[d[2]]) expected.add(id);
            // Candles light in order, so d[3] lit means the first d[3] entries of candles.
            for (int i = 0; i < d[3]; i++) expected.add(candles[i]);
            Set<Integer> shown = scene();
            shown.retainAll(pieces);
            assertEquals("month " + d[0] + " day " + d[1], expected, shown);
        }
        // After the last rebuild the calendar still animates, at one phase step per 100 ms.
        assertEquals(1, ticks());
    }

    @Test
    public void futureWindowWarnsAndPastWindowOpensWithFramesThenShowsItsMessage() {
        // On December 12, 2011, window 13 lies in the future and window 12 is today.
        calendar(2011, 11, 12);
        window("13").performClick();
        assertTrue(showsWarning());
        // The warning is laid over the calendar, which stays visible beneath it.
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        app.back();
        View w = window("12");
        w.performClick();
        // While the window opens it stays disabled. Its frame moves from opens1 to opens2 within
        // 250 ms, and no message page has been added yet.
        assertFalse(w.isEnabled());
        assertEquals(window_opens1, res(w));
        idle(250);
        assertEquals(window_opens2, res(w));
        assertEquals(1, content.getChildCount());
        // By 1500 ms in total the window is enabled and open, and its message page is on top. The
        // regex allows for the "|" separators that text() inserts between nested views.
        idle(1250);
        assertTrue(w.isEnabled());
        assertEquals(window_open, res(w));
        assertTrue(text(top()).matches("2011. december 12.\\|+" + app.getString(R.string.dec12) + "\\|+"));
        // Label 12 has id 12 + 3 = 15, so opening it stores bit 1 << 15 in the "window"
        // preference.
        assertEquals(1 << 15, app.getPreference("window", 0));
        app.back();
        // An opened window skips the animation and shows its message again straight away.
        w.performClick();
        assertTrue(top() instanceof MessagePage);
    }

    /** Today's window, future and earlier ones, and the bits kept across a rebuild. */
    @Test
    public void todaysWindowAndTheWindowBits() {
        calendar(2011, 10, 27);
        assertEquals("27", glowing());
        assertTrue(warns("28"));
        assertFalse(warns("27"));
        setDate(2011, 11, 1);
        assertEquals("1", glowing());
        assertTrue(warns("2"));
        assertFalse(warns("1"));
        assertFalse(warns("30"));
        // The windows opened so far are 27 (id 0), 30 (id 3, already past on December 1) and 1 (id
        // 4); window 28 warned, so it set no bit.
        assertEquals((1 << 0) | (1 << 3) | (1 << 4), app.getPreference("window", 0));
        // Setting the same date rebuilds the calendar from the stored bits, so only the three
        // opened windows show window_open.
        setDate(2011, 11, 1);
        for (int i = 0; i < 28; i++) {
            String label = String.valueOf(i < 4 ? i + 27 : i - 3);
            assertEquals(label, label.matches("27|30|1") ? window_open : window_closed, res(window(label)));
        }
        // Once today's window has been opened, no window lines up under the shine.
        assertEquals(null, glowing());
        setDate(2012, 0, 5);
        // In January the test expects even the first window, 27, to warn.
        assertTrue(warns("27"));
    }

    @Test
    public void doorAfterChristmasShowsMessageThatSharesAndCloses() {
        // After Christmas the scene is only the open door, and tapping it shows the December 25
        // message.
        calendar(2011, 11, 26);
        piece(calendar_dooropen).performClick();
        MessagePage page = (MessagePage) top();
        assertTrue(text(page).matches("December 25.\\|+" + app.getString(R.string.dec25) + "\\|+"));
        ViewGroup body = (ViewGroup) page.getChildAt(0);
        ((ViewGroup) body.getChildAt(0)).getChildAt(1).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("December 25.", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.dec25), send.getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the body closes the message page.
        body.performClick();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void backRemovesTopPageAndAnimationPausesWhileCovered() {
        // The calendar ticks once per 100 ms until the warning for future window 20 covers it. A
        // resume while it is covered must not restart the animation.
        calendar(2011, 11, 12);
        assertEquals(1, ticks());
        window("20").performClick();
        assertEquals(0, ticks());
        app.onPause();
        app.onResume();
        assertEquals(0, ticks());
        // Back removes the warning and the animation resumes. Pause and resume then stop and
        // restart it.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, content.getChildCount());
        assertEquals(1, ticks());
        app.onPause();
        assertEquals(0, ticks());
        app.onResume();
        assertEquals(1, ticks());
        // With only the calendar left, back finishes the activity rather than removing the page.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, content.getChildCount());
        assertTrue(app.isFinishing());
    }

    @Test
    public void resetClearsStateAndDateChangeRebuildsCalendar() {
        calendar(2011, 11, 12);
        window("12").performClick();
        app.setPreference("candle", 2);
        View old = content.getChildAt(0);
        // Menu item 9 clears both preferences and replaces the calendar view with a new one.
        app.onMenuItemSelected(0, new RoboMenuItem(9));
        assertEquals(0, app.getPreference("window", 0));
        assertEquals(0, app.getPreference("candle", 0));
        assertNotSame(old, content.getChildAt(0));
        assertEquals(1, content.getChildCount());
        // Menu item 8 opens a DatePickerDialog. Its positive button feeds the date back through
        // onDateSet, and idle(100) lets the rebuild settle as in setDate.
        app.onMenuItemSelected(0, new RoboMenuItem(8));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("15", glowing());
    }

    private boolean showsWarning() {
        // The warning is one of warn1 to warn11, which assumes consecutive R ids. Its text ends in
        // "||" because the message sits two groups deep.
        for (int id = R.string.warn1; id <= R.string.warn11; id++) if (text(top()).equals(app.getString(id) + "||")) return true;
        return false;
    }

    /** How many animation ticks the calendar takes in 100 ms. */
    private int ticks() {
        // phase is the pane's private animation counter, and its change over 100 ms of idling
        // gives the tick count.
        int phase = ReflectionHelpers.<Integer>getField(pane(), "phase");
        idle(100);
        return ReflectionHelpers.<Integer>getField(pane(), "phase") - phase;
    }

    private void press(int key) {
        // A down and then an up event make one full key press.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The label of the window under the shine, or null. */
    private String glowing() {
        View shine = piece(window_shine);
        for (int i = 0; shine != null && i < 28; i++) {
            View w = pane().getChildAt(i);
            // The shine sits 24 px left of and 23 px above the window it lights. Only the first 28
            // children, the windows, are checked.
            if (w.getLeft() == shine.getLeft() + 24 && w.getTop() == shine.getTop() + 23) return text(w);
        }
        return null;
    }

    /** Taps the window: true when it shows a warning, false when it opens. Leaves the calendar alone again. */
    private boolean warns(String label) {
        window(label).performClick();
        // A warning adds a second page at once, while an opening window adds its message only
        // after its animation. So two children here mean a warning.
        boolean warned = content.getChildCount() == 2;
        assertEquals(warned, showsWarning());
        // idle(1500) lets an opening finish and its message appear, so back then removes whichever
        // page was added.
        idle(1500);
        app.back();
        return warned;
    }
}
