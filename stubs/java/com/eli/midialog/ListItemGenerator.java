/*
 * Stand-in for the com.eli.midialog dialog library: one row of a MiDialog list (text, text colour
 * resource, and whether the row can be chosen).
 */
package com.eli.midialog;

public class ListItemGenerator {
    private final String text;
    private final int colorRes;
    private final boolean enabled;

    public ListItemGenerator(String text, int colorRes, boolean enabled) {
        this.text = text;
        this.colorRes = colorRes;
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public int getColorRes() {
        return colorRes;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
