/*
 * Checks the candle page, the wreath, the weekly messages and both music players against dates set
 * through AppTest. ShadowMediaPlayer is set to make every song 10000 ms long with no preparation
 * delay, so playback can be stepped with idle. The helpers reach into CandlePage by child index:
 * the footer holds the play button and the slider, and the scroll area holds the wreath and the
 * message list. They read the private player and slider value fields by reflection. candlePage
 * taps the calendar's candle piece and waits 20 ms for the page to be added on top.
 */
package hu.ralrinor.advent;

import static hu.ralrinor.advent.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import hu.ralrinor.advent.view.CandlePage;
import hu.ralrinor.advent.view.MessagePage;
import hu.ralrinor.advent.view.SongsPage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class CandleTest extends AppTest {
    @Before
    public void songsLastTenSeconds() {
        // MediaInfo takes a duration of 10000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Before November 27 a hint; then the page of the Advent week, whose edges are December 3/4, 10/11 and 17/18. */
    @Test
    public void candleShowsHintBeforeAdventThenTheWeeksPage() {
        calendar(2011, 10, 26);
        // On November 26 Advent has not begun, so the candle shows a message page with the candle1
        // hint instead of a CandlePage.
        piece(calendar_candle).performClick();
        assertTrue(top() instanceof MessagePage);
        assertTrue(text(top()).contains(app.getString(R.string.candle1)));
        setDate(2011, 10, 27);
        CandlePage page = candlePage();
        assertEquals("2011. november 27.", text(page.getChildAt(0)));
        // The messages come as title and text pairs, so half the child count gives the number of
        // weeks shown.
        assertEquals(1, messages(page).getChildCount() / 2);
        // Each pair is {day in December, expected week}. For example, {4, 2} puts December 4 in
        // the second week, and {3, 1} leaves December 3 in the first.
        int[][] weeks = {{3, 1}, {4, 2}, {10, 2}, {11, 3}, {17, 3}, {18, 4}};
        for (int[] w : weeks) {
            setDate(2011, 11, w[0]);
            assertEquals("December " + w[0], w[1], messages(candlePage()).getChildCount() / 2);
        }
    }

    /** Each week lights one more candle and saves the count; then weeks 1-3 hint at the next Sunday, and four lit take no taps. */
    @Test
    public void wreathLightsOneCandleAWeekThenHints() {
        start();
        int[] sundays = {1, 4, 11, 18}, hints = {R.string.candle2, R.string.candle3, R.string.candle4};
        for (int week = 1; week <= 4; week++) {
            // Each round starts with week - 1 candles stored, on a day that falls in that week,
            // where December 1 still belongs to week 1.
            app.setPreference("candle", week - 1);
            setDate(2011, 11, sundays[week - 1]);
            CandlePage page = candlePage();
            assertEquals(week - 1, flames(page));
            // The first tap lights one flame and stores the new count.
            wreath(page).performClick();
            assertEquals(week, flames(page));
            assertEquals(week, app.getPreference("candle", 0));
            if (week < 4) {
                // A second tap in the same week lights nothing and shows the hint for the next
                // Sunday, from candle2 to candle4.
                wreath(page).performClick();
                assertEquals(week, flames(page));
                assertTrue(text(top()).contains(app.getString(hints[week - 1])));
            } else {
                // With four lit the wreath has no click listener, and a fresh page built from the
                // stored 4 has none either.
                assertFalse(wreath(page).hasOnClickListeners());
            }
        }
        setDate(2011, 11, 18);
        assertFalse(wreath(candlePage()).hasOnClickListeners());
    }

    @Test
    public void weeksMessagesNewestFirstAndTitleTapOpensIt() {
        calendar(2011, 11, 18);
        CandlePage page = candlePage();
        ViewGroup messages = messages(page);
        // On December 18 the four messages run newest first: pair 0 is the week 4 title and pair
        // 3, at child 6, is the week 1 title.
        assertEquals("|" + app.getString(R.string.advent4title) + "|", text(messages.getChildAt(0)));
        assertEquals("|" + app.getString(R.string.advent1title) + "|", text(messages.getChildAt(6)));
        // At first only the newest message's text is shown.
        assertEquals("1000", shown(messages));
        // Tapping the title at child 4, the week 2 message, shows its text and hides the others
        // once the 1000 ms animation ends. The title's first child goes GONE, and the scroll view
        // moves down toward the opened message.
        messages.getChildAt(4).performClick();
        idle(1000);
        assertEquals("0010", shown(messages));
        assertEquals(View.GONE, ((ViewGroup) messages.getChildAt(4)).getChildAt(0).getVisibility());
        ScrollView scroll = (ScrollView) page.getChildAt(2);
        scroll.computeScroll();
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void christmasDoorAndJesusPage() {
        calendar(2011, 11, 25);
        // On Christmas Day the door gives the December 25 message. The Jesus piece instead opens a
        // CandlePage with the birthday image in the wreath's place and five messages, the
        // Christmas one first.
        piece(calendar_dooropen).performClick();
        assertTrue(text(top()).contains(app.getString(R.string.dec25)));
        app.back();
        piece(calendar_jesus).performClick();
        CandlePage page = (CandlePage) top();
        assertEquals(birthday_bg, shadowOf(((ImageView) wreath(page)).getDrawable()).getCreatedFromResId());
        assertEquals(5, messages(page).getChildCount() / 2);
        assertEquals("|" + app.getString(R.string.christmastitle) + "|", text(messages(page).getChildAt(0)));
        footer(page).getChildAt(0).performClick();
        // The Christmas page's play button plays song e.
        assertEquals(R.raw.e, shadowOf(player(page)).getSourceResId());
    }

    @Test
    public void candlePagePlayer() {
        calendar(2011, 11, 4);
        CandlePage page = candlePage();
        View play = footer(page).getChildAt(0), slider = footer(page).getChildAt(1);
        // Before anything plays, dragging the slider leaves its value at 0.
        slide(slider, 0.5f, MotionEvent.ACTION_MOVE);
        assertEquals(0, value(slider));
        play.performClick();
        MediaPlayer player = player(page);
        // December 4 is week 2, so the page plays song b.
        assertEquals(R.raw.b, shadowOf(player).getSourceResId());
        assertEquals(music_pause, image(play));
        idle(1000);
        // 1000 ms of a 10000 ms song reads as a slider value of 10.
        assertEquals(10, value(slider));
        play.performClick();
        assertEquals(music_play, image(play));
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
        // Pause and play reuse the same player rather than making a new one.
        assertSame(player, player(page));
        slide(slider, 0.5f, MotionEvent.ACTION_MOVE);
        // A drag to half the track seeks to 5000 ms, and a tap at three quarters seeks to 7500 ms.
        assertEquals(5000, player.getCurrentPosition());
        slide(slider, 0.75f, MotionEvent.ACTION_DOWN);
        assertEquals(7500, player.getCurrentPosition());
        // Waiting 5000 ms from 7500 ms runs past the 10000 ms end. The player is then released,
        // the button returns to play and the slider returns to 0.
        idle(5000);
        assertNull(player(page));
        assertEquals(music_play, image(play));
        assertEquals(0, value(slider));
        play.performClick();
        player = player(page);
        // Leaving the page releases a playing player, which ends in the END state.
        app.back();
        assertNull(player(page));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void songsPage() {
        start();
        // Menu item 1 opens the songs page, and idle(20) lets it be added.
        app.onMenuItemSelected(0, new RoboMenuItem(1));
        idle(20);
        SongsPage page = (SongsPage) top();
        ViewGroup rows = (ViewGroup) page.getChildAt(2), buttons = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        View prev = buttons.getChildAt(0), play = buttons.getChildAt(1), next = buttons.getChildAt(2);
        assertEquals(5, rows.getChildCount());
        // Next and previous before any song is playing create no player.
        next.performClick();
        prev.performClick();
        assertNull(player(page));
        play.performClick();
        assertEquals(R.raw.a, shadowOf(player(page)).getSourceResId());
        // The current song's row shows the play icon while it plays.
        assertEquals("play", icon(rows.getChildAt(0)));
        assertEquals(music_pause, image(play));
        next.performClick();
        assertEquals(R.raw.b, shadowOf(player(page)).getSourceResId());
        // Moving to the next song clears the icon from the previous row.
        assertEquals("none", icon(rows.getChildAt(0)));
        // Tapping the row of the current song pauses it: the row shows pause and the main button
        // shows play. A second tap resumes it.
        rows.getChildAt(1).performClick();
        assertEquals("pause", icon(rows.getChildAt(1)));
        assertEquals(music_play, image(play));
        rows.getChildAt(1).performClick();
        assertEquals("play", icon(rows.getChildAt(1)));
        rows.getChildAt(3).performClick();
        assertEquals(R.raw.d, shadowOf(player(page)).getSourceResId());
        slide(((ViewGroup) page.getChildAt(1)).getChildAt(1), 0.5f, MotionEvent.ACTION_MOVE);
        assertEquals(5000, player(page).getCurrentPosition());
        // From 5000 ms the song reaches its 10000 ms end, so the player is released and the row
        // icon is cleared.
        idle(5000);
        assertNull(player(page));
        assertEquals("none", icon(rows.getChildAt(3)));
        assertEquals(music_play, image(play));
        play.performClick();
        // Leaving the page releases the player that was started again.
        app.back();
        assertNull(player(page));
    }

    @Test
    public void songsWrapAroundBothWays() {
        start();
        app.onMenuItemSelected(0, new RoboMenuItem(1));
        SongsPage page = (SongsPage) top();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        // Previous from the first song, a, wraps to the last, e, and next from e wraps back to a.
        buttons.getChildAt(0).performClick();
        assertEquals(R.raw.e, shadowOf(player(page)).getSourceResId());
        buttons.getChildAt(2).performClick();
        assertEquals(R.raw.a, shadowOf(player(page)).getSourceResId());
    }

    private CandlePage candlePage() {
        piece(calendar_candle).performClick();
        idle(20);
        return (CandlePage) top();
    }

    private static ViewGroup footer(CandlePage page) {
        return (ViewGroup) page.getChildAt(1);
    }

    private static ViewGroup messages(CandlePage page) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) page.getChildAt(2)).getChildAt(0)).getChildAt(1);
    }

    private static View wreath(CandlePage page) {
        return ((ViewGroup) ((ViewGroup) page.getChildAt(2)).getChildAt(0)).getChildAt(0);
    }

    private static int flames(CandlePage page) {
        int n = 0;
        // The first four children of the wreath are the flames, and the visible ones are counted.
        for (int i = 0; i < 4; i++) if (((ViewGroup) wreath(page)).getChildAt(i).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    /** For each message, 1 when its text shows, else 0. */
    private static String shown(ViewGroup messages) {
        String s = "";
        // Children at odd indexes are the message texts; each title comes just before its text.
        for (int i = 1; i < messages.getChildCount(); i += 2) s += messages.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        return s;
    }

    /** Which of a song row's icons shows: play, pause or none. */
    private static String icon(View row) {
        ViewGroup r = (ViewGroup) row;
        // Child 1 is the row's play icon and child 2 its pause icon; if neither is visible, the
        // result is "none".
        return r.getChildAt(1).getVisibility() == View.VISIBLE ? "play" : r.getChildAt(2).getVisibility() == View.VISIBLE ? "pause" : "none";
    }

    private static MediaPlayer player(View page) {
        return ReflectionHelpers.getField(page, "player");
    }

    private static int value(View slider) {
        return ReflectionHelpers.<Integer>getField(slider, "value");
    }

    private static int image(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** Drags (ACTION_MOVE) or taps (ACTION_DOWN) the slider at the fraction of its track, and lifts. */
    private static void slide(View slider, float fraction, int action) {
        // The track is inset by half the slider's height at each end. For example, width 300 and
        // height 40 at fraction 0.5 give 20 + 0.5 * 260 = 150.
        float x = slider.getHeight() / 2f + fraction * (slider.getWidth() - slider.getHeight());
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        // idle(0) runs any work the touch events posted before the test reads the result.
        idle(0);
    }
}
