package com.dr102.common;

import android.os.Handler;
import android.view.View;

public class ViewUtils {

    // Disables the view for two seconds to block repeated taps
    public static void disableTemporarily(final View view) {
        view.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2000);
    }

}
