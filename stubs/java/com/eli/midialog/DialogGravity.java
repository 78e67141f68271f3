/*
 * Stand-in for the com.eli.midialog dialog library: horizontal alignment of a dialog's title, content,
 * prompt or list rows.
 */
package com.eli.midialog;

import android.view.Gravity;

public enum DialogGravity {
    LEFT,
    CENTER;

    /** The android.view.Gravity value for a TextView. */
    int toGravity() {
        return this == LEFT ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER;
    }
}
