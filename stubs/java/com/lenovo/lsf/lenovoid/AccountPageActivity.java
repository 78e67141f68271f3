/* Stand-in for the sign-in SDK (Lenovo ID): its account page, where the user types the account to sign in with. */
package com.lenovo.lsf.lenovoid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lenovo.lsf.lenovoid.userauth.QuickLoginHelper;

public class AccountPageActivity extends Activity {
    private EditText accountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String preset = System.getProperty("smartpan.signin.account");
        if (!TextUtils.isEmpty(preset)) {
            signIn(preset);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        accountInput = new EditText(this);
        accountInput.setHint("Account (phone or e-mail)");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString().trim();
                if (!account.isEmpty()) signIn(account);
            }
        });
        layout.addView(accountInput);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn(String account) {
        QuickLoginHelper.signIn(this, account);
        setResult(RESULT_OK);
        finish();
    }
}
