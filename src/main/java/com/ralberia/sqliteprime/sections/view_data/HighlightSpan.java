/*
 * Replaces a run of text with the same text drawn on a rounded, colored rectangle, widened by left
 * and right padding and shifted sideways by xOffset. getSize reserves the padded width, and draw
 * paints the rectangle and then the text in that space. The line height is left to the layout.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

/**
 * A highlight span that draws a rounded background behind its text.
 */
public class HighlightSpan extends ReplacementSpan implements LineHeightSpan {
    private final int backgroundColor;
    private final int textColor;
    private final float radius; // Corner radius
    private final float leftPadding;
    private final float rightPadding;
    private final float xOffset;

    public HighlightSpan(int backgroundColor,
                          int textColor,
                          float radius,
                          float leftPadding,
                          float rightPadding,
                          float xOffset) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.radius = radius;
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.xOffset = xOffset;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {
        // *Keep default line height.
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        float textWidth = paint.measureText(text.subSequence(start, end).toString());
        // Padding is added on both sides and the sum truncated to int; with paddings of 8 and a
        // text width of 40.6, the span reserves 56 pixels. fm is left unchanged, so the line keeps
        // the font's ascent and descent.
        return (int) (leftPadding + textWidth + rightPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x,
                     int top, int y, int bottom,
                     Paint paint) {
        // The text is measured again with the draw-time paint; the rectangle spans the line from
        // top to bottom, and xOffset moves it without changing the width getSize reserved.
        final float textWidth = paint.measureText(text.subSequence(start, end).toString());

        // ---- use the offset locally only ----
        // The background fills the width that getSize reserved, starting at x.
        RectF rect = new RectF(
                x + xOffset,
                top,
                x + leftPadding + textWidth + rightPadding + xOffset,
                bottom
        );

        // The shared paint is recolored for the background and then for the text, so the rectangle
        // is drawn before the text that sits on it.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(textColor);
        // ---- dont forget to shift text by xOffset too ----
        canvas.drawText(text, start, end, x + leftPadding + xOffset, y, paint);
    }
}
