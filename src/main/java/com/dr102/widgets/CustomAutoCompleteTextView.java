package com.dr102.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The app's AutoCompleteTextView, referenced by class name from the layouts.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Only the two-argument constructor exists, which is the one layout inflation calls.
     */
    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
