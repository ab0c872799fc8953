package com.dr102.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, referenced by class name from the layouts.
 */
public class CustomEditText extends EditText {

    /**
     * Layout inflation uses this constructor. There is none taking only a context.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
