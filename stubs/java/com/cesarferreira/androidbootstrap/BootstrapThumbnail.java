// Stand-in for the Android-Bootstrap BootstrapThumbnail: a plain platform ImageView so layouts can inflate it.
package com.cesarferreira.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BootstrapThumbnail extends ImageView {

    public BootstrapThumbnail(Context context) {
        super(context);
    }

    public BootstrapThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
