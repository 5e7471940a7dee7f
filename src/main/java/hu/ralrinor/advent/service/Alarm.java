/*
 * Raises a notification with the app title and today's long date, whose tap opens AdventApp, then
 * arms a wake-up alarm that broadcasts back to this receiver. Each alarm therefore leads to the
 * next for as long as scheduleNext finds a date to set.
 */
package hu.ralrinor.advent.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import hu.ralrinor.advent.AdventApp;
import hu.ralrinor.advent.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notification n = new Notification(R.drawable.notification, null, System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        
        Resources res = context.getResources();
        String title = res.getString(R.string.title);
        String text = DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, AdventApp.class), PendingIntent.FLAG_CANCEL_CURRENT);
        n.setLatestEventInfo(context, title, text, pi);
        
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each day's notification replaces the previous one instead of stacking.
        nm.notify(0, n);
        // Without this call the chain would end after the first alarm.
        scheduleNext(context);
    }
    
    /**
     * The cancelled and the new PendingIntent share the target class and request code 0, so the
     * new alarm replaces any earlier one instead of adding to it.
     */
    public static void scheduleNext(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Remove old alarm(s).
        am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), PendingIntent.FLAG_CANCEL_CURRENT));
        // Get next day.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);
        
        // Alarms are only scheduled from November 1 through December 24; from December 25 nothing
        // is set and the chain stops.
        if (month >= Calendar.NOVEMBER && (month != Calendar.DECEMBER || date <= 24)) {
            // Before November 27 the alarm jumps there, e.g. November 10 gives November 27.
            // Otherwise it is the next day, e.g. December 24 gives December 25, which still fires
            // once more.
            if (month == Calendar.NOVEMBER && date < 27) {
                c.set(Calendar.DATE, 27);
            } else {
                c.add(Calendar.DATE, 1);
            }
            // The time is zeroed so the alarm comes at the start of that day.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            // Set alarm. 
            Intent i = new Intent(context, Alarm.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }
}
