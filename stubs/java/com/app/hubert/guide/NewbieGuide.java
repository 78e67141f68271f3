// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

/**
 * Stand-in for the hubert NewbieGuide library: entry point. with(activity) starts a Builder that
 * collects the guide pages and shows them over the activity's content.
 */
public class NewbieGuide {

    private NewbieGuide() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
