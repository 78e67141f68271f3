/*
 * Stand-in for the com.eli.midialog dialog library: which button of a LenovoDialog or MiDialog was
 * pressed, passed to the SingleButtonCallback.
 */
package com.eli.midialog;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
