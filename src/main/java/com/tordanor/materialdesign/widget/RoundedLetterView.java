/*
 * IconRoundedLetterView subclass whose constructor sets the bold default typeface.
 * ConnectivityUtil.setLetterAvatar then gives it a letter and a background colour.
 */
package com.tordanor.materialdesign.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * An IconRoundedLetterView that draws a letter in the default bold typeface instead of an icon
 * glyph.
 */
public class RoundedLetterView extends IconRoundedLetterView {

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextTypeface(Typeface.DEFAULT_BOLD);
    }
}
