/*
 * Lets the user choose a device folder in a full-screen popup. The list starts with locally built
 * root entries. A row tap asks the device for that folder's subfolders, the back button climbs one
 * level, and confirm reports a path. mCurPath and mFileList are the shared state: showRoot and a
 * successful listDir replace both, and refresh then redraws the title, the new-folder button and
 * the rows from them. Set the listener before the user confirms, because onPaste goes to whichever
 * listener is set at that moment.
 */
package com.lenovo.smartpan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up folder picker of the device (target of cloud-to-device and USB-to-device transfers).
 * It starts at a root list - the private space "/" and, when showPublic is set, the public space
 * "public/" - opens folders with OneOSListDirAPI list("dir"), can make a folder (OneOSFileManageAPI
 * mkdir) and hands the chosen folder (the checked row, else the open folder) to
 * OnPasteFileListener.onPaste(path). It uses the folder picker layout activity_cloud_select_file.
 */
public class ServerFileTreeView {
    private static final String TAG = "ServerFileTreeView";
    private static final String PRIVATE_ROOT = "/";
    private static final String PUBLIC_ROOT = "public/";

    private final Context mContext;
    private final LoginSession mLoginSession;
    private final boolean showPublic;
    private final PopupWindow mPopupWindow;
    /**
     * Backing list handed to mAdapter by reference, so it is always cleared and refilled in place
     * rather than replaced.
     */
    private final ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private final TreeAdapter mAdapter;
    private final TextView mTitleTv;
    private final Button mPasteBtn;
    private final View mNewFolderBtn;
    // null while the root list is shown
    private String mCurPath = null;
    /**
     * May stay null; confirm then only closes the popup.
     */
    private OnPasteFileListener mListener;

    public ServerFileTreeView(Context context, LoginSession loginSession, boolean showPublic) {
        this.mContext = context;
        this.mLoginSession = loginSession;
        this.showPublic = showPublic;

        // Views are wired and the root list is filled at once, but nothing appears until
        // showPopupCenter is called.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_cloud_select_file, null);
        root.setBackgroundColor(Color.WHITE);
        TextView title = root.findViewById(R.id.txt_title);
        title.setText(R.string.title_select_folder);
        mTitleTv = root.findViewById(R.id.txt_dir_name);
        mPasteBtn = root.findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneOSFile selected = mAdapter.getSelectFile();
                // A checked row wins over the open folder. With nothing checked at the root list,
                // mCurPath is null, so the toast asks for a folder and the popup stays open.
                String path = selected != null ? selected.getPath() : mCurPath;
                if (EmptyUtils.isEmpty(path)) {
                    ToastHelper.showToast(R.string.title_select_folder);
                    return;
                }
                dismiss();
                if (mListener != null) {
                    mListener.onPaste(path);
                }
            }
        });
        root.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root list there is no level to go back to, so back closes the picker.
                if (!tryBackToParentDir()) {
                    dismiss();
                }
            }
        });
        mNewFolderBtn = root.findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });

        ListView listView = root.findViewById(R.id.listview);
        listView.setEmptyView(root.findViewById(R.id.txt_empty));
        mAdapter = new TreeAdapter(mFileList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens the folder; the checkbox has its own click listener. Rows and
                // check mark change only when the listing succeeds, so a failed request leaves the
                // current folder on screen.
                OneOSFile file = mFileList.get(position);
                if (file != null) {
                    listDir(file.getPath());
                }
            }
        });

        // The popup is focusable with outside touches enabled, so a tap outside the content closes
        // the picker.
        mPopupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        showRoot();
    }

    public void setOnPasteListener(OnPasteFileListener listener) {
        this.mListener = listener;
    }

    public void showPopupCenter(View parent) {
        // Does nothing when no anchor is given or the picker is already up, so repeated calls
        // don't show it twice.
        if (parent == null || mPopupWindow.isShowing()) {
            return;
        }
        mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void showRoot() {
        mCurPath = null;
        mFileList.clear();
        // Root rows are built locally and never come from the device; tapping one passes "/" or
        // "public/" to listDir.
        mFileList.add(newDir(PRIVATE_ROOT, mContext.getString(R.string.item_type_private)));
        if (showPublic) {
            mFileList.add(newDir(PUBLIC_ROOT, mContext.getString(R.string.file_type_public)));
        }
        refresh();
    }

    private static OneOSFile newDir(String path, String name) {
        OneOSFile file = new OneOSFile();
        file.setPath(path);
        file.setName(name);
        file.setType("dir");
        return file;
    }

    private void listDir(final String path) {
        // Without a session no request is made, and the list stays as it is.
        if (mLoginSession == null) {
            return;
        }
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String curPath, ArrayList<OneOSFile> files) {
                // Prefers the path the device reports and falls back to the requested one when
                // that is empty; the back button and mkdir later use this value.
                mCurPath = EmptyUtils.isEmpty(curPath) ? path : curPath;
                mFileList.clear();
                if (!EmptyUtils.isEmpty(files)) {
                    for (OneOSFile file : files) {
                        // Files are dropped so that only folders can be opened or checked.
                        if (file.isDirectory()) {
                            mFileList.add(file);
                        }
                    }
                }
                refresh();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                // mCurPath and the rows are left untouched, so the user stays in the previous
                // folder.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        api.list("dir");
    }

    private void refresh() {
        // Every change of folder ends here. The check mark is cleared at the end because a checked
        // position would otherwise point at a different row of the new list.
        boolean inDir = mCurPath != null;
        mNewFolderBtn.setEnabled(inDir);
        // New folder is disabled and dimmed at the root list, since there is no open folder to
        // create it in.
        mNewFolderBtn.setAlpha(inDir ? 1.0f : 0.6f);
        if (!inDir) {
            mTitleTv.setText(R.string.app_name);
        } else if (PRIVATE_ROOT.equals(mCurPath)) {
            mTitleTv.setText(R.string.item_type_private);
        } else if (PUBLIC_ROOT.equals(mCurPath)) {
            mTitleTv.setText(R.string.file_type_public);
        } else {
            // For "/photos/trip/", split drops the trailing empty piece and gives ["", "photos",
            // "trip"], so the title is "trip". A path made only of slashes splits to nothing, and
            // the whole path is shown instead.
            String[] parts = mCurPath.split("/");
            mTitleTv.setText(parts.length == 0 ? mCurPath : parts[parts.length - 1]);
        }
        mAdapter.notifyDataSetChanged(true);
    }

    /**
     * Goes one folder up; the private and public roots go back to the root list. Returns false at
     * the root list.
     */
    private boolean tryBackToParentDir() {
        if (mCurPath == null) {
            return false;
        }
        if (PRIVATE_ROOT.equals(mCurPath) || PUBLIC_ROOT.equals(mCurPath)) {
            showRoot();
            return true;
        }
        // For "/photos/trip/", the slash is cut to "/photos/trip" and the parent becomes
        // "/photos/". "/photos/" gives "/", the private root. A path with no slash, such as
        // "docs", gives an empty parent and returns to the root list.
        String path = mCurPath.endsWith("/") ? mCurPath.substring(0, mCurPath.length() - 1) : mCurPath;
        String parent = path.substring(0, path.lastIndexOf('/') + 1);
        if (EmptyUtils.isEmpty(parent)) {
            showRoot();
        } else {
            listDir(parent);
        }
        return true;
    }

    private void showNewFolderDialog() {
        // Works only inside a folder and only when the context is an Activity, which the dialog is
        // built on.
        if (mCurPath == null || !(mContext instanceof Activity)) {
            return;
        }
        new LenovoDialog.Builder(mContext).title(R.string.tip_new_folder)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .input(mContext.getString(R.string.hint_new_folder), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // Surrounding spaces are trimmed, and a blank name closes the dialog
                        // without a request.
                        String name = input.toString().trim();
                        dialog.dismiss();
                        if (!EmptyUtils.isEmpty(name)) {
                            makeDir(name);
                        }
                    }
                })
                .show();
    }

    private void makeDir(String name) {
        // Holds the folder as it was when the request started, so the relisting after success
        // shows the folder that received the new entry.
        final String dir = mCurPath;
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession);
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String url, FileManageAction action) {
            }

            @Override
            public void onFailure(String url, FileManageAction action, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

            @Override
            public void onSuccess(String url, FileManageAction action, String data) {
                ToastHelper.showToast(R.string.new_folder_success);
                // Relisting shows the new folder and also clears any checked row.
                listDir(dir);
            }
        });
        api.mkdir(dir, name);
    }

    public interface OnPasteFileListener {
        void onPaste(String tarPath);
    }

    /**
     * Reads mFileList directly and holds at most one checked position.
     */
    private class TreeAdapter extends BaseAdapter {
        private final List<OneOSFile> mTreeList;
        // -1 means nothing is checked
        private int mSelectPosition = -1;

        TreeAdapter(List<OneOSFile> list) {
            this.mTreeList = list;
        }

        @Override
        public int getCount() {
            return mTreeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTreeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and change whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_tree_view, parent, false);
            }
            TextView name = convertView.findViewById(R.id.file_name);
            CheckBox select = convertView.findViewById(R.id.file_select);
            ImageView icon = convertView.findViewById(R.id.file_icon);
            name.setText(mTreeList.get(position).getName());
            icon.setImageResource(R.drawable.file_icon_folder);
            // A fresh listener on each bind makes a recycled checkbox toggle the position it now
            // shows. A tap on the checked row unchecks it; a tap on another row moves the mark, so
            // at most one row is ever checked.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectPosition = mSelectPosition == position ? -1 : position;
                    // The base notify keeps mSelectPosition, unlike the reset variant below.
                    notifyDataSetChanged();
                }
            });
            // setChecked does not fire the click listener, so syncing the box here leaves
            // mSelectPosition unchanged.
            select.setChecked(mSelectPosition == position);
            return convertView;
        }

        void notifyDataSetChanged(boolean isReset) {
            if (isReset) {
                mSelectPosition = -1;
            }
            notifyDataSetChanged();
        }

        OneOSFile getSelectFile() {
            // The range check returns null instead of throwing if the checked index lies beyond
            // the current list.
            return mSelectPosition < 0 || mSelectPosition >= mTreeList.size() ? null : mTreeList.get(mSelectPosition);
        }
    }
}
