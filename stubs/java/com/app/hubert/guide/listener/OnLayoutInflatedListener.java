// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.listener;

import android.view.View;

import com.app.hubert.guide.core.Controller;

/**
 * Stand-in for the hubert NewbieGuide library: called once a guide page's layout was inflated,
 * with that layout and the controller that can end the guide.
 */
public interface OnLayoutInflatedListener {

    void onLayoutInflated(View view, Controller controller);
}
