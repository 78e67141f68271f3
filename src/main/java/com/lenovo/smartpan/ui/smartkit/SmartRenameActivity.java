/*
 * Lets the user edit the name of an item identified by the cid extra, shows its avatar, and sends
 * the change through OneOSSmartRenameAPI. onCreate reads the cid, name and avatar extras before
 * initView uses them. A TextWatcher keeps newName in step with the input, and the Finish action
 * checks it against oldName before calling rename. A successful rename returns the new name with
 * RESULT_OK, while the back key returns the current text with result code 6655.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartRenameAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.InputMethodUtils;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class SmartRenameActivity extends BaseActivity {
    private static final String TAG = "SmartRenameActivity";
    private LoginSession mLoginSession;
    private TitleBackLayout mTitleBackLayout;
    private ImageView avatarImageView;

    /**
     * Filled from intent extras in onCreate. initView compares oldName against a string resource,
     * so it must be set by then.
     */
    private String cid;
    private String oldName;
    private String avatar;
    /**
     * Mirrors the edit field's current text through the TextWatcher and starts equal to oldName.
     */
    private String newName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            cid = intent.getStringExtra("cid");
            oldName = intent.getStringExtra("name");
            avatar = intent.getStringExtra("avatar");
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_rename);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        final ClearEditText etRename = (ClearEditText) $(R.id.et_rename);
        etRename.requestFocus();
        // Focus is requested first, and the keyboard is shown after a 200 ms delay.
        InputMethodUtils.showKeyboard(SmartRenameActivity.this, etRename, 200);
        // An incoming name equal to the default title string counts as no name. The field is left
        // blank and oldName becomes "", so any non-empty input passes the no-change check.
        if (!oldName.equals(getResources().getString(R.string.default_detail_title))) {
            etRename.setText(oldName);
            // Selecting everything means the first keystroke replaces the old name.
            etRename.selectAll();
        } else {
            oldName = "";
        }
        newName = oldName;
        etRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                newName = s.toString();
            }
        });
        mTitleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.title_rename_personal);
        mTitleBackLayout.setOnClickBack(this);
        // The back arrow is hidden. The left "cancel" text finishes without setting a result.
        mTitleBackLayout.setBackVisible(false);
        mTitleBackLayout.setLeftTextVisible(View.VISIBLE);
        mTitleBackLayout.setLeftTxt(R.string.cancel);
        mTitleBackLayout.addLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBackLayout.setRightTxtVisible(View.VISIBLE);
        mTitleBackLayout.setRightTxt(R.string.txt_finish);
        mTitleBackLayout.setRightTxtColor(R.color.main_color);
        mTitleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty text gives a tip, an unchanged name gives a different
                // tip, and only then is the request sent. For example, oldName "A" with newName
                // "A" gives the no-change tip.
                if (EmptyUtils.isEmpty(newName)) {
                    ToastHelper.showToast(getResources().getString(R.string.tips_empty_name));
                } else if (newName.equals(oldName)) {
                    ToastHelper.showToast(getResources().getString(R.string.tips_name_no_change));
                } else {
                    rename();
                }
            }
        });
        avatarImageView = (ImageView) $(R.id.im_rename);
        if (!EmptyUtils.isEmpty(avatar)) {
            // Remote avatars skip both the memory and disk caches, so each open fetches the image
            // again. Both branches crop the image to a circle.
            Glide.with(this).load(OneOSAPIs.getFileUrl(mLoginSession, avatar)).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(avatarImageView);
        } else {
            Glide.with(this).load(R.drawable.mine_head_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(avatarImageView);
        }
    }

    /**
     * Sends cid together with the text as it is when Finish is tapped.
     */
    private void rename() {
        OneOSSmartRenameAPI renameAPI = new OneOSSmartRenameAPI(mLoginSession);
        renameAPI.setOnRenameListener(new OneOSSmartRenameAPI.OnRenamePersonalListener() {
            @Override
            public void onStart(String tag) {}

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.rename_file_success);
                Intent intent = new Intent();
                // The caller reads the new name from the "result" extra.
                intent.putExtra("result", newName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // On failure the screen stays open for another try.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        renameAPI.rename(cid, newName);
    }


    //android系统自带的返回键
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Returns whatever text is in the field, saved or not, under result code 6655.
        Intent intent = new Intent();
        intent.putExtra("result",newName);
        setResult(6655,intent);
        finish();
    }


    //活动界面的返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here: it returns newName under 6655 and returns true to consume
        // the event. All other keys fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("result",newName);
            setResult(6655,intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
