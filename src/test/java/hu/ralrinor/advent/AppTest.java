package hu.ralrinor.advent;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Starts AdventHuApp in Robolectric and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AdventHuApp app;
    protected FrameLayout content;

    /** Starts the app through create, start and resume, before its splash delay. */
    protected void launch() {
        app = Robolectric.buildActivity(AdventHuApp.class).setup().get();
        // The app's pages stack as children of this FrameLayout, the first child of the activity's
        // content view.
        content = (FrameLayout) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app and lets the splash pass and the calendar be laid out and tick. */
    protected void start() {
        launch();
        // 600 ms is longer than the 500 ms after which the launch test already finds the calendar.
        idle(600);
    }

    /** Sets the calendar to the date (month 0-based) as the date picker does, and lets the page before it stop. */
    protected void setDate(int year, int month, int day) {
        app.onDateSet(null, year, month, day);
        idle(100);
    }

    protected void calendar(int year, int month, int day) {
        start();
        setDate(year, month, day);
    }

    protected static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected View top() {
        // The last child added is the page on top; the calendar or splash is always child 0.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The calendar's AbsolutePane: windows, scene and door-top label. */
    protected ViewGroup pane() {
        // Valid only once the splash has given way to the calendar, which then sits at child 0.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    protected View window(String label) {
        for (int i = 0; i < pane().getChildCount(); i++) {
            View v = pane().getChildAt(i);
            // Ids 0 to 27 mark the 28 windows, so the scene pieces and the door-top label can
            // never match a label.
            if (v.getId() >= 0 && v.getId() < 28 && text(v).equals(label)) return v;
        }
        throw new AssertionError("no window " + label);
    }

    /** The drawable resource that a view's background was made from. */
    protected static int res(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The calendar's piece made from the drawable, or null. */
    protected View piece(int drawable) {
        for (int i = 0; i < pane().getChildCount(); i++) if (res(pane().getChildAt(i)) == drawable) return pane().getChildAt(i);
        return null;
    }

    /** The calendar's pieces, as drawable resource ids. */
    protected Set<Integer> scene() {
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < pane().getChildCount(); i++) ids.add(res(pane().getChildAt(i)));
        return ids;
    }

    /** Every text under the view, joined by "|". */
    protected static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Every child gets a trailing "|": a group holding TextViews "a" and "b" gives "a|b|",
            // and a nested group adds its own bar, so tests match "\\|+".
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return s.toString();
    }
}
