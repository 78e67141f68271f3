/*
 * Lets the user add a download task to the device, either by pasting a link or by opening the
 * torrent search or manual-add screens. Two tab buttons switch between the link and BT layouts.
 * The submit button stays disabled until the text field holds something. On submit, the text is
 * URI-encoded and routed by its prefix: http, https and ed2k go to an aria ADD_URI command, magnet
 * goes to QbtManageTaskAPI.addUrl, and anything else shows an error toast. Both request paths
 * report through refreshLoadingState and clear the input on success.
 */
package com.lenovo.smartpan.ui.main.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.TorrentListAdapter;
import com.lenovo.smartpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.model.oneos.aria.AriaCmd;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.qbt.TorrentSection;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * 添加下载任务
 */
public class AddDownTaskActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = AddDownTaskActivity.class.getSimpleName();
  private LoginSession mLoginSession;
  private TorrentListAdapter mTorrentAdapter;
  private String torrentFilePath = null;
  private ArrayList<OneOSFile> mFileList = new ArrayList<>();
  private ArrayList<LocalFile> mLocalList = new ArrayList<>();
  private ArrayList<TorrentSection> mTorrentList = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_trans_aria_add_task);
    initViews();
  }

  @Override protected void onResume() {
    super.onResume();

  }

  private void initEmptyLayout() {
    // The empty layout is visible from the start, with the document image.
    mEmptyLayout = $(R.id.layout_empty, View.VISIBLE);
    mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
  }

  private EmptyLayout mEmptyLayout;

  private void initTitleLayout() {
    TitleBackLayout titleLayout = $(R.id.layout_title);
    titleLayout.setTitle(R.string.title_add_aria_download);
    titleLayout.setOnClickBack(AddDownTaskActivity.this);
  }

  private EditText mUriTxt;
  private TextView mLinkAddTv; // Link下载
  private TextView mBtAddTv; // BT下载
  private TextView mLinkLine, mBtLine;
  private RelativeLayout layoutBtDown, layoutLinkDown; //BT(种子)下载布局
  private TextView downToDevice; // 提交

  private void initViews() {
    initEmptyLayout();
    initTitleLayout();
    mUriTxt = $(R.id.editext_uri);
    mUriTxt.addTextChangedListener(watcher);
    mLinkAddTv = $(R.id.link_add, this);
    mBtAddTv = $(R.id.bt_add, this);
    mLinkLine = $(R.id.line_link);
    mBtLine = $(R.id.line_bt);
    // The screen opens with the BT layout shown and the link layout hidden.
    layoutBtDown = $(R.id.layout_bt_down, View.VISIBLE);
    layoutLinkDown = $(R.id.layout_link_down, View.GONE);
    downToDevice = $(R.id.tv_down_device, this);
    // Disabled until the text watcher sees at least one character.
    downToDevice.setEnabled(false);
    // These views are not kept; registering this activity as their click listener is all that
    // matters, and clicks are told apart by id in onClick.
    TextView mSearchTorrent = $(R.id.tv_auto_add, this);
    TextView mAddTorrent = $(R.id.tv_manual_add, this);

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.link_add: // Link下载
        // Each tab handler greys the other tab, colours its own, moves the underline and swaps
        // which layout is visible.
        mBtAddTv.setTextColor(ContextCompat.getColor(this, R.color.text_black_50));
        mLinkAddTv.setTextColor(ContextCompat.getColor(this, R.color.main_color));
        mBtLine.setVisibility(View.GONE);
        mLinkLine.setVisibility(View.VISIBLE);
        layoutLinkDown.setVisibility(View.VISIBLE);
        layoutBtDown.setVisibility(View.GONE);
        break;
      case R.id.bt_add: // BT(种子)下载
        mLinkAddTv.setTextColor(ContextCompat.getColor(this, R.color.text_black_50));
        mBtAddTv.setTextColor(ContextCompat.getColor(this, R.color.main_color));
        mBtLine.setVisibility(View.VISIBLE);
        mLinkLine.setVisibility(View.GONE);
        layoutBtDown.setVisibility(View.VISIBLE);
        layoutLinkDown.setVisibility(View.GONE);
        break;
      case R.id.tv_down_device: // 确定
        String SrcUri =
            Uri.encode(mUriTxt.getText().toString(), "-![.:/,%?&=]");
        if (SrcUri.toLowerCase().startsWith("http")
            || SrcUri.toLowerCase().startsWith("https")
            || SrcUri.toLowerCase().startsWith("ed2k")) {
          addOfflineDownload(SrcUri.trim());
        } else if (SrcUri.toLowerCase().startsWith("magnet")) {
          addLinkDownload(SrcUri.trim());
        } else {
          ToastHelper.showToast(R.string.tip_add_task_link_error);
        }
        break;
      case R.id.tv_auto_add: // 自动添加
        startActivity(new Intent(this, AutoSearchTorrentActivity.class));
        break;
      case R.id.tv_manual_add: // 手动添加
        startActivity(new Intent(this, ManualAddTorrentActivity.class));
        break;
    }
  }

  private TextWatcher watcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      if (charSequence.length() > 0) {
        downToDevice.setEnabled(true);
      } else {
        downToDevice.setEnabled(false);
      }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
  };

  /**
   * aria下载
   *
   * @param content Uri等
   */
  private void addOfflineDownload(String content) {
    // Empty content shows a tip and sends no request.
    if (TextUtils.isEmpty(content)) {
      ToastHelper.showToast(R.string.aria_download_tips);
      return;
    }
    AriaCmd cmd = new AriaCmd();
    // The command targets the /jsonrpc endpoint with the ADD_URI action and the encoded link as
    // its content.
    cmd.setEndUrl("/jsonrpc");
    cmd.setAction(AriaCmd.AriaAction.ADD_URI);
    cmd.setContent(content);
    doAddAriaDownload(cmd);
  }

  private void doAddAriaDownload(AriaCmd cmd) {
    // The session is read from LoginManage on each submit rather than once at creation, so the
    // request uses whatever session is current.
    mLoginSession = LoginManage.getInstance().getLoginSession();
    OneOSAriaTaskAPI task = new OneOSAriaTaskAPI(mLoginSession);
    task.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
      @Override
      public void onStart(String tag) {
        refreshLoadingState(0);
      }

      @Override
      public void onSuccess(String tag, String obj) {
        // Clearing the text fires the watcher with length 0, which disables the submit button
        // again until new input arrives.
        mUriTxt.getText().clear();
        refreshLoadingState(1);
      }

      @Override
      public void onFailure(String tag, int ErrorNo, String errorMsg) {
        refreshLoadingState(-1);
      }
    });
    task.doOperateAriaTask(cmd);
  }

  private void refreshLoadingState(final int state) {
    // The task callbacks may arrive off the main thread, so dialog and toast work is posted to the
    // UI thread. The state codes are 0 for started, 1 for success and -1 for failure; any other
    // value does nothing.
    this.runOnUiThread(new Runnable() {
      @Override public void run() {
        switch (state) {
          case 0:
            showLoading(R.string.loading, false);
            break;
          case 1:
            dismissLoading();
            ToastHelper.showToast(R.string.tips_add_bt_to_task_success);
            break;
          case -1:
            dismissLoading();
            ToastHelper.showToast(R.string.tips_add_bt_to_task_fail);
            break;
        }
      }
    });
  }

  /** Link下载 */
  private void addLinkDownload(String Uri) {
    // Magnet links take this path. The link is handed to the qbt task API, and the result is
    // reported through the same loading states as the aria path.
    mLoginSession = LoginManage.getInstance().getLoginSession();
    QbtManageTaskAPI task = new QbtManageTaskAPI(mLoginSession);
    task.setOnListener(new QbtManageTaskAPI.OnManageListener() {
      @Override public void onStart(String tag) {
        refreshLoadingState(0);
      }

      @Override public void onSuccess(String tag) {
        mUriTxt.getText().clear();
        refreshLoadingState(1);
      }

      @Override public void onFailure(String tag, int ErrorNo, String errorMsg) {
        refreshLoadingState(-1);
      }
    });
    task.addUrl(Uri.trim(), "");
  }
}
