/*
 * Checks the options menu, the Impressum page's links, and the alarm scheduling and receiver with
 * the notification it posts. NoSongs is an AdventApp with nothing added, and it shows the menu
 * shrinking to one entry. The alarm tests read the real clock and branch on whether today falls
 * between November 1 and December 24, so their expectations change with the day they run.
 */
package hu.ralrinor.advent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.ralrinor.advent.service.Alarm;
import hu.ralrinor.advent.view.ImpressumPage;
import hu.ralrinor.advent.view.SongsPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MenuTest extends AppTest {
    /** AdventApp as it stands, with no songs. */
    public static class NoSongs extends AdventApp {
    }

    @Test
    public void menuHoldsImpressumAndSongsAndOpensThem() {
        start();
        Menu menu = new RoboMenu(app);
        // onPrepareOptionsMenu fills the menu with Impressum and Songs, each with its icon.
        app.onPrepareOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Impresszum", menu.getItem(0).getTitle());
        assertEquals(R.drawable.menu_impressum, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        assertEquals("Dalok", menu.getItem(1).getTitle());
        assertEquals(R.drawable.menu_song, shadowOf(menu.getItem(1).getIcon()).getCreatedFromResId());
        app.onMenuItemSelected(0, menu.getItem(0));
        assertTrue(top() instanceof ImpressumPage);
        // The Impressum page hides the calendar below it as INVISIBLE rather than removing it.
        assertEquals(View.INVISIBLE, content.getChildAt(0).getVisibility());
        app.onMenuItemSelected(0, menu.getItem(1));
        assertTrue(top() instanceof SongsPage);

        // An app built without songs offers only the Impressum entry.
        AdventApp noSongs = Robolectric.buildActivity(NoSongs.class).setup().get();
        menu = new RoboMenu(noSongs);
        noSongs.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
    }

    @Test
    public void impressumLinksAndTaps() {
        start();
        app.onMenuItemSelected(0, new RoboMenuItem(0));
        ImpressumPage page = (ImpressumPage) top();
        assertEquals("Impresszum", text(page.getChildAt(0)));
        ViewGroup body = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        // The body's first text carries two link spans, a web address and a mailto address.
        URLSpan[] links = ((TextView) body.getChildAt(0)).getUrls();
        assertEquals("http://www.publisher.example", links[0].getURL());
        assertEquals("mailto:info@publisher.example", links[1].getURL());
        ViewGroup images = (ViewGroup) body.getChildAt(3);
        // Two text taps and the first and third images each start an ACTION_VIEW with the matching
        // URI.
        View[] taps = {body.getChildAt(1), body.getChildAt(2), images.getChildAt(0), images.getChildAt(2)};
        String[] opened = {"http://www.publisher.example", "http://www.facebook.com/pages/publisher/000000000000000",
                "market://search?q=pname:com.ralrinor.android", "http://www.publisher.example/tamogatas"};
        for (int i = 0; i < taps.length; i++) {
            taps[i].performClick();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(opened[i]), view.getData());
        }
        // The middle image has no click listener, so performClick returns false and nothing is
        // started.
        assertFalse(images.getChildAt(1).performClick());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * scheduleNext reads the real clock: from November 1 to December 24 one alarm, at the next midnight (November 27
     * before the 27th), for the manifest's receiver; else none. Called again, it replaces the start's alarm.
     */
    @Test
    public void startSchedulesTheNextAlarmForToday() {
        start();
        // A second scheduleNext must replace the alarm set at start, leaving only one.
        Alarm.scheduleNext(app);
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH), day = now.get(Calendar.DATE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        if (month == Calendar.NOVEMBER || month == Calendar.DECEMBER && day <= 24) {
            assertEquals(1, alarms.size());
            assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
            Calendar next = (Calendar) now.clone();
            next.setTimeInMillis(alarms.get(0).triggerAtTime);
            // The expected day is November 27 when today is earlier in November, and otherwise
            // tomorrow. For example, December 24 gives December 25, and the alarm must fall at
            // midnight.
            if (month == Calendar.NOVEMBER && day < 27) now.set(Calendar.DATE, 27); else now.add(Calendar.DATE, 1);
            assertEquals(now.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
            assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE) + next.get(Calendar.SECOND));
            Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
            // The alarm's saved intent must resolve to the Alarm receiver declared in the
            // manifest.
            assertEquals(Alarm.class.getName(), app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name);
        } else {
            assertTrue(alarms.isEmpty());
        }
    }

    /** The receiver also schedules the next alarm, as the start does on the same day (none out of season). */
    @Test
    public void alarmPostsNotificationThatOpensTheAppAndSchedulesTheNext() {
        start();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> started = shadowOf(am).getScheduledAlarms();
        // Cancelling the alarms set at start means the count afterward reflects only what the
        // receiver scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : started) am.cancel(alarm.operation);
        app.sendBroadcast(new Intent(app, Alarm.class));
        // idle(0) delivers the broadcast to the receiver on the main looper.
        idle(0);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(R.drawable.notification, n.icon);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("Adventi naptár", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's text is today's date in the default locale's long format.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent resolves to an activity whose targetActivity is AdventHuApp.
        assertEquals(AdventHuApp.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.targetActivity);
        // The receiver schedules the same number of alarms as the start did: one in season, none
        // otherwise.
        assertEquals(started.size(), shadowOf(am).getScheduledAlarms().size());
    }
}
