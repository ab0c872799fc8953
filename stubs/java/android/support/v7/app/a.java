/*
 * Stand-in for the support library's ActionBar under the obfuscated name the app uses
 * (android.support.v7.app.a): hands every call on to the framework android.app.ActionBar.
 * a_2 is ActionBar.LayoutParams.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.view.View;

public class a {

    /** ActionBar.LayoutParams */
    public static class a_2 extends ActionBar.LayoutParams {
        public a_2(int width, int height) {
            super(width, height);
        }
    }

    final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayUseLogoEnabled */
    public void a(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setDisplayShowHomeEnabled */
    public void b(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayHomeAsUpEnabled */
    public void c(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowTitleEnabled */
    public void d(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** setDisplayShowCustomEnabled */
    public void e(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /** setDisplayOptions(options, mask) */
    public void a(int options, int mask) {
        bar.setDisplayOptions(options, mask);
    }

    /** setCustomView(View, LayoutParams) */
    public void a(View view, a_2 params) {
        bar.setCustomView(view, params);
    }
}
