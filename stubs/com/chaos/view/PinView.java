package com.chaos.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * Stand-in for the PinView widget: a field for the 6-digit verification code. It takes digits
 * only, at most six, and setLineColor colours its underline.
 */
public class PinView extends AppCompatEditText {

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{DigitsKeyListener.getInstance("0123456789"),
                new InputFilter.LengthFilter(6)});
    }

    public void setLineColor(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
