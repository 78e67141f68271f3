/*
 * Stand-in for the com.eli.midialog dialog library: kind of text a LenovoDialog input field takes.
 */
package com.eli.midialog;

import android.text.InputType;

public enum DialogInputType {
    NORMAL,
    PASSWORD;

    /** The android.text.InputType flags for an EditText. */
    int toInputType() {
        if (this == PASSWORD) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        return InputType.TYPE_CLASS_TEXT;
    }
}
