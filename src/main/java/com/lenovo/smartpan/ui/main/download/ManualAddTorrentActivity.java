/*
 * Offers four places to look for a torrent file. The phone's own storage opens
 * AutoSearchTorrentActivity in local-only mode. The user's private space, the public space and USB
 * storage each open OneOSFileNormalListActivity at a fixed start path with the matching
 * OneOSFileType.
 */
package com.lenovo.smartpan.ui.main.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.OneOSFileNormalListActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

/**
 * 手动添加种子文件分类选择界面
 */
public class ManualAddTorrentActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = ManualAddTorrentActivity.class.getSimpleName();
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_add_torrent);
        initViews();
    }

    private void initViews() {

        initTitle();
        // Each option layout is looked up with this activity passed alongside, and onClick
        // dispatches on these same four ids.
        RelativeLayout layout0 = $(R.id.layout_local_device, this);//本地文件
        RelativeLayout layout1 = $(R.id.layout_my_space, this);//我的空间
        RelativeLayout layout2 = $(R.id.layout_public_space, this);//公共空间
        RelativeLayout layout3 = $(R.id.layout_usb, this);//外部存储

        TextView tv03 = $(R.id.tv_local_devcice_time);
        TextView tv13 = $(R.id.tv_my_space_time);
        TextView tv23 = $(R.id.tv_public_space_time);
        TextView tv33 = $(R.id.tv_usb_time);

    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setTitle(R.string.tv_manual_add_task);
        layout.setOnClickBack(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_local_device: {
                Intent intent = new Intent(this, AutoSearchTorrentActivity.class);
                // Passing false makes AutoSearchTorrentActivity skip the server fetch, use the
                // local-device title and drop section headers.
                intent.putExtra("isSearchServer", false);//搜寻本地手机种子
                startActivity(intent);
            }
            break;
            case R.id.layout_my_space://我的空间
                go("/", OneOSFileType.PRIVATE);
                break;
            case R.id.layout_public_space://公共空间
                go("public/", OneOSFileType.PUBLIC);
                break;
            case R.id.layout_usb://外部存储
                go("/sata/usbdisk/", OneOSFileType.USB);
                break;
        }
    }

    /**
     * The start path and file type both travel as intent extras named path and type; clicks on ids
     * other than the three space options never reach here.
     */
    private void go(String path, OneOSFileType type) {
        Intent intent = new Intent(this, OneOSFileNormalListActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        startActivity(intent);
    }

}
