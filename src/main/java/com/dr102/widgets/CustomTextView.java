package com.dr102.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, referenced by class name from the layouts.
 */
public class CustomTextView extends TextView {

    /**
     * Layout inflation calls this two-argument constructor, the only one offered.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
