/*
 * Text view that renders its text in an icon font from the app's assets; the two-argument
 * constructor delegates with a default style of 0.
 */
package com.tordanor.materialdesign.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MaterialDesignIconsTextView extends AppCompatTextView {

	private static Typeface typeface;

	public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaterialDesignIconsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (isInEditMode()) {
			return;
		}

		loadFont();
	}

	private void loadFont() {
		// Static cache: the first instance outside edit mode loads the font and later ones reuse
		// it.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/tnwicons.ttf");
		}
		setTypeface(typeface);
	}
}
