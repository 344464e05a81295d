/*
 * Turns plain text into a SpannableString whose title ranges are coloured, not underlined, and run
 * a listener when tapped. Taps reach the spans only if the TextView uses LinkMovementMethod.
 */
package com.velretix.contacts.base.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

public class SpanUtils {

    /**
     * Colours each title inside the text and makes it run its listener when tapped.
     */
    public static CharSequence buildClickableText(String text, List<String> titles, int color, Map<String, View.OnClickListener> listeners) {
        SpannableString span = new SpannableString(text);
        for (String title : titles) {
            // indexOf finds only the first occurrence, so a title that appears twice is linked
            // once, at its first position.
            int start = text.indexOf(title);
            View.OnClickListener listener = listeners.get(title);
            // A title missing from the text, or one without a listener, stays plain text and is
            // not an error.
            if (start < 0 || listener == null) {
                continue;
            }
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
