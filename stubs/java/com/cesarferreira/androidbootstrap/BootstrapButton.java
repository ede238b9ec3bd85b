// Stand-in for the Android-Bootstrap BootstrapButton: a plain platform Button so layouts can inflate it.
package com.cesarferreira.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {

    public BootstrapButton(Context context) {
        super(context);
    }

    public BootstrapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
