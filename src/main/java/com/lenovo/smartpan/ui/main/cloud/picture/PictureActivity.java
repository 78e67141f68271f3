/*
 * Hosts a cloud photo screen with three child fragments held in a fixed list: a timeline at index
 * 0 whose view is toggled between day and month, a year timeline at index 1, and a gallery at
 * index 2. Two nav tabs and a drop-down order menu call changFragmentByIndex, which hides the
 * current fragment, shows or adds the chosen one, and records the current and previous index. That
 * method then updates the title bar buttons and the transfer badge. While the activity is resumed,
 * a background thread posts a refresh message every two seconds, and the main-thread handler turns
 * that into a badge count of uploads, downloads and device tasks.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 云端Photos页面 包含时间轴 和相册子导航。
 */
public class PictureActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "PictureActivity";

	private FragmentManager fragmentManager;

	private OneOSFileType mFileType;
	/**
	 * Target directory for uploads and new folders; nothing in this class reassigns it, so it
	 * stays at the root.
	 */
	private String curPath = "/";

	/**
	 * The fragment currently shown, compared by identity in changFragmentByIndex so that
	 * re-selecting the same page does not hide it.
	 */
	private Fragment mCurNavFragment;
	/**
	 * Index order is fixed by initFragment, and the casts to DayFragment at index 0 elsewhere
	 * depend on it.
	 */
	private List<Fragment> mFragmentList = new ArrayList<>();
	private int mCurPageIndex = 0;
	/**
	 * Index shown before the last switch, used by the time tab to return from the gallery to
	 * whichever timeline was open.
	 */
	private int mLastPageIndex = 0;

	public TitleBackLayout mTitleLayout;
	private TextView mTimeTv;
	private TextView mTimeLine;
	private TextView mGalleryTv;
	private TextView mGalleryLine;

	private SelectManageTypeView mSelectMangeTypeView;
	/**
	 * Receives the choice from the upload-type popup, which is created in the upload button
	 * listener before this can fire.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick: position=" + position);
			gotoUploadActivity(position);
			mSelectMangeTypeView.dismiss();
		}

	};

	/**
	 * Every registered listener sees each touch event before normal dispatch, and their return
	 * values are ignored.
	 */
	private ArrayList<FragmentTouchListener> mFragmentTouchListeners = new ArrayList<>();

	private BadgeView mTransferBadgeView;
	private int uploadCount = 0;
	private int downloadCount = 0;
	/**
	 * Device task count, written asynchronously by the task list callback and read on the next
	 * badge refresh.
	 */
	private int otherTransformCount = 0;

	private static final int MSG_REFRESH_UI = 10;

	private UIThread mThread = null;

	/**
	 * Created while the activity is being constructed, so it is bound to the main thread's looper,
	 * and badge updates run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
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

	/**
	 * initTransViews must run before initView, because initView ends in changFragmentByIndex,
	 * which refreshes the badge and would otherwise touch a null badge view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_db);
		initTransViews();

		initView();
	}

	private void initView() {
		// The type extra is optional; without it mFileType stays null and is still passed to the
		// title and the gallery fragment.
		Intent intent = getIntent();
		if (intent != null) {
			OneOSFileType fileType = (OneOSFileType) intent.getSerializableExtra("type");
			if (fileType != null) {
				mFileType = fileType;
			}
		}
		initTitleLayout();

		mTimeTv = (TextView) $(R.id.text_title_time);
		mGalleryTv = (TextView) $(R.id.text_title_gallery);

		RelativeLayout timeNav = (RelativeLayout) $(R.id.nav_time, this);
		RelativeLayout prefreNav = (RelativeLayout) $(R.id.nav_gallery, this);

		mTimeLine = (TextView) $(R.id.line_title_time);
		mGalleryLine = (TextView) $(R.id.line_title_prefre);

		initFragment();
	}

	/**
	 * Back first leaves the title bar's selection mode, and only leaves the activity when no
	 * selection is active.
	 */
	public void onBackPressed() {
		if (mTitleLayout.isSelectView()) {
			mTitleLayout.showSelectedView(false, true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Polling runs only while the activity is in the foreground; onPause stops and drops the
	 * thread, and each resume starts a new one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startRefreshUIThread();
	};

	@Override
	protected void onPause() {
		super.onPause();
		stopRefreshUIThread();
	};

	/**
	 * From the gallery, the time tab returns to the previous timeline (for example year, then
	 * gallery, then time tab gives back year). On a timeline page it opens the order menu instead
	 * of switching.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_time:
			if (!(mCurPageIndex == 0 || mCurPageIndex == 1)) {
				if (mLastPageIndex == 1) {
					changFragmentByIndex(1);
				} else {
					changFragmentByIndex(0);
				}
			} else {
				showOrderPopView(v);
			}

			break;
		case R.id.nav_gallery:
			if (mCurPageIndex != 2) {
				changFragmentByIndex(2);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * The trans button opens the transfer list on timeline pages and gallery settings on other
	 * pages, passing the server name for the file type.
	 */
	private void initTitleLayout() {
		mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
		mRootView = mTitleLayout;
		mTitleLayout.setOnClickBack(this);
		mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));

		mTitleLayout.setLeftTextVisible(false);
		mTitleLayout.setUploadBtnVisible(View.VISIBLE);
		mTitleLayout.setTransBtnVisible(View.VISIBLE);
		mTitleLayout.setShadowRadius(0);
		mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
		mTitleLayout.addTransClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurPageIndex == 0 || mCurPageIndex == 1) {
					Intent transIntent = new Intent(PictureActivity.this, TransActivity.class);
					startActivity(transIntent);
				}else{
					Intent galleryIntent = new Intent(PictureActivity.this, GallerySettingActivity.class);
					galleryIntent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
					startActivity(galleryIntent);
				}
			}

		});
		mTitleLayout.setOnRightTxtClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PictureActivity.this, GallerySettingActivity.class);
				intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
				startActivity(intent);
			}
		});
		mTitleLayout.addUploadClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectMangeTypeView = new SelectManageTypeView(PictureActivity.this, false);
				mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
				mSelectMangeTypeView.showPopupCenter(mTitleLayout);
			}
		});
		// Select-all and dismiss act only on the day timeline at index 0; other pages ignore them.
		mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {

			@Override
			public void onSelect(boolean isAllSelect) {
				if (mCurPageIndex == 0) {
					DayFragment dayFragment = (DayFragment) mFragmentList.get(0);
					dayFragment.doAll(isAllSelect);
				}
			}

			@Override
			public void onDismiss() {
				if (mCurPageIndex == 0) {
					DayFragment dayFragment = (DayFragment) mFragmentList.get(0);
					dayFragment.doAll(false);
					dayFragment.showSelectedView(false);
				}
			}
		});
	}

	/**
	 * The order of the adds sets the page indices that every index check in this class relies on.
	 */
	private void initFragment() {
		fragmentManager = getSupportFragmentManager();
		mCurPageIndex = 0;

		mFragmentList.add(new DayFragment());
		mFragmentList.add(new YearFragment());

		GalleryFragment fragment = new GalleryFragment();
		fragment.setFileType(mFileType);
		mFragmentList.add(fragment);

		changFragmentByIndex(mCurPageIndex);
	}

	/**
	 * Pages 0 and 1 share the time tab's styling. An index outside 0..2 skips the styling, and the
	 * list lookup throws, which is caught and logged. mLastPageIndex is overwritten even when the
	 * index does not change, so calling this with 0 while on page 0 makes the previous index 0.
	 */
	public void changFragmentByIndex(int index) {
		if (index == 0 || index == 1) {
			mTimeTv.setTextColor(getResources().getColor(R.color.orange));
			mGalleryTv.setTextColor(getResources().getColor(R.color.text_black_50));
			mTimeLine.setVisibility(View.VISIBLE);
			mGalleryLine.setVisibility(View.GONE);
		} else if (index == 2) {
			mGalleryTv.setTextColor(getResources().getColor(R.color.orange));
			mTimeTv.setTextColor(getResources().getColor(R.color.text_black_50));
			mGalleryLine.setVisibility(View.VISIBLE);
			mTimeLine.setVisibility(View.GONE);
		}

		try {
			Fragment fragment = mFragmentList.get(index);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (mCurNavFragment != null && fragment != mCurNavFragment) {
				// hide and show do not move fragments through pause and resume, so those callbacks
				// are called directly to let the pages react to becoming hidden or visible.
				mCurNavFragment.onPause();
				fragmentTransaction.hide(mCurNavFragment);
			}
			mCurNavFragment = fragment;
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = index;
			// A fragment that is already added and visible needs no show; one never added is added
			// into the frame, which displays it.
			if (fragment.isAdded()) {
				if (!fragment.isVisible()) {
					fragment.onResume();
					fragmentTransaction.show(fragment);
				}

			} else {
				fragmentTransaction.add(R.id.frame_layout_cloud_db, fragment);
			}
			// Allows the switch even after state has been saved, accepting that it may be lost on
			// restore.
			fragmentTransaction.commitAllowingStateLoss();
			updateTitle(mCurPageIndex);
			// Refreshing here makes the badge hide at once on the gallery page instead of waiting
			// for the next poll.
			refreshTransferList();
		} catch (Exception e) {
			Log.e(TAG, "Switch Fragment Exception", e);
		}
	}

	protected OneOSFileType getFileType() {
		return mFileType;
	}

	/**
	 * 更新title
	 */
	private void updateTitle(int indxe) {
		// Timeline pages show the upload and trans buttons with the switch icon; the gallery hides
		// both and shows a Settings text button instead.
		if (indxe == 0 || indxe == 1) {
			mTitleLayout.setUploadBtnVisible(View.VISIBLE);
			mTitleLayout.setTransBtnVisible(View.VISIBLE);
			mTitleLayout.setRightTxtVisible(View.GONE);
			mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);
		} else {
			mTitleLayout.setUploadBtnVisible(View.GONE);
			mTitleLayout.setTransBtnVisible(View.GONE);
			mTitleLayout.setRightTxtVisible(View.VISIBLE);
			mTitleLayout.setRightTxt(R.string.settings);
		}
	}

	/**
	 * Maps 0, 1 and 2 to day, month and year labels on the time tab; any other value leaves the
	 * text unchanged.
	 */
	public void updateTimeTitle(int indxe) {
		switch (indxe) {
		case 0:
			mTimeTv.setText(R.string.timeline_day);
			break;
		case 1:
			mTimeTv.setText(R.string.timeline_month);
			break;
		case 2:
			mTimeTv.setText(R.string.timeline_year);
			break;

		default:
			break;
		}
	}

	/**
	 * Popup positions 0 to 4 pick picture, video, doc, audio and private files; 5 opens the QR
	 * screen and 6 creates a folder, both returning early. Any other position falls back to
	 * PRIVATE. The chosen type is passed with curPath to the two-argument overload.
	 */
	private void gotoUploadActivity(int position) {
		LocalFileType fileType = LocalFileType.PRIVATE;
		if (position == 0) {

			fileType = LocalFileType.PICTURE;

		} else if (position == 1) {

			fileType = LocalFileType.VIDEO;

		} else if (position == 2) {

			fileType = LocalFileType.DOC;

		} else if (position == 3) {

			fileType = LocalFileType.AUDIO;

		} else if (position == 4) {

			fileType = LocalFileType.PRIVATE;

		} else if (position == 5) {

			gotoQrActivity();
			return;

		} else if (position == 6) {

			showNewFolder();
			return;

		}
		gotoUploadActivity(fileType, curPath);
	}

	private void showNewFolder() {
		// Starts a mkdir in curPath; the completion callback ignores the result.
		LoginSession loginSession = LoginManage.getInstance().getLoginSession();
		OneOSFileManage fileManage = new OneOSFileManage(this, loginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {

			@Override
			public void onComplete(boolean isSuccess, String msg) {

			}
		});
		fileManage.manage(FileManageAction.MKDIR, curPath, true);
	}

	/**
	 * Any choice first leaves selection mode. On page 0, Day and Month toggle the day fragment's
	 * view, and Year switches to page 1 and relabels the tab. On page 1, Day and Month switch back
	 * to page 0 before setting the view; Year does nothing there.
	 */
	private void showOrderPopView(View v) {
		List<MenuItem> items = new ArrayList<>();

		items.add(new MenuItem(0, getString(R.string.day), true));
		items.add(new MenuItem(1, getString(R.string.month), true));
		items.add(new MenuItem(2, getString(R.string.year), false));

		DropPopMenu dropPopMenu = new DropPopMenu(this);
		dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
		dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
		dropPopMenu.setItemTextColor(Color.BLACK);
		dropPopMenu.setIsShowIcon(false);
		dropPopMenu.setIsShowConfirm(false);
		dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem item) {
				mTitleLayout.showSelectedView(false, true);
				if (mCurPageIndex == 0) {
					DayFragment dayFragment = (DayFragment) mFragmentList.get(0);
					if (position == 0) {
						dayFragment.showDayView(true);
					} else if (position == 1) {
						dayFragment.showDayView(false);
					} else if (position == 2) {
						changFragmentByIndex(1);
						updateTimeTitle(2);
					}
				} else if (mCurPageIndex == 1) {
					DayFragment dayFragment = (DayFragment) mFragmentList.get(0);
					if (position == 0) {
						changFragmentByIndex(0);
						dayFragment.showDayView(true);
					} else if (position == 1) {
						changFragmentByIndex(0);
						dayFragment.showDayView(false);
					}
				} else {

				}
			}
		});
		dropPopMenu.setMenuList(items);
		dropPopMenu.show(v);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}

	public void registerFragmentTouchListener(FragmentTouchListener fragmentTouchListener) {
		this.mFragmentTouchListeners.add(fragmentTouchListener);
	}

	public void unRegisterFragmentTouchListener(FragmentTouchListener fragmentTouchListener) {
		this.mFragmentTouchListeners.remove(fragmentTouchListener);
	}

	public interface FragmentTouchListener {
		boolean onTouchEvent(MotionEvent motionEvent);
	}

	/**
	 * Listeners get every event, including multi-touch ones. Events with more than one pointer
	 * then return false without normal dispatch, so child views never receive them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (FragmentTouchListener fragmentTouchListener : mFragmentTouchListeners) {
			fragmentTouchListener.onTouchEvent(ev);
		}

		if (ev.getPointerCount() > 1)
			return false;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The badge is anchored to the top right of the trans button and stays hidden until
	 * refreshTransferList finds a positive count.
	 */
	private void initTransViews() {
		ImageView mTransButton = (ImageView) $(R.id.ibtn_title_trans);

		mTransferBadgeView = new BadgeView(this);
		mTransferBadgeView.setText("0");
		mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
		mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
		mTransferBadgeView.setTargetView(mTransButton);
		mTransferBadgeView.setTypeface(Typeface.DEFAULT);
		mTransferBadgeView.setVisibility(View.GONE);
	}

	private void startRefreshUIThread() {
		// A new thread is started only when there is none or the old one has ended, so repeated
		// resumes never run two pollers.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new PictureActivity.UIThread();
			mThread.start();
		}
	}

	private void pauseRefreshUIThread() {
		if (mThread != null) {
			mThread.pauseThread();
		}
	}

	private void resumeRefreshUIThread() {
		if (mThread != null) {
			mThread.resumeThread();
		}
	}

	/**
	 * Sets the stop flag and interrupts, which breaks a pending sleep or wait so the loop can see
	 * the flag; the reference is cleared so the next start builds a fresh thread.
	 */
	private void stopRefreshUIThread() {
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
	}

	/**
	 * Poll loop: while paused it waits on its own monitor until resumeThread notifies it, then
	 * posts a refresh message and sleeps. Exceptions, including the interrupt from stopThread, are
	 * caught, and the loop rechecks stop.
	 */
	public class UIThread extends Thread {

		private boolean stop = false;
		private boolean pause = false;

		public void run() {
			while (!stop) {
				if (pause) {
					try {
						synchronized (this) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Message message = new Message();
					message.what = MSG_REFRESH_UI;
					PictureActivity.this.handler.sendMessage(message);

					Thread.sleep(2 * 1000);// 2 seconds delay

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void resumeThread() {
			synchronized (this) {
				Log.d(TAG, "Resume refresh UI thread...");
				// The flag is cleared under the same monitor that run waits on, so notify wakes a
				// thread blocked in wait.
				pause = false;
				notify();
			}
		}

		public void pauseThread() {
			this.pause = true;
		}

		public void stopThread() {
			this.stop = true;
			this.interrupt();
		}
	}

	/**
	 * refresh list and ui
	 */
	private synchronized void refreshTransferList() {
		// Synchronized, so refreshes never overlap on this activity. It returns without touching
		// the badge when the service or its upload list is absent. The device task request is
		// asynchronous, so the sum uses otherTransformCount from an earlier reply. Example: 3
		// uploads, 2 downloads and 0 tasks show "5", and a total of 120 shows "99+". The badge is
		// hidden on the gallery page or when the total is 0.
		OneSpaceService service = MyApplication.getService();
		if (service == null || (service.getUploadList() == null)) {
			return;
		}

		if (Configs.TASK_COUNT_ENABLE) {
			getOtherTaskList();// 获取NAS后台任务
		}
		downloadCount = service.getDownloadList().size();
		uploadCount = service.getUploadList().size();

		int count = uploadCount + downloadCount + otherTransformCount;

		if (mCurPageIndex == 2 || count <= 0) {
			mTransferBadgeView.setVisibility(View.GONE);
		} else {
			if (count > 99) {
				mTransferBadgeView.setText("99+");
			} else {
				mTransferBadgeView.setText(String.valueOf(count));
			}
			mTransferBadgeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取后台任务统计
	 */
	private void getOtherTaskList() {
		// Does nothing without a login session, leaving the last task count in place. On success
		// the reported count replaces otherTransformCount, and on failure it resets to 0, so a
		// failed request drops device tasks from the badge.
		List<OtherTransferElement> taskList = new ArrayList<>();
		List<OtherTransferElement> otherTaskList = new ArrayList<>();

		LoginSession loginSession = mLoginSession;
		if (loginSession == null) {
			return;
		}
		OneOSTaskListAPI taskListAPI = new OneOSTaskListAPI(loginSession);
		taskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {

			@Override
			public void onStart(String path) {

			}

			@Override
			public void onSuccess(String path, int count, List<OtherTransferElement> list) {

				otherTransformCount = count;

			}

			@Override
			public void onFailure(String path, int errorNo, String strMsg) {
				otherTransformCount = 0;
			}
		});
		taskListAPI.getCount(2);
	}
}
