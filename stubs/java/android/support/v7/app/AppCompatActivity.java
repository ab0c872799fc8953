/*
 * Stand-in for the support library's AppCompatActivity: a plain framework Activity whose
 * getSupportActionBar wraps the framework action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** The window's framework action bar wrapped, or null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
