/*
 * Stand-in for the support library's ContextCompat: getColor handed on to Context.getColor.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int colorResId) {
        return context.getColor(colorResId);
    }
}
