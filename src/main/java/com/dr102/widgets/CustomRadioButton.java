package com.dr102.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * The app's RadioButton, referenced by class name from the layouts.
 */
public class CustomRadioButton extends RadioButton {

    /**
     * Layout inflation calls this two-argument constructor, the only one offered.
     */
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
