/*
 * Builds the footer of a pull-up-to-load layout: a centred row holding a small spinner and a line
 * of text, sized from dp values. The base class owns the pull logic. This class only maps the
 * state codes it receives in onStateChange onto the spinner's visibility and the text, using the
 * two child views it keeps.
 */
package com.lenovo.smartpan.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.ybao.pullrefreshview.layout.BaseFooterView;

/**
 * The app's pull-up-to-load-more footer: a small spinner and a line of text that follows the pull
 * state ("pull up to load more", "release to load", "loading...").
 */
public class NormalFooterView extends BaseFooterView {
    /**
     * Footer height in dp, used both as its minimum height and as the height of the content row.
     */
    private static final int HEIGHT_DP = 60;

    private ProgressBar mProgressBar;
    private TextView mTipsTxt;

    public NormalFooterView(Context context) {
        this(context, null);
    }

    public NormalFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 3.0, 60 * 3 + 0.5 = 180.5 truncates to 180 px, so the footer never
        // measures shorter than that.
        setMinimumHeight((int) (HEIGHT_DP * density + 0.5f));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // The spinner stays hidden until the loading state shows it.
        mProgressBar.setVisibility(GONE);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                (int) (20 * density + 0.5f), (int) (20 * density + 0.5f));
        barParams.rightMargin = (int) (8 * density + 0.5f);
        content.addView(mProgressBar, barParams);

        mTipsTxt = new TextView(context);
        mTipsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTipsTxt.setText(R.string.pull_to_load_more);
        content.addView(mTipsTxt, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The content row spans the full width at the fixed 60 dp height and is centred in the
        // footer.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (HEIGHT_DP * density + 0.5f));
        params.addRule(CENTER_IN_PARENT);
        addView(content, params);
    }

    @Override
    protected void onStateChange(int state) {
        // Every branch sets both the spinner and the text, so a jump between any two states, even
        // skipping one, leaves a consistent footer.
        switch (state) {
            case STATE_PULLING:
                mProgressBar.setVisibility(GONE);
                mTipsTxt.setText(R.string.pull_to_load_more);
                break;
            case STATE_RELEASE_TO_LOAD:
                mProgressBar.setVisibility(GONE);
                mTipsTxt.setText(R.string.release_to_load_more);
                break;
            case STATE_LOADING:
                mProgressBar.setVisibility(VISIBLE);
                mTipsTxt.setText(R.string.loading_more);
                break;
            // STATE_NONE and any unknown code fall back to the idle look, the same as pulling.
            case STATE_NONE:
            default:
                mProgressBar.setVisibility(GONE);
                mTipsTxt.setText(R.string.pull_to_load_more);
                break;
        }
    }
}
