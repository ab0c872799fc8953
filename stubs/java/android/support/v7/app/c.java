/*
 * Stand-in for the support library's AppCompatActivity under the obfuscated name the app uses
 * (android.support.v7.app.c): a plain framework Activity, with getSupportActionBar as f().
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class c extends Activity {

    private a actionBarWrapper;

    /** getSupportActionBar: the window's framework action bar wrapped, or null when there is none. */
    public a f() {
        ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBarWrapper == null || actionBarWrapper.bar != bar) {
            actionBarWrapper = new a(bar);
        }
        return actionBarWrapper;
    }
}
