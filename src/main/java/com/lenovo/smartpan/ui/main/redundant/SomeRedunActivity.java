/*
 * Keeps the list of folders chosen for a redundancy scan and starts the scan on them. Adding
 * folders opens SelectDirActivity with the current list and, on RESULT_OK, replaces the list with
 * the one returned. A long press asks for confirmation and removes one folder. notifyData keeps
 * the list view, the empty layout and the scan button in step with whether the list is empty, and
 * the scan button passes the list to RedundantActivity as "files".
 */
package com.lenovo.smartpan.ui.main.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.DirListAdapter;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;

public class SomeRedunActivity extends BaseActivity {

    private static final String TAG = SomeRedunActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayout mEmptyLayout;
    private Button scanBtn;
    private DirListAdapter mAdapter;
    /**
     * The same list object is given to DirListAdapter and sent to both child screens; it is only
     * cleared, refilled or trimmed, never reassigned.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * Identifies the folder-picker result in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_DIR = 520;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_some);
        initViews();
    }

    private void initViews() {
        TitleBackLayout layout = (TitleBackLayout) $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setTitle(R.string.redundant_select_dir);
        layout.setRightTxt(R.string.redundant_add_dir);
        layout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSelectActivity();
            }
        });

        Button add = (Button) $(R.id.select_file_redundant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSelectActivity();
            }
        });

        scanBtn = (Button) $(R.id.start_scan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyData makes the button unclickable when the list is empty, and this check
                // guards the same case.
                if(!EmptyUtils.isEmpty(mSelectedList)){
                    Intent intent = new Intent(SomeRedunActivity.this,RedundantActivity.class);
                    intent.putExtra("files",mSelectedList);
                    startActivity(intent);
                }
            }
        });
        // Starts inactive because the list stays empty until folders come back from the picker.
        scanBtn.setClickable(false);
        scanBtn.setBackgroundResource(R.drawable.bg_clickable_false_button_radius);

        mEmptyLayout = (LinearLayout) $(R.id.layout_empty);

        mAdapter = new DirListAdapter(this, mSelectedList);
        recyclerView =(RecyclerView) $(R.id.recycler_view,8);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // The index is passed on and only used if the user confirms.
                showDeleteView(position);
                return false;
            }
        });
    }

    private void gotoSelectActivity(){
        Intent intent = new Intent(SomeRedunActivity.this, SelectDirActivity.class);
        intent.putExtra("files",mSelectedList);
        startActivityForResult(intent,REQUEST_CODE_SELECT_DIR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick changes the list; cancelling the picker leaves it as it was.
        if(requestCode == REQUEST_CODE_SELECT_DIR && resultCode == RESULT_OK){
            ArrayList<OneOSFile> selectFiles = (ArrayList<OneOSFile>) data.getSerializableExtra("files");
            // The returned list is the full new selection, so it replaces the old contents rather
            // than being added to them.
            mSelectedList.clear();
            mSelectedList.addAll(selectFiles);
            notifyData();
        }
    }

    /**
     * A non-empty list shows the rows and an active scan button; an empty list shows the empty
     * layout and the inactive button style.
     */
    private void notifyData(){
        if(!EmptyUtils.isEmpty(mSelectedList)){
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            scanBtn.setClickable(true);
            scanBtn.setBackgroundResource(R.drawable.bg_button_radius);
        }else {
            recyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            scanBtn.setClickable(false);
            scanBtn.setBackgroundResource(R.drawable.bg_clickable_false_button_radius);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes by the index captured at long-press time, and only after the user confirms; the
     * negative button just closes the dialog.
     */
    private void showDeleteView(final int position) {
        new LenovoDialog.Builder(SomeRedunActivity.this)
                .title("确定取消该文件夹去重")
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        mSelectedList.remove(position);
                        notifyData();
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
