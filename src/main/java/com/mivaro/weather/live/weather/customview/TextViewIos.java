/*
 * A TextView subclass adding only the two constructors. The one taking an AttributeSet is what
 * lets layout XML inflate it.
 */
package com.mivaro.weather.live.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The news popup's temperature text.
 */
public class TextViewIos extends TextView {
    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
