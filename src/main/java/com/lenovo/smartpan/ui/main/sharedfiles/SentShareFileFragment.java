/*
 * Shows the signed-in user's own outgoing share records in a paged, pull-to-refresh list, and lets
 * the user select records and cancel their sharing. onCreateView builds the views and loads page
 * 0. The header reloads page 0, and the footer asks for the next page until the server's page
 * count is reached. Depending on the select-mode flag, a tap either toggles a record in the shared
 * selection list or opens the detail screen. The bottom panel's cancel action asks for
 * confirmation, then sends the selected ids to the delete API.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.LocalShareListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDeleteShareAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListShareAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.ShareRecord;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class SentShareFileFragment extends Fragment {
	private static final String TAG = "MySharedFragment";

	private LoginSession mLoginSession;
	private FileManagePanel mManagePanel;
	private EmptyLayout mEmptyLayout;
	private RecyclerView mRecyclerView;
	private LocalShareListAdapter mAdapter;
	private NormalHeaderView mRefreshHeaderView;
	private NormalFooterView mRefreshFooterView;
	
	/**
	 * Both values come from the last successful list response: the 0-based index of the newest
	 * loaded page and the server's total page count.
	 */
	private int mCurPage = 0;
	private int mTotalPages = 0;
	private SharedFilesActivity mCurActivity;
	/**
	 * The same two list objects are handed to the adapter constructor, and this class only clears
	 * them or adds to them, never reassigns them.
	 */
	private ArrayList<ShareRecord> mShareList = new ArrayList<>();
	private ArrayList<ShareRecord> mSelectedList = new ArrayList<>();
	/**
	 * When true, item taps toggle selection; when false, they open the detail screen.
	 */
	private boolean isSelectView = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
		View view = inflater.inflate(R.layout.fragment_share_link, container, false);
		initViews(view);
		// This is assigned after initViews, so the adapter receives the session through
		// setLoginSession in onResume.
		mLoginSession = LoginManage.getInstance().getLoginSession();
		// Page 0 is the case the success handler treats as a reset of the list.
		getShareList(0);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is null only if onResume runs before onCreateView has built the views.
		if (mAdapter != null) {
			mLoginSession = LoginManage.getInstance().getLoginSession();
			mAdapter.setLoginSession(mLoginSession);
		}
	}
	
	private void initViews(View parentView) {
		// This cast requires the host to be SharedFilesActivity, whose $ helper, updateTab and
		// mTitleBackLayout are used throughout this class.
		mCurActivity = (SharedFilesActivity) getActivity();
		initEmptyLayout(parentView);
		initAdapter(parentView);
		mRefreshHeaderView = (NormalHeaderView) parentView.findViewById(R.id.pull_refresh_header);
		mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
			@Override
			public void onRefresh(BaseHeaderView headerView) {
				headerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						getShareList(0);
					}
				}, 300);
			}
		});
		
		mRefreshFooterView = (NormalFooterView) parentView.findViewById(R.id.pull_load_more_footer);
		mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
			@Override
			public void onLoad(BaseFooterView footerView) {
				footerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// With mCurPage 2 and mTotalPages 3, 3 >= 3, so nothing is requested; with
						// mCurPage 1, page 2 is loaded. When no request is sent, stopLoad must be
						// called here, because only the list callbacks otherwise end the footer
						// animation.
						if ((mCurPage + 1) >= mTotalPages) {
							ToastHelper.showToast(R.string.all_loaded);
							mRefreshFooterView.stopLoad();
						} else {
							getShareList(mCurPage + 1);
						}
					}
				}, 300);
			}
		});

		mManagePanel = (FileManagePanel) mCurActivity.$(parentView, R.id.layout_operate_bottom_panel);
		mManagePanel.setOnOperateListener(new FileManagePanel.OnFileManageListener() {
			@Override
			public void onClick(View view, ArrayList<?> items, FileManageAction action) {
				// An empty selection is ignored, and cancelling the share is the only action
				// handled.
				if (EmptyUtils.isEmpty(items)) return;
				if (action == FileManageAction.CANCEL_SHARE) {
					showDeleteView();
				}
			}

			@Override
			public void onDismiss() {
				// Dismissing the panel clears the selection and leaves select mode.
				doAll(false);
				showSelectedView(false);
			}
		});
	}
	
	private void initEmptyLayout(View parentView) {
		// The empty view starts hidden; the success handler shows it only when no records are
		// loaded at all.
		mEmptyLayout = (EmptyLayout) mCurActivity.$(parentView, R.id.layout_empty, View.GONE);
		mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);
		mEmptyLayout.setEmptyContent(R.string.tip_no_to_me_shared_files);
	}
	
	private void initAdapter(View parentView) {
		mRecyclerView = (RecyclerView) parentView.findViewById(R.id.recycler_view);
		RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mAdapter = new LocalShareListAdapter(getContext(), mLoginSession, mShareList, mSelectedList);
		mAdapter.setMyShare(true);
		mAdapter.setCheckAble(true);
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// The checkbox's current state decides whether the record is added or removed
				// before the box is toggled, which keeps mSelectedList and the boxes in step.
				if (isSelectView) {
					CheckBox cb = (CheckBox) mCurActivity.$(view, R.id.cb_select);
					ShareRecord ShareRecord = mShareList.get(position);
					if (cb.isChecked()) {
						mSelectedList.remove(ShareRecord);
					} else {
						mSelectedList.add(ShareRecord);
					}
					cb.toggle();
					updateSelectPosition();
				} else {
					ShareRecord record = mShareList.get(position);
					Intent intent = new Intent(mCurActivity, ShareFileDetailActivity.class);
					intent.putExtra("sid", record.getId());
					intent.putExtra("isLocal", true);
					intent.putExtra("isMyShare", true);
					startActivity(intent);
				}
			}
		});
		mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
				// showSelectedView clears the selection, so the pressed record has to be added
				// after the mode switch, not before it.
				if (!isSelectView) {
					showSelectedView(true);
					ShareRecord record = mShareList.get(position);
					mSelectedList.add(record);
				} else {
					CheckBox cb = (CheckBox) mCurActivity.$(view, R.id.cb_select);
					ShareRecord ShareRecord = mShareList.get(position);
					if (cb.isChecked()) {
						mSelectedList.remove(ShareRecord);
					} else {
						mSelectedList.add(ShareRecord);
					}
					cb.toggle();
				}
				updateSelectPosition();
				return true;
			}
		});
		mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
				// The select button only enters select mode; when select mode is already on, this
				// handler does nothing.
				if (view.getId() == R.id.ibtn_select && !isSelectView) {
					showSelectedView(true);
					ShareRecord record = mShareList.get(position);
					mSelectedList.add(record);
					updateSelectPosition();
				}
			}
		});
	}

	/**
	 * The selection is cleared in both directions. This method only turns the title bar's selected
	 * view on; callers hide it through the two-argument overload.
	 */
	public void showSelectedView(boolean show) {
		mCurActivity.updateTab(show);
		mSelectedList.clear();
		if (show) {
			isSelectView = true;
			mCurActivity.mTitleBackLayout.showSelectedView(true);
			mManagePanel.setVisibility(View.VISIBLE);
		} else {
			isSelectView = false;
			mManagePanel.setVisibility(View.GONE);
		}
		mAdapter.setSelectMode(show);
	}

	public void doAll(boolean isAllSelect) {
		mSelectedList.clear();
		if (isAllSelect) {
			// Select-all covers only the records loaded so far, not the pages that have not been
			// fetched.
			mSelectedList.addAll(mShareList);
		}
		mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
		mAdapter.notifyDataSetChanged();
		mManagePanel.updateSharePanelItems(true, mSelectedList);
	}

	private void updateSelectPosition() {
		updateManageView();
		mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
	}
	
	private void updateManageView() {
		mManagePanel.updateSharePanelItems(true, mSelectedList);
	}
	
	private void getShareList(int page) {
		String name = mLoginSession.getUserInfo().getName();
		ArrayList<String> names = new ArrayList<>();
		names.add(name);
		// The query asks for "from_me" records, with the current user's name as the only name
		// filter.
		OneOSListShareAPI listShareAPI = new OneOSListShareAPI(mLoginSession, page, "from_me", names);
		listShareAPI.setOnListShareListener(new OneOSListShareAPI.OnListShareListener() {
			@Override
			public void onStart(String tag) {
			}
			
			@Override
			public void onSuccess(String tag, int pageNumber, int pageCount, ArrayList<ShareRecord> records) {
				mRefreshFooterView.stopLoad();
				mRefreshHeaderView.stopRefresh();
				mTotalPages = pageCount;
				mCurPage = pageNumber;
				// Page 0 replaces the rows and later pages append to them. An empty later page
				// leaves the existing rows and the empty view as they are.
				if (pageNumber == 0) mShareList.clear();
				if (!EmptyUtils.isEmpty(records)) {
					mShareList.addAll(records);
					mEmptyLayout.setVisibility(View.GONE);
				} else if (mShareList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
				mAdapter.notifyDataSetChanged();
				// Every load, whether it succeeds or fails, ends select mode and clears the
				// selection.
				showSelectedView(false);
				mCurActivity.mTitleBackLayout.showSelectedView(false, false);
			}
			
			@Override
			public void onFailure(String tag, int errorNo, String strMsg) {
				mRefreshFooterView.stopLoad();
				mRefreshHeaderView.stopRefresh();
				ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
				showSelectedView(false);
				mCurActivity.mTitleBackLayout.showSelectedView(false, false);
			}
		});
		listShareAPI.list();
	}

	private void showDeleteView() {
		new LenovoDialog.Builder(mCurActivity).title(R.string.sure_cancel_share).
				positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						deleteShare();
					}
				}).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void deleteShare() {
		// The ids are taken from the selection as it stands when the user confirms.
		ArrayList<Integer> ids = new ArrayList<>();
		for (ShareRecord record : mSelectedList) {
			ids.add(record.getId());
		}
		OneOSDeleteShareAPI deleteAPI = new OneOSDeleteShareAPI(mLoginSession);
		deleteAPI.setOnRequestListener(new OneOSDeleteShareAPI.OnRequestListener() {
			@Override
			public void onStart(String tag) {

			}

			@Override
			public void onSuccess(String tag) {
				ToastHelper.showToast(R.string.tip_share_success);
				doAll(false);
				showSelectedView(false);
				// Only on success is the header refresh started; the failure path leaves the list
				// as it was loaded.
				mRefreshHeaderView.startRefresh();
				mCurActivity.mTitleBackLayout.showSelectedView(false, false);
			}

			@Override
			public void onFailure(String tag, int errorNo, String strMsg) {
				ToastHelper.showToast(R.string.tip_share_failed);
				doAll(false);
				showSelectedView(false);
				mCurActivity.mTitleBackLayout.showSelectedView(false, false);
			}
		});
		// All selected ids are sent in a single request.
		deleteAPI.remove(ids);
	}

}
