/*
 * Stand-in for Trestle (com.etiennelawlor.trestle.library.Trestle): joins Spans into one styled text.
 */
package com.etiennelawlor.trestle.library;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.List;

public class Trestle {

    /** The spans' texts one after another, each carrying its own colour and size. */
    public static CharSequence getFormattedText(List<Span> spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Span span : spans) {
            if (span == null || span.text == null) {
                continue;
            }
            int start = builder.length();
            builder.append(span.text);
            int end = builder.length();
            // Only colour and absolute size are applied here; the Trestle library also applies
            // background colour, underline, strikethrough and typeface.
            if (span.foregroundColor != null) {
                builder.setSpan(new ForegroundColorSpan(span.foregroundColor), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.absoluteSizeDp > 0) {
                builder.setSpan(new AbsoluteSizeSpan(span.absoluteSizeDp, true), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
