/*
 * Stand-in for the support library's ContextCompat under the obfuscated name the app uses
 * (android.support.v4.c.a_2): getColor as c(Context, int), handed on to Context.getColor.
 */
package android.support.v4.c;

import android.content.Context;

public class a_2 {

    /** ContextCompat.getColor */
    public static int c(Context context, int colorResId) {
        return context.getColor(colorResId);
    }
}
