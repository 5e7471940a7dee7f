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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class CalendarTest extends AppTest {
    private static final Set<Integer> PIECES = new HashSet<Integer>(Arrays.asList(window_shine, calendar_candlelight,
            calendar_candle, calendar_candle1, calendar_candle2, calendar_candle3, calendar_candle4, calendar_doorclose,
            calendar_peoplelight, calendar_people, calendar_dooropen, calendar_jesusglow, calendar_jesus));

    @Test
    public void launchShowsSplashThenCalendarWith28Windows() {
        launch();
        assertTrue(content.getChildAt(0) instanceof SplashScreen);
        idle(500);
        CalendarPage page = (CalendarPage) content.getChildAt(0);
        assertEquals(1, content.getChildCount());
        assertEquals("Adventi naptár", text(page.getChildAt(1)));
        Set<String> labels = new TreeSet<String>();
        for (int i = 0; i < 28; i++) {
            TextView w = (TextView) window(i < 4 ? String.valueOf(27 + i) : String.valueOf(i - 3));
            assertEquals(i < 4 ? 0xffc0c0c0 : 0xffffffff, w.getCurrentTextColor());
            labels.add(w.getText().toString());
        }
        assertEquals(28, labels.size());
    }

    @Test
    public void sceneFollowsTheDateAndAnimates() {
        start();
        int[] none = {}, waiting = {calendar_candle, calendar_doorclose, calendar_people};
        int[] advent = {window_shine, calendar_candlelight, calendar_candle, calendar_candle1, calendar_doorclose,
                calendar_peoplelight, calendar_people};
        Object[][] dates = {
                {10, 26, waiting, none}, {10, 27, advent, none}, {11, 3, advent, none},
                {11, 4, advent, new int[]{calendar_candle2}}, {11, 10, advent, new int[]{calendar_candle2}},
                {11, 11, advent, new int[]{calendar_candle2, calendar_candle3}},
                {11, 17, advent, new int[]{calendar_candle2, calendar_candle3}},
                {11, 18, advent, new int[]{calendar_candle2, calendar_candle3, calendar_candle4}},
                {11, 24, advent, new int[]{calendar_candle2, calendar_candle3, calendar_candle4}},
                {11, 25, new int[]{calendar_dooropen, calendar_jesusglow, calendar_jesus}, none},
                {11, 26, new int[]{calendar_dooropen}, none}};
        for (Object[] d : dates) {
            setDate(2011, (Integer) d[0], (Integer) d[1]);
            Set<Integer> expected = new HashSet<Integer>();
            for (int[] ids : new int[][]{(int[]) d[2], (int[]) d[3]}) for (int id : ids) expected.add(id);
            Set<Integer> shown = scene();
            shown.retainAll(PIECES);
            assertEquals("month " + d[0] + " day " + d[1], expected, shown);
        }
        assertEquals(1, ticks());
    }

    @Test
    public void doorAfterChristmasShowsChristmasMessage() {
        calendar(2011, 11, 26);
        piece(calendar_dooropen).performClick();
        assertTrue(text(top()).contains("Üzenet: December 25.|"));
        assertTrue(text(top()).contains(app.getString(R.string.dec25)));
    }

    @Test
    public void pastWindowOpensWithFramesThenShowsItsMessage() {
        calendar(2011, 11, 12);
        View w = window("12");
        w.performClick();
        assertFalse(w.isEnabled());
        assertEquals(window_opens1, res(w));
        idle(250);
        assertEquals(window_opens2, res(w));
        assertEquals(1, content.getChildCount());
        idle(1250);
        assertTrue(w.isEnabled());
        assertEquals(window_open, res(w));
        assertTrue(text(top()).matches("Üzenet: 2011. december 12.\\|+" + app.getString(R.string.dec12) + "\\|+"));
        assertEquals(1 << 15, app.getPreference("window", 0));
        app.back();
        w.performClick();
        assertTrue(top() instanceof MessagePage);
    }

    @Test
    public void futureWindowWarnsOverTheCalendar() {
        calendar(2011, 11, 12);
        window("13").performClick();
        assertEquals(2, content.getChildCount());
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        assertTrue(showsWarning());
        assertEquals(0, app.getPreference("window", 0));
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
        assertEquals((1 << 0) | (1 << 3) | (1 << 4), app.getPreference("window", 0));
        setDate(2011, 11, 1);
        for (int i = 0; i < 28; i++) {
            String label = String.valueOf(i < 4 ? i + 27 : i - 3);
            assertEquals(label, label.matches("27|30|1") ? window_open : window_closed, res(window(label)));
        }
        assertEquals(null, glowing());
        setDate(2012, 0, 5);
        assertTrue(warns("27"));
    }

    @Test
    public void messagePageClosesOnTapAndShares() {
        calendar(2011, 11, 12);
        window("12").performClick();
        idle(1500);
        MessagePage page = (MessagePage) top();
        ViewGroup body = (ViewGroup) page.getChildAt(0);
        ((ViewGroup) body.getChildAt(0)).getChildAt(1).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Üzenet: 2011. december 12.", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.dec12), send.getStringExtra(Intent.EXTRA_TEXT));
        body.performClick();
        assertEquals(1, content.getChildCount());
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
    }

    @Test
    public void backRemovesTopPageAndAnimationPausesWhileCovered() {
        calendar(2011, 11, 12);
        assertEquals(1, ticks());
        window("20").performClick();
        assertEquals(0, ticks());
        app.onPause();
        app.onResume();
        assertEquals(0, ticks());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, content.getChildCount());
        assertEquals(1, ticks());
        app.onPause();
        assertEquals(0, ticks());
        app.onResume();
        assertEquals(1, ticks());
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
        app.onMenuItemSelected(0, new RoboMenuItem(9));
        assertEquals(0, app.getPreference("window", 0));
        assertEquals(0, app.getPreference("candle", 0));
        assertNotSame(old, content.getChildAt(0));
        assertEquals(1, content.getChildCount());
        app.onMenuItemSelected(0, new RoboMenuItem(8));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("15", glowing());
    }

    private boolean showsWarning() {
        for (int id = R.string.warn1; id <= R.string.warn11; id++) if (text(top()).equals(app.getString(id) + "||")) return true;
        return false;
    }

    /** How many animation ticks the calendar takes in 100 ms. */
    private int ticks() {
        int phase = ReflectionHelpers.<Integer>getField(pane(), "phase");
        idle(100);
        return ReflectionHelpers.<Integer>getField(pane(), "phase") - phase;
    }

    private void press(int key) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The label of the window under the shine, or null. */
    private String glowing() {
        View shine = piece(window_shine);
        for (int i = 0; shine != null && i < 28; i++) {
            View w = pane().getChildAt(i);
            if (w.getLeft() == shine.getLeft() + 24 && w.getTop() == shine.getTop() + 23) return text(w);
        }
        return null;
    }

    /** Taps the window: true when it shows a warning, false when it opens. Leaves the calendar alone again. */
    private boolean warns(String label) {
        window(label).performClick();
        boolean warned = content.getChildCount() == 2;
        assertEquals(warned, showsWarning());
        idle(1500);
        app.back();
        return warned;
    }
}
