/*
 * Draws a filled circle centered in the view with one line of text centered inside it, set in a
 * font loaded from the app's assets. Colors, text and size come from styled XML attributes with
 * fallbacks. They are turned into one text paint and one circle paint that onDraw reuses.
 * onMeasure fixes the circle's diameter as the smaller side, and onDraw places the circle and text
 * from it. The setters change the stored values and refresh the matching paint.
 */
package com.tordanor.materialdesign.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import net.mitazo.butterflies.india.R;

public class IconRoundedLetterView extends View {

    private static int DEFAULT_TITLE_COLOR = Color.WHITE;
    private static int DEFAULT_BACKGROUND_COLOR = Color.CYAN;
    private static float DEFAULT_TITLE_SIZE = 25f;
    private static String DEFAULT_TITLE_TEXT = "A";

    private int titleColor = DEFAULT_TITLE_COLOR;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private String titleText = DEFAULT_TITLE_TEXT;
    private float titleSize = DEFAULT_TITLE_SIZE;

    private TextPaint textPaint;
    private Paint circlePaint;

    private Typeface typeface;

    private RectF bounds; // to avoid creating rect in onDraw
    private int iconSize; // smallest of (width, height)

    public IconRoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loaded before initAttributes because the text paint built there takes this typeface.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/tnwicons.ttf");
        initAttributes(attrs, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconRoundedLetterView,
                defStyleAttr, 0);
        // Keeps the default letter when the attribute is absent.
        if (a.hasValue(R.styleable.IconRoundedLetterView_irlv_titleText)) {
            titleText = a.getString(R.styleable.IconRoundedLetterView_irlv_titleText);
        }
        titleColor = a.getColor(R.styleable.IconRoundedLetterView_irlv_titleColor,
                DEFAULT_TITLE_COLOR);
        backgroundColor = a.getColor(R.styleable.IconRoundedLetterView_irlv_backgroundColorValue,
                DEFAULT_BACKGROUND_COLOR);
        titleSize = a.getDimension(R.styleable.IconRoundedLetterView_irlv_titleSize,
                DEFAULT_TITLE_SIZE);

        // Recycled once all values are read; the array must not be used after this.
        a.recycle();

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);
        textPaint.setColor(titleColor);
        textPaint.setTextSize(titleSize);

        circlePaint = new Paint();
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(backgroundColor);

        bounds = new RectF();

    }

    private void updateBackgroundPaint() {
        circlePaint.setColor(backgroundColor);
    }

    private void updateTextPaint() {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(titleSize);
        textPaint.setColor(titleColor);
    }

    /* Getters */

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public String getTitleText() {
        return titleText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bounds for the circle
        bounds.set(0, 0, iconSize, iconSize);
        // Centers the square: a 200 by 96 view gives iconSize 96 and an offset of (52, 0).
        bounds.offset((getWidth() - iconSize) / 2, (getHeight() - iconSize) / 2);

        int xPos = (int) bounds.centerX();
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline to
        // center the glyph vertically. For example, ascent -20 and descent 5 put the baseline 7.5
        // pixels below the circle's center before truncation to int.
        int yPos = (int) ((bounds.centerY()) -
                ((textPaint.descent() + textPaint.ascent()) / 2));

        canvas.drawOval(bounds, circlePaint);
        canvas.drawText(titleText, xPos, yPos, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize returns 96 when the parent sets no limit, the smaller of 96 and the limit
        // under AT_MOST, and the given size under EXACTLY.
        final int width = resolveSize(96, widthMeasureSpec);
        final int height = resolveSize(96, heightMeasureSpec);

        iconSize = Math.min(width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Does not call the View implementation, so the color fills only the circle and the view's own
     * background is left alone.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        updateBackgroundPaint();
    }

    public void setTextTypeface(Typeface typeface) {
        this.typeface = typeface;
        updateTextPaint();
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        updateTextPaint();
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
        updateTextPaint();
    }

    /**
     * Only this setter calls invalidate; the paint setters take effect on the next draw.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();
    }
}
