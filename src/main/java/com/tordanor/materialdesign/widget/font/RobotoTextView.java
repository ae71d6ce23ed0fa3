/*
 * TextView that chooses its Roboto family and style from one integer index. setRobotoTypeface maps
 * the index to a family and a style flag at runtime. Nothing is read from XML attributes.
 */
package com.tordanor.materialdesign.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose Roboto variant is chosen by index: thin, light, regular, medium, bold, black
 * and condensed in pairs, the odd index of each pair italic.
 */
public class RobotoTextView extends AppCompatTextView {

	private static final String[] FAMILIES = {"sans-serif-thin", "sans-serif-light", "sans-serif",
			"sans-serif-medium", "sans-serif", "sans-serif-black", "sans-serif-condensed"};

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRobotoTypeface(int index) {
		// Indexes above 13 clamp to the condensed pair. For example, index 9 gives pair 4
		// ("sans-serif") and style BOLD|ITALIC, and index 2 gives pair 1 (light) and NORMAL.
		int pair = Math.min(index / 2, FAMILIES.length - 1);
		// Pairs 2 and 4 share the family "sans-serif", so only this BOLD flag tells bold apart
		// from regular.
		int style = (pair == 4 ? Typeface.BOLD : Typeface.NORMAL) | (index % 2 == 1 ? Typeface.ITALIC : 0);
		setTypeface(Typeface.create(FAMILIES[pair], style));
	}
}
