/*
 * Text view that shows its text in a font loaded from an asset file, cached in a static field and
 * shared by every instance.
 */
package com.tordanor.materialdesign.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontelloTextView extends AppCompatTextView {

	private static Typeface typeface;

	public FontelloTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skipped in the layout editor preview, which keeps the default typeface.
		if (isInEditMode()) {
			return;
		}

		loadFont();
	}

	private void loadFont() {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Fontello.ttf");
		}
		setTypeface(typeface);
	}
}
