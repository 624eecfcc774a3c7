/*
 * A TextView whose constructors all finish by replacing the typeface with the MavenPro-Medium font
 * loaded from the app's assets.
 */
package com.melvatia.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewMedium extends TextView {


    public TextViewMedium(Context context) {
        super(context);
        setassets(context);
    }

    public TextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        setassets(context);
    }

    public TextViewMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setassets(context);
    }

    public TextViewMedium(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle);
        setassets(context);
    }

    private void setassets(Context context) {
        // Loads a new Typeface each time a view is built; Typeface.createFromAsset throws a
        // RuntimeException if the asset path cannot be found.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Font/MavenPro-Medium.ttf"));
    }
}
