/*
 * Shows the contacts backup records held on the device and lets the user delete one or restore it
 * to the phone. Each onResume registers mListener with the shared BackupInfoManager and calls
 * getBackupRecords. That method fetches one page of records into mRecordList, which the adapter
 * shows, and switches the empty layout on or off. Adapter clicks open a confirm dialog. Delete
 * calls the delete API and then fetches the list again. Any other action asks for WRITE_CONTACTS
 * and then starts a recovery, whose progress and result come back through mListener. A lapsed
 * login is retried through mHandler and mRetryRunnable, which onDestroy cancels.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.ContactRecordsAdapter;
import com.lenovo.smartpan.model.backup.comcontacts.BackupRecordsItem;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoException;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoManager;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoStep;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoType;
import com.lenovo.smartpan.model.backup.contacts.OnBackupInfoListener;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSContactsDeleteAPI;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSContactsRecordsAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

/**
 * Activity for the backup history screen; it relies on BaseActivity helpers ($, showLoading,
 * dismissLoading) and hands itself to the title bar as the back-click handler.
 */
public class ContactsHistoryActivity extends BaseActivity {
    public static final String TAG = "ContactsHistoryActivity";

    /**
     * The action string the adapter sends for delete; any other string is handled as a restore
     * request.
     */
    private static final String ACTION_DELETE = "delete";
    /**
     * The same list instance is given to the adapter, so onSuccess changes it in place with clear
     * and addAll and then calls notifyDataSetChanged, rather than assigning a new list.
     */
    private ArrayList<BackupRecordsItem> mRecordList = new ArrayList<>();
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    /**
     * Null until the first onResume; checkBackupPermissions uses it, which is only reachable from
     * a dialog opened on the resumed screen.
     */
    private BackupInfoManager mBackupInfoManager = null;
    /**
     * Each mListener callback except onStart compares the incoming type with this field and
     * ignores events for other backup jobs.
     */
    private BackupInfoType mRecoveryContactsType = BackupInfoType.RECOVERY_CONTACTS;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contacts_history);
        initViews();
    }

    /**
     * Registering and fetching here, not in onCreate, reloads the list on every return to the
     * screen, for example after leaving app settings from the permission dialog.
     */
    protected void onResume() {
        super.onResume();
        mBackupInfoManager = BackupInfoManager.getInstance();
        mBackupInfoManager.setOnBackupInfoListener(mListener);
        getBackupRecords();
    }

    /**
     * The flag is set before pending callbacks are removed because a request still in flight can
     * post a new retry from onFailure after this point; the flag makes that late retry do nothing.
     */
    protected void onDestroy() {
        mDestroyed = true;
        mHandler.removeCallbacks(mRetryRunnable);
        super.onDestroy();
    }

    private boolean mDestroyed = false;
    private final Handler mHandler = new Handler();
    /**
     * A single shared Runnable lets removeCallbacks cancel the one pending retry before a new one
     * is posted, so no more than one is queued.
     */
    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDestroyed) {
                getBackupRecords();
            }
        }
    };

    /**
     * 初始化布局控件
     */
    private void initViews() {
        // 下拉刷新
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Pull-down waits 300 ms and then fetches again; the header stays in its refreshing state
        // until onSuccess or onFailure calls stopRefresh, so during a token wait it keeps spinning
        // through the retries.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getBackupRecords();
                    }
                }, 300);
            }
        });
        // 上拉加载
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // There is no paging: load-more fetches the same first page again, shows the all-loaded
        // toast and stops the footer at once, without waiting for the request to finish.
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    public void run() {
                        getBackupRecords();
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.txt_backup_contacts_history);
    }

    /**
     * 初始化空数据提示界面
     */
    private void initEmptyLayout() {
        // From here on its visibility is driven only by onSuccess: VISIBLE for an empty result,
        // GONE otherwise.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_backup_contacts);
    }

    private ContactRecordsAdapter mAdapter;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;

    private void initAdapter() {
        // onSelectTimeListener is declared further down but is an instance field initializer, so
        // it is already set when onCreate runs this.
        mAdapter = new ContactRecordsAdapter(this, mRecordList, onSelectTimeListener);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Single entry point for loading the list, used by onResume, pull-down, load-more, the retry
     * runnable and a successful delete. It cancels any queued retry first, so these callers never
     * stack duplicate timers. It then issues a new records request with a freshly read login
     * session.
     */
    private void getBackupRecords() {
        // While the token needs refreshing, the fetch is re-posted every 2000 ms until the check
        // passes. There is no retry limit. The Handler is created with the activity and posts to
        // the main looper; only one retry is pending at a time.
        mHandler.removeCallbacks(mRetryRunnable);
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(mRetryRunnable, 2000);
            return;
        }
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSContactsRecordsAPI mRecordsAPI = new OneOSContactsRecordsAPI(session);
        mRecordsAPI.setOnRequestListener(new OneOSContactsRecordsAPI.OnRequestListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String s, ArrayList<BackupRecordsItem> recordsList) {
                // Both indicators are stopped whichever gesture started the load, because this
                // callback does not know its trigger.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // The old rows are cleared before the result is checked, so an empty response both
                // empties the list and shows the empty layout.
                mRecordList.clear();
                if (!recordsList.isEmpty()) {
                    mRecordList.addAll(recordsList);
                    mEmptyLayout.setVisibility(View.GONE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // Only the not-logged-in error starts a token refresh and a retry after 2000 ms.
                // The retry calls getBackupRecords, which waits again while isNeedRefreshToken
                // stays true. Other errors leave the current list on screen with no message.
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    mHandler.removeCallbacks(mRetryRunnable);
                    mHandler.postDelayed(mRetryRunnable, 2000);
                }
            }
        });
        // One request with arguments 0, 200 and null; onSuccess replaces the whole list with
        // whatever comes back.
        mRecordsAPI.records(0, 200, null);
    }

    /**
     * Deletes one record by its id behind a loading dialog that is dismissed on both outcomes.
     * After success the list is fetched again, so the removed row disappears only when that fetch
     * returns.
     */
    private void deleteBackup(BackupRecordsItem backupRecordsItem) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSContactsDeleteAPI deleteAPI = new OneOSContactsDeleteAPI(session);
        deleteAPI.setOnRequestListener(new OneOSContactsDeleteAPI.OnRequestListener() {
            @Override
            public void onStart(String s) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String s) {
                Log.d(TAG, " delete backup contacts onSuccess ");
                dismissLoading();
                ToastHelper.showToast(R.string.delete_file_success);
                getBackupRecords();
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                dismissLoading();
                // The toast text is built by HttpErrorNo.getDeviceMsg from the error code and the
                // server message.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        deleteAPI.delete(backupRecordsItem.getId());
    }

    /**
     * Adapter click handler. Both branches build the same confirm dialog with different text; only
     * the positive button acts, and the negative button just dismisses it.
     */
    private ContactRecordsAdapter.OnSelectTimeListener onSelectTimeListener = new ContactRecordsAdapter.OnSelectTimeListener() {
        @Override
        public void onClick(String action, final BackupRecordsItem backupRecordsItem) {
            // action must be non-null here, because equals is called on it.
            if (action.equals(ACTION_DELETE)) {
                new LenovoDialog.Builder(ContactsHistoryActivity.this)
                        .title(R.string.tips)
                        .content(R.string.tips_delete_contacts_backup)
                        .positive(R.string.confirm)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // backupRecordsItem is final so this callback, which runs later,
                                // can read it.
                                deleteBackup(backupRecordsItem);
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                new LenovoDialog.Builder(ContactsHistoryActivity.this)
                        .title(R.string.tips)
                        .content(R.string.tips_recover_contacts_backup)
                        .positive(R.string.confirm)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // Only the record id goes on; the permission check comes before
                                // the recovery itself starts.
                                checkBackupPermissions(backupRecordsItem.getId());
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * 备份恢复监听
     */
    private OnBackupInfoListener mListener = new OnBackupInfoListener() {
        // Every callback that touches views wraps the work in runOnUiThread. Here only a contacts
        // recovery shows the recovering loading dialog, which onComplete dismisses.
        @Override
        public void onStart(BackupInfoType type) {
            if (type == BackupInfoType.RECOVERY_CONTACTS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(R.string.recovering, true);
                    }
                });
            }
        }

        @Override
        public void onTransferring(final BackupInfoType type, final BackupInfoStep step,
                                   Long current, Long total) {
            if (type != mRecoveryContactsType) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Progress is not shown in the UI; for the IMPORT step of a contacts recovery it is only
        // written to the log.
        @Override
        public void onBackup(final BackupInfoType type, final BackupInfoStep step, final int progress) {
            if (type != mRecoveryContactsType) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (step == BackupInfoStep.IMPORT) {
                        if (type == BackupInfoType.RECOVERY_CONTACTS) {
                            Log.d(TAG, "run: progress = " + progress);
                        }
                    }
                }
            });
        }

        // A null exception means success. Otherwise the exception is passed to notifyFailedInfo
        // for a matching toast. The loading dialog from onStart is dismissed in both cases.
        @Override
        public void onComplete(final BackupInfoType type, final BackupInfoException e) {
            if (type != mRecoveryContactsType) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess = (e == null);
                    if (type == BackupInfoType.RECOVERY_CONTACTS) {
                        dismissLoading();
                        if (isSuccess) {
                            ToastHelper.showToast(R.string.recover_success);
                        } else {
                            notifyFailedInfo(type, e);
                        }
                    }
                }
            });
        }
    };

    /**
     * 恢复失败提示
     */
    private void notifyFailedInfo(BackupInfoType type, BackupInfoException e) {
        // Nothing is shown when either argument is null, so a successful completion never reaches
        // the toast below.
        if (e == null || type == null) {
            return;
        }
        int resId;
        // Exceptions are compared by reference. NO_RECOVERY and DOWNLOAD_ERROR each get their own
        // message, and every other value falls back to the generic import-error text.
        if (e == BackupInfoException.NO_RECOVERY) {
            resId = R.string.no_contact_to_recover;
        } else if (e == BackupInfoException.DOWNLOAD_ERROR) {
            resId = R.string.recovery_exception_upload;
        } else {
            resId = R.string.error_import_contacts;
        }
        ToastHelper.showToast(resId);
    }

    /**
     * 申请通讯录写权限后恢复联系人
     */
    private void checkBackupPermissions(final int id) {
        // SDK在23以上才需要动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 动态权限申请
            Dexter.withActivity(this)
                    .withPermission(android.Manifest.permission.WRITE_CONTACTS)
                    .withListener(new PermissionListener() {
                        // Recovery runs only once the permission is granted; its start, progress
                        // and result then arrive through mListener.
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // 权限授予后的动作
                            mBackupInfoManager.startRecoverContacts(id);
                        }

                        // On denial no recovery starts. The dialog offers a jump to the app's
                        // system settings page, and the user has to start the restore again after
                        // granting the permission there.
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            new LenovoDialog.Builder(ContactsHistoryActivity.this)
                                    .title(R.string.permission_denied)
                                    .content(R.string.permission_denied_backup_contact)
                                    .positive(R.string.settings)
                                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            Utils.gotoAppDetailsSettings(ContactsHistoryActivity.this);
                                            dialog.dismiss();
                                        }
                                    })
                                    .negative(R.string.cancel)
                                    .onNegative(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                        // No rationale of its own is shown; continuing the token lets the request
                        // go on to the system prompt.
                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // Below API 23 the permission is granted at install time, so recovery starts straight
            // away.
            mBackupInfoManager.startRecoverContacts(id);
        }
    }
}
