// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hubert NewbieGuide library: collects a guide's label, show count and pages.
 * show() hands them to a Controller, which decides from the label's count whether to show.
 */
public class Builder {

    final Activity activity;
    String label;
    int showCounts = 1;
    boolean alwaysShow = false;
    final List<GuidePage> pages = new ArrayList<>();

    public Builder(Activity activity) {
        this.activity = activity;
    }

    /** Name under which the number of times this guide was shown is remembered. */
    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    /** How many times the guide is shown for its label, across runs. */
    public Builder setShowCounts(int showCounts) {
        this.showCounts = showCounts;
        return this;
    }

    /** true shows the guide every time, whatever its count. */
    public Builder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        pages.add(page);
        return this;
    }

    public Controller show() {
        Controller controller = new Controller(this);
        controller.show();
        return controller;
    }
}
