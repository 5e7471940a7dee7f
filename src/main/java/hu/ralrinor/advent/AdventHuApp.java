/*
 * Hungarian variant of the advent app: it forces the hu locale before the calendar is built, and
 * its song list enables the songs menu.
 */
package hu.ralrinor.advent;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AdventHuApp extends AdventApp {
    
    @Override
    public void run() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = new Locale("hu");
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        super.run();
    }

    @Override
    public int[] getSongs() {
        return new int[]{R.raw.a, R.raw.b, R.raw.c, R.raw.d, R.raw.e};
    }
}
