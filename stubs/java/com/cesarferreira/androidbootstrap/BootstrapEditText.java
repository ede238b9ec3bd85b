// Stand-in for the Android-Bootstrap BootstrapEditText: a platform EditText whose danger state turns the text red.
package com.cesarferreira.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BootstrapEditText extends EditText {
    private static final int DANGER_COLOR = 0xFFD9534F;

    public BootstrapEditText(Context context) {
        super(context);
    }

    public BootstrapEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Marks the field as in error. */
    public void setDanger() {
        setTextColor(DANGER_COLOR);
    }
}
