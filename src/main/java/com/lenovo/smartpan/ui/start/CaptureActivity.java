package com.lenovo.smartpan.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QR screen that BaseActivity.gotoQrActivity starts for a result (request 666). The camera is
 * not used here: the text of the code is typed or pasted into a field and confirmed with OK. For
 * unattended runs the text may also come from the intent extra {@value #EXTRA_QR_TEXT} or the JVM
 * system property {@value #PROP_QR_TEXT}; the screen then returns at once.
 * <p>
 * The text is read as follows, and the result (RESULT_OK) carries the extras BaseActivity reads:
 * <ul>
 * <li>contains "lenovo_" (the invite code a member screen shows, tips text + "lenovo_" + code):
 * join, "isBindDevice"=false, "inviteCode"=text after the last "lenovo_";</li>
 * <li>a JSON object or a url/query with "code": login authorization, "code";</li>
 * <li>a JSON object or a url/query with "inviteCode": join as above;</li>
 * <li>a JSON object or a url/query with "sn": bind, "isBindDevice"=true, "sn";</li>
 * <li>any other text is a device serial number: bind with "sn"=text.</li>
 * </ul>
 * Back cancels (RESULT_CANCELED). The intent extra "title" is shown as the heading.
 */
public class CaptureActivity extends Activity {
    public static final String EXTRA_QR_TEXT = "qrText";
    public static final String PROP_QR_TEXT = "smartpan.qr.text";
    private static final String INVITE_PREFIX = "lenovo_";

    private EditText mCodeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        String preset = getIntent().getStringExtra(EXTRA_QR_TEXT);
        if (TextUtils.isEmpty(preset)) {
            preset = System.getProperty(PROP_QR_TEXT);
        }
        if (!TextUtils.isEmpty(preset) && deliver(preset)) {
            return;
        }
        setContentView(buildContentView(title));
    }

    private View buildContentView(String title) {
        int padding = dp(24);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layout.addView(titleTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCodeEt = new EditText(this);
        mCodeEt.setSingleLine(false);
        mCodeEt.setMinLines(2);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = dp(16);
        layout.addView(mCodeEt, editParams);

        Button okBtn = new Button(this);
        okBtn.setText(android.R.string.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while the field is empty.
                if (!deliver(mCodeEt.getText().toString())) {
                    mCodeEt.requestFocus();
                }
            }
        });
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = dp(16);
        layout.addView(okBtn, btnParams);
        return layout;
    }

    /**
     * Turns the scanned text into the result and finishes. False when the text is empty.
     */
    private boolean deliver(String text) {
        Intent result = parse(text);
        if (result == null) {
            return false;
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    static Intent parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String text = raw.trim();
        Intent result = new Intent();
        int invite = text.lastIndexOf(INVITE_PREFIX);
        if (invite >= 0 && invite + INVITE_PREFIX.length() < text.length()) {
            result.putExtra("isBindDevice", false);
            result.putExtra("inviteCode", text.substring(invite + INVITE_PREFIX.length()).trim());
            return result;
        }
        String code = getValue(text, "code");
        if (!TextUtils.isEmpty(code)) {
            result.putExtra("code", code);
            return result;
        }
        String inviteCode = getValue(text, "inviteCode");
        if (!TextUtils.isEmpty(inviteCode)) {
            result.putExtra("isBindDevice", false);
            result.putExtra("inviteCode", inviteCode);
            return result;
        }
        String sn = getValue(text, "sn");
        result.putExtra("isBindDevice", true);
        result.putExtra("sn", TextUtils.isEmpty(sn) ? text : sn);
        return result;
    }

    /**
     * Value of key in a JSON object text or in a url / query string ("a=1&b=2"), else null.
     */
    private static String getValue(String text, String key) {
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                return json.has(key) ? json.optString(key) : null;
            } catch (JSONException e) {
                return null;
            }
        }
        if (!text.contains("=")) {
            return null;
        }
        String query = text;
        if (text.contains("://")) {
            query = Uri.parse(text).getEncodedQuery();
            if (query == null) {
                return null;
            }
        } else if (text.contains("?")) {
            query = text.substring(text.indexOf('?') + 1);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return Uri.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
