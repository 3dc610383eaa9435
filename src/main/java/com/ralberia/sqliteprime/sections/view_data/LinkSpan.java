/*
 * Clickable text span that passes its stored text to a listener when clicked and draws itself
 * blue, bold and underlined; with a null listener a click does nothing.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public interface LinkClickListener {
        void onLinkClicked(String link);
    }

    private final LinkClickListener listener;
    private final String text;

    public LinkSpan(String text, LinkClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClicked(text);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.BLUE);
        ds.setFakeBoldText(true);
        ds.setUnderlineText(true);
    }
}
