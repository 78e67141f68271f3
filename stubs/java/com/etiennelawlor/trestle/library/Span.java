/*
 * Stand-in for Trestle (com.etiennelawlor.trestle.library.Span): one piece of text with its styling
 * (foreground colour, absolute text size in dp), joined with others by Trestle.getFormattedText.
 */
package com.etiennelawlor.trestle.library;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class Span {
    final String text;
    final Integer foregroundColor;
    final int absoluteSizeDp;

    private Span(Builder builder) {
        this.text = builder.text;
        this.foregroundColor = builder.foregroundColor;
        this.absoluteSizeDp = builder.absoluteSizeDp;
    }

    public static class Builder {
        private final String text;
        private Integer foregroundColor;
        private int absoluteSizeDp;

        public Builder(String text) {
            this.text = text;
        }

        /** Text colour, a colour resource. */
        public Builder foregroundColor(Context context, int colorResId) {
            this.foregroundColor = ContextCompat.getColor(context, colorResId);
            return this;
        }

        /** Text size in dp. */
        public Builder absoluteSize(int sizeDp) {
            this.absoluteSizeDp = sizeDp;
            return this;
        }

        public Span build() {
            return new Span(this);
        }
    }
}
