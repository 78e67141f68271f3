/*
 * Browses one folder of the device's storage, one page at a time, for a category read from the
 * launching Intent: private, public, all, recycle, the two download folders, USB or safe box.
 * curPath is the folder shown and mRootPath is the folder the screen started in; back navigation
 * compares the two to decide whether to go up a level or close the screen. mFileList and
 * mSelectedList are handed to both the list adapter and the grid adapter. Taps, long presses and
 * the bottom manage panel edit the selection, and file actions reload page 0 through
 * autoPullToRefresh. For some categories, a UIThread posts a message every 2 seconds while the
 * screen is resumed, and handler then updates the transfer-count badge.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileGridNewAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSUsbAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.FileViewerType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.download.AddDownTaskActivity;
import com.lenovo.smartpan.ui.main.download.AriaNewActivity;
import com.lenovo.smartpan.ui.main.safebox.BoxSettingActivity;
import com.lenovo.smartpan.ui.main.safebox.BoxTransActivity;
import com.lenovo.smartpan.ui.main.safebox.MoveToSafeboxActivity;
import com.lenovo.smartpan.ui.mine.WebViewActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileTypePopupView;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 云端目录浏览页面
 */
public class CloudDirActivity extends BaseActivity {
	private static final String TAG = "CloudDirActivity";
	/**
	 * Message code that UIThread sends and handler turns into a call to refreshTransferList.
	 */
	private static final int MSG_REFRESH_UI = 10;
	/**
	 * Sort row to highlight: 1 is name, 2 is size, 3 is time. showNewOrderPopView sets it from the
	 * stored order type (0 or 1 gives 1, 4 or 5 gives 2, 2 or 3 gives 3).
	 */
	private int  selectedSortId;//默认选中的排序方式
	/**
	 * 0 means list and 1 means grid, as switchViewer(selectedFileShow == 0) shows.
	 */
	private int  selectedFileShow;//默认选中的显示类型
	private SelectManageTypeView mSelectMangeTypeView;
	private LoginSession mLoginSession = null;
	/**
	 * Stays null until a login session provides it. Several methods test it for null before they
	 * read the viewer or order type.
	 */
	private UserSettings mUserSettings =null;
	/**
	 * Replaced by the Intent's "type" extra in initViews, if one is given.
	 */
	private OneOSFileType mFileType = OneOSFileType.PRIVATE;
	private RecyclerView mRecyclerView;
	private EmptyLayout mEmptyLayout;
	private TitleBackLayout mTitleLayout;
	private RelativeLayout mTopLayout;
	private FileManagePanel mManagePanel;
	private PullRefreshLayout mPullRefreshLayout;
	private NormalHeaderView mRefreshHeaderView;
	private NormalFooterView mRefreshFooterView;
	private OneOSFileListNewAdapter mListAdapter;
	private OneOSFileGridNewAdapter mGridAdapter;
	/**
	 * Rows of the current folder, across every page loaded so far. Page 0 replaces its contents
	 * and later pages append to it. The same object is passed to both adapters, so code changes it
	 * in place and then calls notifyDataSetChanged.
	 */
	private ArrayList<OneOSFile> mFileList = new ArrayList<>();
	private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();
	/**
	 * Set from the Intent's "path" extra, changed by folder taps and back navigation, and replaced
	 * with the path the server returns after each non-recycle load.
	 */
	private String curPath = null;
	/**
	 * Folder the screen started in. For PRIVATE, PUBLIC and ALL, back navigation closes the screen
	 * once curPath equals it. If the Intent gave no path, the first folder opened becomes the
	 * root.
	 */
	private String mRootPath;

	/**
	 * Chooses which adapter's isSelectMode is read and which adapter is notified. It is recomputed
	 * from user settings on every completed refresh.
	 */
	private boolean isListShown =true;
	private FileOrderType mOrderType =FileOrderType.NAME_ASC;
	/**
	 * Type filter sent with each list request. "all" also turns on setDirType(true). showTypeView
	 * changes it, and the new value holds for later pages and folders.
	 */
	private String mReqFileType ="all";

	/**
	 * Zero-based page returned by the last successful load. mPages is the page count from the same
	 * response, and the load-more footer compares the two.
	 */
	private int mPage =0;
	private int mPages =0;
	/**
	 * String resource that initEmptyLayout chose for the empty view.
	 */
	private int emptyTv;

	/**
	 * A tap toggles the tapped file in select mode. Otherwise it opens a folder in place or hands
	 * a file to FileUtils, together with the whole list and the tapped position.
	 */
	private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
			if(isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode){
				CheckBox cb_select = $(view,R.id.cb_select);
				OneOSFile newFile = mFileList.get(position);
				// The checkbox still shows the state from before the tap, so a checked box means
				// the file was selected and is now removed.
				if (cb_select.isChecked()) {
					mSelectedList.remove(newFile);
				} else {
					mSelectedList.add(newFile);
				}
				updateSelectPosition();
				if(isListShown)
					mListAdapter.notifyDataSetChanged();
				else
					mGridAdapter.notifyDataSetChanged();
			}else{
				OneOSFile file = mFileList.get(position);
				// Opening a folder sets curPath first, because autoPullToRefresh reads it when its
				// delayed reload runs 350 ms later.
				if (file.isDirectory()) {
					// 如果是目录，进入这个目录
					curPath = file.getPath();
					// If no root path came in the Intent, the first folder opened becomes the
					// root, and back navigation for PRIVATE, PUBLIC and ALL stops there.
					if(EmptyUtils.isEmpty(mRootPath)){
						mRootPath = curPath;
					}
					updateTitle(file.getName());
					autoPullToRefresh();
				} else {
					FileUtils.openOneOSFile(mLoginSession,CloudDirActivity.this, position, mFileList,mFileType);
				}
			}
		}
	};

	/**
	 * A long press starts select mode with the pressed file selected. In select mode it toggles
	 * the file the same way a tap does. Returning true consumes the event, so no click follows.
	 */
	private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
			if (isListShown ? !mListAdapter.isSelectMode : !mGridAdapter.isSelectMode) {
				// The selection is cleared first so it starts with only the pressed file.
				// setMultiModel adds that file unless it returns early, for example at the USB
				// root.
				mSelectedList.clear();
				setMultiModel(true,position);
				updateSelectAndManagePanel(false);
			} else {
				CheckBox cb_select = $(view, R.id.cb_select);
				OneOSFile newFile = mFileList.get(position);
				if (cb_select.isChecked()) {
					mSelectedList.remove(newFile);
				} else {
					mSelectedList.add(newFile);
				}
				updateSelectPosition();
				if(isListShown)
					mListAdapter.notifyDataSetChanged();
				else
					mGridAdapter.notifyDataSetChanged();
			}
			// Runs in both branches so the panel's star items and the title's count follow the new
			// selection.
			updateSelectView();
			return true;
		}
	};

	/**
	 * The row's select button enters select mode with that file selected. It does nothing at the
	 * USB root or when select mode is already on.
	 */
	private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
		@Override
		public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
			if (view.getId() == R.id.ibtn_select) {
				if(!curPath.equalsIgnoreCase("/sata/usbdisk/")){
					if(isListShown ? !mListAdapter.isSelectMode : !mGridAdapter.isSelectMode){
						showSelectedView(true);
						mSelectedList.add(mFileList.get(position));
						updateSelectView();
					}
				}
			}
		}
	};

	/**
	 * MORE and BACK only switch the panel between its extended and normal item sets. Any other
	 * action runs OneOSFileManage on the selected files and reloads afterwards.
	 */
	private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {

		@Override
		public void onClick(View view, ArrayList<?> selectedList, final FileManageAction action) {
			// With nothing selected, a tip is shown and no manage object is used.
			if (EmptyUtils.isEmpty(selectedList)) {
				ToastHelper.showToast(R.string.tip_select_file);
				return;
			}
			final OneOSFileManage fileManage = new OneOSFileManage(CloudDirActivity.this,mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
				@Override
				public void onComplete(boolean successful, String successStr) {
					// After the recycle bin is cleaned, the view moves to the recycle root
					// "/.recycle/" and the title changes to match.
					if(action.equals(FileManageAction.CLEAN_RECYCLE)){
						curPath = "/.recycle/";
						autoPullToRefresh();
						updateTitle(getResources().getString(R.string.item_tool_recycle));
					}
					// onComplete ignores the successful flag, so every action except ATTR reloads
					// page 0 whether it worked or not.
					if(!action.equals(FileManageAction.ATTR)){
						autoPullToRefresh();
					}
				}
			});
			if (action.equals(FileManageAction.MORE)) {
				updateSelectAndManagePanel(true);
			} else if(action.equals(FileManageAction.BACK)) {
				updateSelectAndManagePanel(false);
			}else{
				fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
			}
		}

		@Override
		public void onDismiss() {
		}
	};

	/**
	 * Receives the chosen row of the SelectManageTypeView popup. gotoUploadActivity maps the
	 * position to an action, and then the popup closes.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			gotoUploadActivity(position);
			mSelectMangeTypeView.dismiss();
	    }
	};

	/**
	 * Set by the sort popup: true after a sort row (items 1 to 3) and false after a view row
	 * (items 4 and 5). It decides whether the order type or the viewer type is saved.
	 */
	private boolean isClickOrder = false;
	private int uploadCount = 0;
	private int downloadCount = 0;
	/**
	 * Written by the callbacks of getOtherTaskList when its answer arrives. refreshTransferList
	 * reads whatever value is there, which comes from an earlier request.
	 */
	private int otherTransformCount = 0; // 其他任务的数量

	private BadgeView mTransferBadgeView;
	private ImageView mTransferBtn;
	/**
	 * Null when no polling thread is running. startRefreshUIThread creates a new thread if this is
	 * null or the old thread has ended.
	 */
	private UIThread mThread = null; // 更新UI数据线程
	/**
	 * Used for the 2-second token retries. onDestroy clears its queue so that pending retries do
	 * not run after the screen is gone.
	 */
	private final Handler mHandler = new Handler();

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH_UI:
					refreshTransferList();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initTransViews and before the SAFEBOX test, because it copies
		// the Intent's category into mFileType.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_dir);
		mLoginSession = LoginManage.getInstance().getLoginSession();
		if(mLoginSession!=null){
			mUserSettings = mLoginSession.getUserSettings();
		}
		initViews();
		initTransViews();

		//安全箱继续上传和下载
		if(mFileType.equals(OneOSFileType.SAFEBOX)){
			OneSpaceService service = MyApplication.getService();
			if(service != null){
				service.continueBoxDownload();
				service.continueBoxUpload();
			}
		}

		// With no settings, both adapters are just notified. With settings, switchViewer applies
		// the stored list or grid choice and loads page 0.
		if(mUserSettings == null) {
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
		} else {
			isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
			switchViewer(isListShown);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(mUserSettings == null) {
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
		} else {
			isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
			switchViewer(isListShown);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads here only when nothing is listed yet; returning from another screen reloads
		// page 0 in onRestart (once user settings are loaded), so folders made or files moved
		// there show up.
		if(EmptyUtils.isEmpty(mFileList)){
			getOneOSFileList(0,curPath);
		}
		// Badge polling runs only for these five categories. ARIADOWNLOAD, OWDOWNLOAD and SAFEBOX
		// get no polling thread.
		if(mFileType.equals(OneOSFileType.ALL)
				|| mFileType.equals(OneOSFileType.PUBLIC)
				|| mFileType.equals(OneOSFileType.PRIVATE)
				|| mFileType.equals(OneOSFileType.RECYCLE)
				|| mFileType.equals(OneOSFileType.USB)
				){
			startRefreshUIThread();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends select mode and stops polling. onResume starts a new polling
		// thread.
		setMultiModel(false,0);
		stopRefreshUIThread();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * The Intent block must come first, because initTitleLayout and initEmptyLayout read curPath
	 * and mFileType. The refresh header, load-more footer, top bar and sort button are then wired
	 * before the title, empty view, adapters and search box.
	 */
	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			OneOSFileType file_type = (OneOSFileType) intent.getSerializableExtra("type");
			if(file_type != null){
				mFileType = file_type;
			}
			String rootpath = intent.getStringExtra("path");
			if(rootpath != null){
				mRootPath = rootpath;
				curPath = rootpath;
			}
			// The help page opens automatically on the first visit to OWDOWNLOAD. The
			// "OWDownloadHelp" flag defaults to true and is set to false before the page opens.
			if(mFileType == OneOSFileType.OWDOWNLOAD && (boolean)SharedPreferencesHelper.get("OWDownloadHelp",true)){
				SharedPreferencesHelper.put("OWDownloadHelp", false);
				gotoHelp();
			}
		}
		mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
		mRefreshHeaderView = $(R.id.pull_refresh_header);
		mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
			@Override
			public void onRefresh(BaseHeaderView headerView) {
				// After 300 ms, select mode is turned off and page 0 of the current folder is
				// requested.
				headerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						setMultiModel(false, 0);
						getOneOSFileList(0,curPath);
					}
				}, 300);
			}
		});

		mRefreshFooterView = $(R.id.pull_load_more_footer);
		mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
			@Override
			public void onLoad(BaseFooterView footerView) {
				footerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// mPage is zero-based and mPages is a count. With pages = 3, pages 0, 1
						// and 2 load, and at mPage = 2 the test 2 < 2 fails and "all loaded" is
						// shown. The next page is requested and onSuccess sets mPage to the
						// server's currpage.
						if(mPage < mPages - 1){
							getOneOSFileList(mPage + 1,curPath);
						}else{
							ToastHelper.showToast(R.string.all_loaded);
							mRefreshFooterView.stopLoad();
						}
					}
				}, 300);
			}
		});

		// The top bar starts hidden, and for USB its tap offers to eject a disk. For the download
		// categories, initTitleLayout gets the same view again and sets a new click listener that
		// opens the task screen.
		mTopLayout = $(R.id.layout_aria_task,View.GONE);
		mTopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEjectDiskDialog();
			}
		});
		mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
		mManagePanel.setOnOperateListener(mFileManageListener);
		// For USB, the top bar's icon and label change to the unmount ones.
		if(mFileType == OneOSFileType.USB){
			ImageView iv_icon = (ImageView) $(R.id.iv_icon);
			iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_umount));
			TextView txt_name = (TextView) $(R.id.txt_name);
			txt_name.setText(R.string.usb_uninstall);
		}
		ImageButton ibtn_sort = $(R.id.ibtn_sort, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewOrderPopView(v);
			}
		});

		initTitleLayout();
		initEmptyLayout();
		initAdapter();
		showSearchLayout();
	}

	private void initTitleLayout() {
		mTitleLayout = $(R.id.cloud_title);
		// Known root paths get fixed titles. Any other path uses its last segment: "/docs/work/"
		// splits into "", "docs", "work" (split drops trailing empty strings), so the title is
		// "work".
		String _title = curPath.equals("/") ? getResources().getString(R.string.item_type_private)
				: curPath.equals("public/") ? getResources().getString(R.string.item_type_public)
				: curPath.equals("/.recycle/") || curPath.equals("public/.recycle/")
				|| curPath.equals("/sata/download/.recycle/") ? getResources().getString(R.string.item_tool_recycle)
				: curPath.equals("/sata/download/complete/")?
				getResources().getString(R.string.item_tool_aria2):
				curPath.equalsIgnoreCase("/sata/usbdisk/")?
				getResources().getString(R.string.item_tool_usb):
				curPath.equalsIgnoreCase("/.SafeBox/")?
				getResources().getString(R.string.item_type_safe):
				curPath.equalsIgnoreCase("/sata/OWDownload/completed/")?
				getResources().getString(R.string.item_tool_wanwu):
				curPath.split("/")[curPath.split("/").length-1] ;
		mTitleLayout.setTitle(_title);
		mRootView = mTitleLayout;
		mTitleLayout.addBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title's back arrow follows the same rule as the back key, except that the
				// selection checks come first in onBackPressed.
				if(!tryBackToParentDir()){
					finish();
				}
			}
		});

		mTitleLayout.setLeftTextVisible(false);
		mTitleLayout.setUploadBtnVisible(View.VISIBLE);
		mTitleLayout.setTransBtnVisible(View.VISIBLE);
		// For the download categories, the top bar opens the task page (AriaNewActivity, or a web
		// page for OWDOWNLOAD) and the upload button is hidden. In these calls, 8 is View.GONE.
		if(mFileType.equals(OneOSFileType.ARIADOWNLOAD) || mFileType.equals(OneOSFileType.OWDOWNLOAD)){
			mTopLayout = $(R.id.layout_aria_task,View.VISIBLE);
			mTopLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)){
						Intent intent = new Intent(CloudDirActivity.this, AriaNewActivity.class);
						startActivity(intent);
					}else if(mFileType.equals(OneOSFileType.OWDOWNLOAD)){
						Intent intent = new Intent(CloudDirActivity.this, WebViewActivity.class);
						intent.putExtra("mLoadId", 454);
						intent.putExtra("Title", getResources().getString(R.string.item_tool_wanwu));
						startActivity(intent);
					}
				}
			});
			if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)){
				mTitleLayout.setTransButtonRes(R.drawable.icon_add);
			}else{
				mTitleLayout.setTransBtnVisible(8);
				mTitleLayout.setRightTxt(R.string.txt_help);
				mTitleLayout.setRightTxtColor(R.color.main_color);
				mTitleLayout.addRightTxtClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoHelp();
					}
				});
			}
			mTitleLayout.setLeftTextVisible(false);
			mTitleLayout.setUploadBtnVisible(8);
		}else if(mFileType.equals(OneOSFileType.RECYCLE) || mFileType.equals(OneOSFileType.USB) ){
			mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);
		}else if(mFileType.equals(OneOSFileType.SAFEBOX)){
			mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
			mTitleLayout.setUploadButtonRes(R.drawable.icon_add);
		}else{
			mTitleLayout.setTransButtonRes(R.drawable.nav_right_classification);
			mTitleLayout.setUploadButtonRes(R.drawable.nav_right_switch);
		}
		if(mFileType.equals(OneOSFileType.RECYCLE)){
			mTitleLayout.setUploadBtnVisible(8);
		}
		// ARIADOWNLOAD adds a download task, RECYCLE, PUBLIC and USB open the transfer screen,
		// SAFEBOX opens its menu, and every other category opens the file-type filter.
		mTitleLayout.addTransClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)){
					Intent intent = new Intent(CloudDirActivity.this, AddDownTaskActivity.class);
					startActivity(intent);
				} else if(mFileType.equals(OneOSFileType.RECYCLE)
						|| mFileType.equals(OneOSFileType.PUBLIC)
						|| mFileType.equals(OneOSFileType.USB)){
					gotoTransActivity();
				}else if(mFileType.equals(OneOSFileType.SAFEBOX)){
					showOrderPopView(arg0);
				}else {
					showTypeView();
				}
			}
		});

		// For SAFEBOX and USB, the upload button opens a popup of upload types; the boolean tells
		// the view whether this is the safe box. Other categories go to the transfer screen.
		mTitleLayout.addUploadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFileType.equals(OneOSFileType.SAFEBOX) || mFileType.equals(OneOSFileType.USB)){
					mSelectMangeTypeView = new SelectManageTypeView(CloudDirActivity.this, mFileType.equals(OneOSFileType.SAFEBOX));
					mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
					mSelectMangeTypeView.showPopupCenter(mTitleLayout);
				}else{
					gotoTransActivity();
				}
			}
		});

		// The title's select-all checkbox selects every loaded file or none. Dismissing the
		// selection bar clears the selection and ends select mode.
		mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
			@Override
			public void onSelect(boolean checked) {
				doAll(checked);
			}
			@Override
			public void onDismiss() {
				doAll(false);
				showSelectedView(false);
			}
		});
	}

	/**
	 * Chooses the empty-view image and text from the category and, for SAFEBOX and PUBLIC, from
	 * curPath. onSuccess calls it again when a page comes back empty, so the text follows the
	 * folder that was just loaded.
	 */
	private void initEmptyLayout() {
		mEmptyLayout = $(R.id.layout_empty, View.GONE);

		int emptyPic = R.drawable.empty_custom;
		emptyTv = R.string.txt_empty_filelist;
		if(mFileType.equals(OneOSFileType.SAFEBOX)){
			emptyPic = R.drawable.empty_safebox;
			if(curPath.equals("/.SafeBox/")){
				emptyTv = R.string.txt_empty_safebox;
			}else{
				emptyTv = R.string.txt_empty_filelist;
			}
		}else if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)){
			emptyTv = R.string.txt_empty_aria_filelist;
		}else if(mFileType.equals(OneOSFileType.OWDOWNLOAD)){
			emptyTv = R.string.txt_empty_wanwu;
		}else if(mFileType.equals(OneOSFileType.RECYCLE)){
			emptyTv = R.string.txt_empty_recycle;
		}else if(mFileType.equals(OneOSFileType.USB)){
			emptyTv = R.string.txt_empty_filelist;
		}else{
			// Only the public root gets its own text; public subfolders show the generic
			// empty-list text.
			if(mFileType == OneOSFileType.PUBLIC){
				if(curPath.equals("public/")){
					emptyTv = R.string.txt_empty_public;
					mEmptyLayout.setEmptyContent(emptyTv);
				}else{
					emptyTv = R.string.txt_empty_filelist;
					mEmptyLayout.setEmptyContent(emptyTv);
				}
			}
			emptyPic = R.drawable.empty_filelist;
		}
		mEmptyLayout.setEmptyImage(emptyPic);
		mEmptyLayout.setEmptyContent(emptyTv);
	}

	private void showSearchLayout(){
		RelativeLayout layout_search = $(R.id.layout_search);
		// A tap on the search box opens SearchActivity with the category and the current folder,
		// so the search covers the folder on screen.
		ClearEditText search_edit = $(R.id.search_edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CloudDirActivity.this, SearchActivity.class);
				intent.putExtra("mFileType",mFileType);
				intent.putExtra("mSearchPath",curPath);
				startActivity(intent);
			}
		});
		if(mFileType.equals(OneOSFileType.PRIVATE)){
			search_edit.setHint(R.string.hint_search_private);
		}else if(mFileType.equals(OneOSFileType.PUBLIC)){
			search_edit.setHint(R.string.hint_search_public);
		}
		// The search bar is hidden for these categories, so search exists only for PRIVATE, PUBLIC
		// and ALL.
		if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)
				||mFileType.equals(OneOSFileType.OWDOWNLOAD)
				||mFileType.equals(OneOSFileType.RECYCLE)
				|| mFileType.equals(OneOSFileType.USB)
				|| mFileType.equals(OneOSFileType.SAFEBOX)
				){
			layout_search.setVisibility(View.GONE);
		}
	}


	/**
	 * Offers every row of the current listing as a disk to eject. usbPathList is filled in the
	 * same order as the dialog items, so the selected index maps straight to a path.
	 */
	private void showEjectDiskDialog() {
		ArrayList<ListItemGenerator> listCommands = new ArrayList<>();
		final ArrayList<String> usbPathList = new ArrayList<String>();
		// With nothing listed, a toast is shown and no dialog opens.
		if(mFileList.size()==0){
			ToastHelper.showToast(R.string.txt_empty_usb);
			return;
		}
		for(OneOSFile file : mFileList){
			usbPathList.add(file.getPath());
			listCommands.add(new ListItemGenerator(file.getName(), R.color.text_main_color, true));
		}
		MiDialog.Builder builder;
		builder = new MiDialog.Builder(this)
				.title(getResources().getString(R.string.txt_select_mount_disk))
				.itemsCuston(listCommands)
				.itemsGravity(DialogGravity.CENTER)
				.itemsCallback(new MiDialog.ListCallback() {
					@Override
					public void onSelection(@NonNull MiDialog miDialog, View view, int which, CharSequence text) {
						miDialog.dismiss();
						showUmountView(usbPathList.get(which));
					}
				})
				.neutral(R.string.cancel)
				.neutralColorRes(R.color.selector_orange_to_white)
				.onNeutral(new MiDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MiDialog miDialog, @NonNull DialogAction dialogAction) {
						miDialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Asks for confirmation before the chosen path is passed to mountUsb.
	 */
	private void showUmountView(final String path) {
		new LenovoDialog.Builder(this)
				.title(R.string.tips)
				.content(R.string.usb_umount_info)
				.positive(R.string.confirm)
				.onPositive(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog miDialog, @NonNull DialogAction dialogAction) {
						miDialog.dismiss();
						mountUsb(path);
					}
				})
				.negative(R.string.cancel)
				.onNegative(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog miDialog, @NonNull DialogAction dialogAction) {
						miDialog.dismiss();
					}
				})
				.show();
	}

	private void mountUsb(String path) {
		// The session is read again before the request is built.
		mLoginSession = LoginManage.getInstance().getLoginSession();
		OneOSUsbAPI mUsbAPI = new OneOSUsbAPI(mLoginSession);
		// The loading dialog opens in onStart and closes in both outcomes. A failure shows a
		// dialog, and a success shows a toast and reloads the listing.
		mUsbAPI.setListener(new OneOSUsbAPI.OnUsbListener() {
			@Override
			public void onFailure(String path, int errorNo, String strMsg) {
				dismissLoading();
				new LenovoDialog.Builder(CloudDirActivity.this)
						.setCancelable(true)
						.title(R.string.tips)
						.content(R.string.usb_umount_failed)
						.neutral(R.string.know)
						.onNeutral(new LenovoDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull LenovoDialog miDialog, @NonNull DialogAction dialogAction) {
								miDialog.dismiss();
							}
						})
						.show();
			}
			@Override
			public void onSuccess(String strInfo) {
				dismissLoading();
				ToastHelper.showToast(R.string.usb_umount_success);
				autoPullToRefresh();
			}
			@Override
			public void onStart(String strInfo) {
				showLoading(R.string.loading);
			}
		});
		mUsbAPI.action(path);
	}

	/**
	 * Both adapters are built over the same two lists and share the three listeners, so either can
	 * be shown without rebuilding. Only the list adapter gets setCheckAble(true). The grid uses 3
	 * columns.
	 */
	private void initAdapter(){
		mListAdapter = new OneOSFileListNewAdapter(this,mLoginSession,mFileList, mSelectedList);
		mListAdapter.setCheckAble(true);
		mListAdapter.setOnItemClickListener(mFileItemClickListener);
		mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
		mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

		mGridAdapter = new OneOSFileGridNewAdapter(this,mLoginSession,mFileList, mSelectedList);
		mGridAdapter.setOnItemClickListener(mFileItemClickListener);
		mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
		mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

		mRecyclerView = $(R.id.recycler_view);
		if(isListShown){
			mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
			mRecyclerView.setAdapter(mListAdapter);
		}else{
			mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
			mRecyclerView.setAdapter(mGridAdapter);
		}
	}

	/**
	 * Swaps the layout manager and the adapter, then requests page 0. Every switch between list
	 * and grid therefore reloads the folder.
	 */
	private void switchViewer(boolean show) {
		if(show){
			mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
			mRecyclerView.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
		}else{
			mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
			mRecyclerView.setAdapter(mGridAdapter);
			mGridAdapter.notifyDataSetChanged();
		}
		getOneOSFileList(0,curPath);
	}

	/**
	 * Shows or hides the title's selection bar and the manage panel. Only the adapter on screen
	 * has its select mode changed here.
	 */
	public void showSelectedView(boolean visible) {
		if (visible) {
			mTitleLayout.showSelectedView(true);
			mManagePanel.setVisibility(View.VISIBLE);
			mManagePanel.showPanel(true);
		} else {
			mTitleLayout.showSelectedView(false, false);
			mManagePanel.setVisibility(View.GONE);
			mManagePanel.hidePanel(true, false);
		}
		if(isListShown)
			mListAdapter.setSelectMode(visible);
		else
			mGridAdapter.setSelectMode(visible);
	}

	private void updateSelectView() {
		// Updates the panel's star items for the current selection and the title's "selected of
		// total" count.
		mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
		mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
	}

	public void doAll(boolean checked) {
		// The selection is cleared first so select-all adds no duplicates. "All" means the pages
		// loaded so far, not the whole folder.
		mSelectedList.clear();
		if(checked){
			mSelectedList.addAll(mFileList);
		}
		mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
		if(isListShown)
			mListAdapter.notifyDataSetChanged();
		else
			mGridAdapter.notifyDataSetChanged();
		updateSelectAndManagePanel(false);
	}


    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
		mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

	/**
	 * Sets the category and makes the given path both the current folder and the root.
	 */
	public void setFileType(OneOSFileType fileType,String path) {
		mFileType = fileType;
		curPath = path;
		mRootPath = path;
	}

	private String getParentPath(String path){
		// Returns the parent folder with a trailing separator: "/a/b/" becomes "/a/b" and then
		// "/a/". "/" becomes "", and a path with no separator also gives "", because lastIndexOf
		// returns -1.
		if(path.endsWith(File.separator))
			path = path.substring(0,path.length()-1);
		return path.substring(0,path.lastIndexOf(File.separator)+1);
	}

	private void backToParentDir(String path){
		curPath = getParentPath(path);
		// Uses the same title rule as initTitleLayout, applied to the parent path.
		String _title = curPath.equals("/") ? getResources().getString(R.string.item_type_private)
				: curPath.equals("public/") ? getResources().getString(R.string.item_type_public)
				: curPath.equals("/.recycle/") || curPath.equals("public/.recycle/")
				|| curPath.equals("/sata/download/.recycle/") ? getResources().getString(R.string.item_tool_recycle)
				: curPath.equals("/sata/download/complete/")?
				getResources().getString(R.string.item_tool_aria2):
				curPath.equalsIgnoreCase("/sata/usbdisk/")?
				getResources().getString(R.string.item_tool_usb):
				curPath.equalsIgnoreCase("/.SafeBox/")?
				getResources().getString(R.string.item_type_safe):
				curPath.equalsIgnoreCase("/sata/OWDownload/completed/")?
				getResources().getString(R.string.item_tool_wanwu):
				curPath.split("/")[curPath.split("/").length-1] ;
		mTitleLayout.setTitle(_title);
		autoPullToRefresh();
	}

	/**
	 * Returns true when it handled the back step itself, by moving up a level or by showing the
	 * safe-box close dialog. A false result makes the caller finish the screen.
	 */
	private boolean tryBackToParentDir(){
		if(mFileType == OneOSFileType.PRIVATE){
			if(curPath.equals(mRootPath)){
				return false;
			}else if(curPath.equals("/")){
			}else{
				backToParentDir(curPath);
				return true;
			}
		}
		if(mFileType == OneOSFileType.PUBLIC){
			if(curPath.equals(mRootPath)){
				return false;
			}else if(curPath.equals("public/")){
			}else{
				backToParentDir(curPath);
				return true;
			}
		}
		// At any of the three recycle roots, the method falls through and returns false.
		if (mFileType == OneOSFileType.RECYCLE) {
			if(curPath.equals("/.recycle/") || curPath.equals("public/.recycle/") ||  curPath.equals("/sata/download/.recycle/")){
			}else{
				backToParentDir(curPath);
				return true;
			}
		}
		if(mFileType == OneOSFileType.ARIADOWNLOAD){
			if(!curPath.equals("/sata/download/complete/")){
				backToParentDir(curPath);
				return true;
			}
		}
		if(mFileType == OneOSFileType.OWDOWNLOAD){
			if(!curPath.equals("/sata/OWDownload/completed/")){
				backToParentDir(curPath);
				return true;
			}
		}
		// ALL has no fixed root string and stops only at mRootPath.
		if(mFileType == OneOSFileType.ALL){
			if(!curPath.equals(mRootPath)){
				backToParentDir(curPath);
				return true;
			}
		}
		if(mFileType == OneOSFileType.USB){
			if(!curPath.equals("/sata/usbdisk/")){
				backToParentDir(curPath);
				return true;
			}
		}
		if(mFileType == OneOSFileType.SAFEBOX){
			if(curPath.equals("/.SafeBox/")){
				showCloseDialog();
			}else{
				backToParentDir(curPath);
			}
			// SAFEBOX always returns true. At its root the screen closes only if the close dialog
			// is confirmed.
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back first closes the title's selection bar and clears the selection. A second press
		// ends select mode, and only after that does it navigate up or close the screen.
		if(mTitleLayout.isSelectView()){
			mTitleLayout.showSelectedView(false, true);
			mSelectedList.clear();
			return;
		}
		if(isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode){
			showSelectAndOperatePanel(false);
			return;
		}
		if(!tryBackToParentDir()){
			finish();
		}
	}

	/**
	 * 自动刷新列表
	 */
	public void autoPullToRefresh() {
		// Waits 350 ms, then loads page 0 of whatever curPath holds at that moment.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getOneOSFileList(0,curPath);
			}
		}, 350);
	}

	private void notifyRefreshComplete(boolean isSelectMode) {
		//USB根目录隐藏上传按钮，子目录显示上传按钮
		if (mFileType == OneOSFileType.USB) {
			if (!EmptyUtils.isEmpty(curPath) && curPath.equals("/sata/usbdisk/")) {
				mTitleLayout.setUploadBtnVisible(View.GONE);
				if (EmptyUtils.isEmpty(mFileList))
				{
					mTopLayout.setVisibility(View.GONE);
					mEmptyLayout.setEmptyContent(R.string.txt_empty_usb);
				}
				else
					mTopLayout.setVisibility(View.VISIBLE);
			} else {
				mTitleLayout.setUploadBtnVisible(View.VISIBLE);
				mTopLayout.setVisibility(View.GONE);
			}
		}
		dismissLoading();
		// With no user settings, the method stops after notifying both adapters; the steps below
		// it run only once settings exist.
		if(mUserSettings == null) {
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			return;
		} else {
			isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
			if(isListShown)
				mListAdapter.notifyDataSetChanged();
			else
				mGridAdapter.notifyDataSetChanged();
		}
		// Stops both spinners, so the header and the footer finish in one place.
		mRefreshFooterView.stopLoad();
		mRefreshHeaderView.stopRefresh();
		showSelectAndOperatePanel(isSelectMode);
		// An empty folder shows the empty view in place of the pull-refresh area.
		if(mFileList.isEmpty()){
			mEmptyLayout.setVisibility(View.VISIBLE);
			mPullRefreshLayout.setVisibility(View.GONE);
		}else{
			mEmptyLayout.setVisibility(View.GONE);
			mPullRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false without changing anything when the adapter on screen is already in the
	 * requested mode, or when curPath is the USB root. Otherwise it sets select mode on both
	 * adapters, so a later switch between list and grid keeps it, and returns true.
	 */
	private boolean setMultiModel(boolean multiModel,int position) {
		//根据是否是多选模式判断
		if((isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode) == multiModel){
			return false;
		}
		if (!EmptyUtils.isEmpty(curPath) && curPath.equalsIgnoreCase("/sata/usbdisk/"))
			return false;
		if (multiModel) {
			updateSelectAndManagePanel(false);
			showSelectAndOperatePanel(true);
			mListAdapter.setSelectMode(true);
			mGridAdapter.setSelectMode(true);
			// Entering select mode adds the file at position. A stale position would go past the
			// end of mFileList.
			mSelectedList.add(mFileList.get(position));
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
		} else {
			showSelectAndOperatePanel(false);
			mListAdapter.setSelectMode(false);
			mGridAdapter.setSelectMode(false);
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
		}
		return true;
	}

	public void updateTitle(String title) {
		mTitleLayout.setTitle(title);
	}

	/**
	 * Loads one page of curPath into mFileList. If the token needs refreshing, it retries after 2
	 * seconds with no retry limit until the screen is destroyed. A null or empty path sends no
	 * request and only finishes the refresh UI, so the header and footer spinners still stop.
	 */
	private void getOneOSFileList(final int page,final String path) {
		if(isNeedRefreshToken()){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getOneOSFileList(page,path);
				}
			}, 2000);
		}else{
			// For any other category, no request is sent; the loading dialog is just dismissed.
			if (mFileType == OneOSFileType.ALL
					|| mFileType == OneOSFileType.PRIVATE
					|| mFileType == OneOSFileType.PUBLIC
					|| mFileType == OneOSFileType.RECYCLE
					|| mFileType == OneOSFileType.ARIADOWNLOAD
					|| mFileType == OneOSFileType.OWDOWNLOAD
					|| mFileType == OneOSFileType.USB
					|| mFileType == OneOSFileType.SAFEBOX) {
				if(EmptyUtils.isEmpty(path)){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							notifyRefreshComplete(false);
						}
					}, 350);
				}else {
					// The session is read on every call, and mUserSettings is filled here if it is
					// missing, because the order type is read from it further down.
					mLoginSession = LoginManage.getInstance().getLoginSession();
					if(mUserSettings == null) {
						mUserSettings =  mLoginSession.getUserSettings();
					}
					OneOSListDirAPI listDirApi ;
					// Any of the three recycle roots requests all three roots together, through
					// the constructor that takes a list of paths.
					if(path.equals("/.recycle/") || path.equals("public/.recycle/") ||  path.equals("/sata/download/.recycle/")){
						ArrayList<String> mPaths = new ArrayList<String>();
						mPaths.add("/.recycle/");
						mPaths.add("public/.recycle/");
						mPaths.add("/sata/download/.recycle/");
						listDirApi = new OneOSListDirAPI(mLoginSession,mPaths);
					}else{
						listDirApi = new OneOSListDirAPI(mLoginSession,path);
					}
					listDirApi.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
						@Override
						public void onStart(String requestPath) {
							showLoading(R.string.loading,true);
						}
						@Override
						public void onSuccess(String requestPath, String result, int totalSize, int pages, int currpage, ArrayList<OneOSFile> list) {
							dismissLoading();
							mPage = currpage;
							mPages = pages;
							// Non-recycle loads adopt the path the server returned. Recycle loads
							// keep the requested root, so the fixed recycle strings in
							// tryBackToParentDir and the title rule still match.
							if(!(path.equals("/.recycle/") || path.equals("public/.recycle/") ||  path.equals("/sata/download/.recycle/"))){
								curPath = result;
							}
							// Page 0 replaces the listing and drops the selection. Later pages
							// append to what is already there.
							if(currpage == 0 ){
								mFileList.clear();
								mSelectedList.clear();
							}
							if(!EmptyUtils.isEmpty(list)){
								mFileList.addAll(list);
							}else{
								initEmptyLayout();
							}
							// Select mode survives only loads of later pages. When page 2 arrives
							// during a selection, the panel stays open and the count is updated; a
							// page 0 load always ends select mode.
							boolean manage = isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode;
							if(currpage == 0){
								manage = false;
							}
							if(manage==true){
								mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
							}
							notifyRefreshComplete(manage);
						}
						// isDestroyed needs API level 17, which the annotation declares.
						@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
						@Override
						public void onFailure(String requestPath, int errorNo, String strMsg) {
							// For a refused connection or an unknown host, a dialog is shown if
							// the screen is still alive. Its confirm button calls
							// gotoDeviceActivity(false).
							if(errorNo==HttpErrorNo.ERR_CONNECT_REFUSED || errorNo==HttpErrorNo.ERR_UNABLE_HOST){
								if(!isDestroyed())
									new MiDialog.Builder(CloudDirActivity.this)
											.title(R.string.tips)
											.content(R.string.request_connection_refused)
											.neutral(R.string.confirm)
											.onNeutral(new MiDialog.SingleButtonCallback() {
												@Override
												public void onClick(MiDialog miDialog, DialogAction dialogAction) {
													miDialog.dismiss();
													gotoDeviceActivity(false);
												}
											})
											.show();
							}else if(errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN){
								// token失效，刷新后重试
								TokenManage.getInstance().refreshToken();
								// The retry is posted on mHandler, so onDestroy cancels it if the
								// screen closes first.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										getOneOSFileList(page,path);
									}
								}, 2000);
							}else{
								ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
							}
							// Every failure ends the refresh UI, so the spinners stop even while a
							// retry is pending.
							notifyRefreshComplete(false);
						}
					});
					// The order is read from the settings on every request, which keeps mOrderType
					// in step with a sort saved through the popup.
					mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
					listDirApi.setOrder(mOrderType.toString());

					// The "all" filter also asks for folders; any specific type sends
					// setDirType(false).
					if(mReqFileType.equalsIgnoreCase("all")) {
						listDirApi.setDirType(true);
					}
					else
						listDirApi.setDirType(false);
					listDirApi.list(page, mReqFileType);
				}
			}else{
				dismissLoading();
			}
		}
	}

	/**
	 * Shows or hides the manage panel with animation, then applies the same state to the selection
	 * bar and the adapter.
	 */
	private void showSelectAndOperatePanel(boolean manage) {
		if(manage){
			mManagePanel.showPanel(true);
		}else{
			mManagePanel.hidePanel(true,false);
		}
		showSelectedView(manage);
	}

	private void updateSelectAndManagePanel(boolean showMore) {
		// The listener is attached again each time. showMore picks the panel's extended item set,
		// which MORE and BACK switch between.
		mManagePanel.setOnOperateListener(mFileManageListener);
		mManagePanel.updatePanelItems(mFileType, showMore, mSelectedList);
	}

	/**
	 * Menu opened from the title's transfer button for SAFEBOX. Item ids: 1 opens transfers, 2
	 * opens the sort popup in the safe box and new-folder elsewhere, 3 opens the type filter, and
	 * 4 opens the safe-box settings.
	 */
	private void showOrderPopView(final View v) {
		List<MenuItem> mMenuList = new ArrayList<>();
		mMenuList.add(new MenuItem(R.drawable.nav_right_switch, 1, getString(R.string.title_cmd_trans)));
		if(mFileType != OneOSFileType.SAFEBOX){
			mMenuList.add(new MenuItem(R.drawable.nav_right_new, 2, getString(R.string.title_cmd_new)));
		}else{
			mMenuList.add(new MenuItem(R.drawable.icon_file_sort, 2, getString(R.string.title_cmd_sort)));
		}
		mMenuList.add(new MenuItem(R.drawable.nav_right_classification,3,getString(R.string.title_cmd_type)));
		if(mFileType == OneOSFileType.SAFEBOX){
			mMenuList.add(new MenuItem(R.drawable.icon_setting,4,getString(R.string.settings)));
		}
		DropPopMenu dropPopMenu = new DropPopMenu(this);
		dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
		dropPopMenu.setBackgroundColor(R.color.red);
		dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
		//设置pop menu中item的字体颜色
		dropPopMenu.setItemTextColor(0xFF000000);
		//设置pop menu中item是否显示图标
		dropPopMenu.setIsShowIcon(true);
		dropPopMenu.setIsShowConfirm(false);
		//设置pop menu的item点击监听器
		dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id, MenuItem item) {
				if(item.getItemId() == 1){
					if(mFileType == OneOSFileType.SAFEBOX){
						Intent intent = new Intent(CloudDirActivity.this, BoxTransActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(CloudDirActivity.this, TransActivity.class);
						startActivity(intent);
					}
				} else if(item.getItemId()==2){
					if(mFileType == OneOSFileType.SAFEBOX){
						//新版安全箱排序
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try{
									showNewOrderPopView(v);
								}catch (Exception e){
									e.printStackTrace();
								}
							}

						}, 100);
					}else{
						Intent intent = new Intent(CloudDirActivity.this, MakeDirActivity.class);
						intent.putExtra("path", curPath);
						startActivity(intent);
					}
				}else if(item.getItemId()==3){
					showTypeView();
				}else if(item.getItemId()==4){
					if(mFileType == OneOSFileType.SAFEBOX){
						gotoBoxSetting();
					}
				}
			}
		});
		//设置所有item
		dropPopMenu.setMenuList(mMenuList);
		//从控件下方show出pop menu
		dropPopMenu.show(v);

    	// 背景保持不透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
	}

	private void showTypeView() {
		// Choosing a type saves it in mReqFileType and reloads page 0 of the current folder with
		// that filter.
		FileTypePopupView mMenuView = new FileTypePopupView(this,null, new FileTypePopupView.OnTypeClickListener() {
			@Override
			public void onItemClick(View v,String type) {
				mReqFileType = type;
				getOneOSFileList(0,curPath);
			}
		});
		mMenuView.showPopupBottom();
	}

	/**
	 * Maps a row of the type popup to an action: 0 picture, 1 video, 2 document, 3 audio, 4
	 * private. 5 opens the move-to-safe-box screen with folders allowed, and 6 creates a new
	 * folder. Any other value uses the PRIVATE default.
	 */
	private void gotoUploadActivity(int id){
    	LocalFileType type = LocalFileType.PRIVATE;
    	if(id==0){
    		type = LocalFileType.PICTURE;
    	}else if(id==1){
    		type = LocalFileType.VIDEO;
    	}else if(id==2){
    		type = LocalFileType.DOC;
    	}else if(id==3){
    		type = LocalFileType.AUDIO;
		}else if(id==4){
			type = LocalFileType.PRIVATE;
		}else if(id==5){
			Intent intent = new Intent(CloudDirActivity.this, MoveToSafeboxActivity.class);
			intent.putExtra("enableFolder",true);
			startActivity(intent);
			return;
		}else if(id==6){
			showNewFolder();
			return;
		}
		// At the USB root, uploads target "/" instead of curPath.
		if(!curPath.equals("/sata/usbdisk/"))
    		gotoUploadActivity(type, curPath);
    	else
    		gotoUploadActivity(type,"/");
    }

	private void showNewFolder() {
		LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
		// The result of the new-folder request is not checked; the listing reloads either way.
		final OneOSFileManage fileManage = new OneOSFileManage(this, mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
			@Override
			public void onComplete(boolean successful, String successStr) {
				autoPullToRefresh();
			}
		});
		fileManage.manage(FileManageAction.MKDIR, curPath, true);
	}

	private void gotoBoxSetting(){
		Intent intent = new Intent(CloudDirActivity.this, BoxSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Reads mUserSettings without a null check. Selected rows get the highlighted icon and the
	 * main color. Tapping the current sort reverses its direction, and tapping another sort starts
	 * ascending. For example, NAME_ASC becomes NAME_DESC, and a size tap from NAME_DESC becomes
	 * SIZE_ASC.
	 */
	private void showNewOrderPopView(View v) {
		//初始化选定的排序方式和显示类型
		if(mUserSettings.getFileOrderType()==0
				|| mUserSettings.getFileOrderType()==1){
			selectedSortId = 1;
		}else if(mUserSettings.getFileOrderType()==4
				|| mUserSettings.getFileOrderType()==5){
			selectedSortId = 2;
		}else if(mUserSettings.getFileOrderType()==2
				|| mUserSettings.getFileOrderType()==3){
			selectedSortId = 3;
		}
		selectedFileShow = mUserSettings.getFileViewerType();
		List<MenuItem> mMenuList = new ArrayList<>();

		if(selectedSortId== 1)
			mMenuList.add(new MenuItem(R.drawable.icon_sort_name_s,1,getString(R.string.title_cmd_name_sort),getResources().getColor(R.color.main_color),true,false));
		else
			mMenuList.add(new MenuItem(R.drawable.icon_sort_name,1,getString(R.string.title_cmd_name_sort),getResources().getColor(R.color.text_main_color),false,false));

		if(selectedSortId== 2)
			mMenuList.add(new MenuItem(R.drawable.icon_sort_space_s,2,getString(R.string.title_cmd_space_sort),getResources().getColor(R.color.main_color),true,false));
		else
			mMenuList.add(new MenuItem(R.drawable.icon_sort_space,2,getString(R.string.title_cmd_space_sort),getResources().getColor(R.color.text_main_color),false,false));

		if(selectedSortId== 3)
			mMenuList.add(new MenuItem(R.drawable.icon_sort_time_s,3,getString(R.string.title_cmd_time_sort),getResources().getColor(R.color.main_color),true,true));
		else
			mMenuList.add(new MenuItem(R.drawable.icon_sort_time,3,getString(R.string.title_cmd_time_sort),getResources().getColor(R.color.text_main_color),false,true));

		if(selectedFileShow == 0)
			mMenuList.add(new MenuItem(R.drawable.icon_files_list_s,4,getString(R.string.file_view_list),getResources().getColor(R.color.main_color),true,false));
		else
			mMenuList.add(new MenuItem(R.drawable.icon_files_list,4,getString(R.string.file_view_list),getResources().getColor(R.color.text_main_color),false,false));

		if(selectedFileShow == 1)
			mMenuList.add(new MenuItem(R.drawable.icon_files_grid_s,5,getString(R.string.file_view_grid),getResources().getColor(R.color.main_color),true,false));
		else
			mMenuList.add(new MenuItem(R.drawable.icon_files_grid,5,getString(R.string.file_view_grid),getResources().getColor(R.color.text_main_color),false,false));

		DropPopMenu dropPopMenu = new DropPopMenu(CloudDirActivity.this);
		dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
		dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
		//设置pop menu中item的字体颜色
		dropPopMenu.setItemTextColor(0xFF000000);
		//设置pop menu中item是否显示图标
		dropPopMenu.setIsShowIcon(true);
		dropPopMenu.setIsShowConfirm(true);
		dropPopMenu.setmOrderType(mOrderType);

		//设置pop menu的item点击监听器
		dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id, MenuItem item) {
				// Stays null for the view rows 4 and 5, which take the other branch below.
				FileOrderType tempType = null;
				if (item.getItemId() == 1) {
					isClickOrder = true;
					selectedSortId = 1;
					if(mOrderType==FileOrderType.NAME_ASC) {
						tempType = FileOrderType.NAME_DESC;
					}else {
						tempType = FileOrderType.NAME_ASC;
					}

				} else if (item.getItemId() == 2) {
					isClickOrder = true;
					selectedSortId = 2;
					if(mOrderType==FileOrderType.SIZE_ASC) {
						tempType = FileOrderType.SIZE_DESC;
					}else {
						tempType = FileOrderType.SIZE_ASC;
					}

				} else if (item.getItemId() == 3) {
					isClickOrder = true;
					selectedSortId = 3;
					if(mOrderType==FileOrderType.TIME_ASC) {
						tempType = FileOrderType.TIME_DESC;
					}else {
						tempType = FileOrderType.TIME_ASC;
					}
				} else if (item.getItemId() == 4) {
					isClickOrder = false;
					selectedFileShow = 0;
				}else if (item.getItemId() == 5) {
					isClickOrder = false;
					selectedFileShow = 1;
				}

				// 这里是配置存储修改
				if(isClickOrder) {
					// The new order is saved in the settings object, in the session and in the
					// database. The reload that follows reads it back from the settings when it
					// builds the request.
					mOrderType = tempType;
					mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
					//改变用户设置
					LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
					UserSettingDao.update(mUserSettings);//数据库更新用户设置
					getOneOSFileList(0,curPath);
				}else {
					// The viewer type is saved the same way. switchViewer then swaps the adapter
					// and requests page 0, and notifyRefreshComplete(false) runs at once, before
					// that response arrives.
					mUserSettings.setFileViewerType(selectedFileShow);
					//改变用户设置
					LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
					UserSettingDao.update(mUserSettings);//数据库更新用户设置
					switchViewer(selectedFileShow == 0);

					notifyRefreshComplete(false);
				}
			}
		});
        dropPopMenu.setMenuList(mMenuList);
        //从控件下方show出pop menu
        dropPopMenu.show(v);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
	}

	/**
	 * Confirming pauses the safe-box download and upload through the service, if it exists, and
	 * then closes the screen. Cancel leaves the safe box open.
	 */
	private void showCloseDialog() {
		new LenovoDialog.Builder(this)
				.title(R.string.box_confirm_close)
				.content(R.string.box_confirm_close_info)
				.contentGravity(DialogGravity.LEFT)
				.negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_red)
				.negativeColorRes(R.color.red)
				.positive(R.string.confirm)
				.negative(R.string.cancel)
				.onNegative(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(LenovoDialog miDialog, DialogAction dialogAction) {
						miDialog.dismiss();
					}
				})
				.onPositive(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog miDialog, @NonNull DialogAction dialogAction) {
						OneSpaceService service = MyApplication.getService();
						if(service != null){
							service.pauseBoxDownload();
							service.pauseBoxUpload();
						}
						miDialog.dismiss();
						finish();
					}
				})
				.show();
	}

	private void initTransViews() {
		Log.d(TAG,"initTransViews: fileType"+mFileType+ "--");
		// The badge sits on the upload button for PRIVATE, PUBLIC and ALL, because their transfer
		// entry is the upload button. It sits on the transfer button for every other category.
		if(mFileType==OneOSFileType.PRIVATE || mFileType==OneOSFileType.PUBLIC || mFileType==OneOSFileType.ALL){
			mTransferBtn = (ImageView)$(R.id.ibtn_title_upload);
		}else{
			mTransferBtn = (ImageView)$(R.id.ibtn_title_trans);
		}
		mTransferBadgeView = new BadgeView(this);
		mTransferBadgeView.setText("0");
		mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
		mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
		mTransferBadgeView.setTargetView(mTransferBtn);
		mTransferBadgeView.setTypeface(Typeface.DEFAULT);
		// The badge starts hidden and only appears once refreshTransferList counts at least one
		// task.
		mTransferBadgeView.setVisibility(View.GONE);
	}

	private void startRefreshUIThread() {
		// A new thread is created only when none exists or the old one has ended, so repeated
		// resumes never run two pollers.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new UIThread();
			mThread.start();
		}
	}

	private void pauseRefreshUIThread() {
		if (mThread != null) {
			// Sets the pause flag; the thread blocks at the top of its next loop pass, after its
			// current sleep.
			mThread.pauseThread();
		}
	}

	private void resumeRefreshUIThread() {
		if (mThread != null) {
			// Clears the flag and wakes the thread if it is waiting on its own monitor.
			mThread.resumeThread();
		}
	}

	private void stopRefreshUIThread() {
		if (mThread != null) {
			// The reference is dropped after the stop request, so the next start builds a new
			// thread instead of reusing this one.
			mThread.stopThread();
			mThread = null;
		}
	}

	/**
	 * Sends MSG_REFRESH_UI to handler, sleeps 2 seconds, and repeats until stop is set. While
	 * paused, it waits on its own monitor until resumeThread calls notify.
	 */
	public class UIThread extends Thread{
		private boolean stop = false;
		private boolean pause = false;

		@Override
		public void run(){
			while(!stop){
				if(pause){
					try{
						synchronized(this){
							this.wait();
						}
					}catch (InterruptedException e1){
						e1.printStackTrace();
					}
				}
				try{
					Message message = new Message();
					message.what = MSG_REFRESH_UI;
					handler.sendMessage(message);
					// stopThread's interrupt cuts this sleep short. The exception is printed, and
					// the loop then checks stop and ends.
					Thread.sleep(1000 * 2);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		public void resumeThread(){
			synchronized(this){
				this.pause = false;
				this.notify();
			}
		}

		public void pauseThread(){
			this.pause = true;
		}

		public void stopThread(){
			this.stop = true;
			this.interrupt();
		}
	}

	/**
	 * Runs on the main thread through handler. It returns early if the service or the relevant
	 * upload list is missing: the safe-box upload list for SAFEBOX, the regular one otherwise.
	 */
	private synchronized void refreshTransferList() {
		OneSpaceService service = MyApplication.getService();
		if(mFileType == OneOSFileType.SAFEBOX){
			if(service == null || service.getBoxUploadList() == null){
				return;
			}
		}else{
			if(service == null || service.getUploadList() == null){
				return;
			}
		}
		// The count of other tasks comes back later, so this pass adds the value from an earlier
		// request.
		if(Configs.TASK_COUNT_ENABLE)
			getOtherTaskList();
		downloadCount= service.getDownloadList().size();
		uploadCount=service.getUploadList().size();
		// A total of 120 shows "99+", 7 shows "7", and 0 hides the badge.
		final int count = uploadCount + downloadCount + otherTransformCount;

		if ( count > 0) {
			if (count > 99) {
				mTransferBadgeView.setText("99+");
			} else {
				mTransferBadgeView.setText(String.valueOf(count));
			}
			mTransferBadgeView.setVisibility(View.VISIBLE);
		} else {
			mTransferBadgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the device for the count of other tasks; a failure sets the count to 0. Without a
	 * session, no request is sent and the old count stays.
	 */
	private void getOtherTaskList() {
		if(mLoginSession == null){
			return;
		}
		OneOSTaskListAPI mOneOSTaskListAPI = new OneOSTaskListAPI(mLoginSession);
		mOneOSTaskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
			@Override
			public void onFailure(String method, int errorNo, String strMsg) {
				otherTransformCount = 0;
			}
			@Override
			public void onSuccess(String method, int count, List<OtherTransferElement> list) {
				otherTransformCount = count;
			}

			@Override
			public void onStart(String method) {
			}
		});
		mOneOSTaskListAPI.getCount(2);
	}
    //帮助网页
    private void gotoHelp() {
        // Called on the first OWDOWNLOAD visit and from that category's right-hand title text.
        Intent intent = new Intent(CloudDirActivity.this, WebViewActivity.class);
        intent.putExtra("mLoadId",7);
        intent.putExtra("Title",getString(R.string.txt_help));
        startActivity(intent);
    }

}
