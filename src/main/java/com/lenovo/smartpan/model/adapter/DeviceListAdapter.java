/*
 * Binds each DeviceInfo to a device row in one of two modes chosen by setAddView. The add-device
 * mode shows the alias, the upper-cased MAC and the LAN IP, with a bind button. The default mode
 * shows the name, the online state and a login button. Both modes first pick the icon from the
 * model string. Online state is judged only by whether the LAN IP is empty. Taps on the bind or
 * login button reach the adapter's child-click callback.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {
    private Context mContext;
    /**
     * Read on each bind, so switching it through setAddView only affects rows bound afterward
     * unless the caller refreshes the list.
     */
    private boolean isAddView = false;  // 适配器是否用于添加设备页面

    public DeviceListAdapter(Context context, int layoutResId, @Nullable List<DeviceInfo> data) {
        super(layoutResId, data);
        this.mContext = context;
    }

    public void setAddView(boolean isAdd){
        this.isAddView = isAdd;
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfo item) {
        ImageView deviceIcon = helper.getView(R.id.img_device);

        Boolean isStandHost = true;
        Boolean isA1Nas = false;
        // An empty model leaves isStandHost true, so the row gets icon_nas. Only the exact model
        // L-SSC101 gets the A1 icon, and every other model, listed or not, falls to icon_nas.
        if (!EmptyUtils.isEmpty(item.getModel())) {
            isStandHost = item.getModel().equals("L-SSC201-00/41/42")
                    || item.getModel().equals("L-SSC211-00/41/42")
                    || item.getModel().equals("L-SSC201-41");
            isA1Nas = item.getModel().equals("L-SSC101");
        }
        if(isStandHost){
            deviceIcon.setImageResource(R.drawable.icon_nas);
        } else {
            if(isA1Nas){  // A1
                deviceIcon.setImageResource(R.drawable.icon_nas_a1);
            } else {
                deviceIcon.setImageResource(R.drawable.icon_nas);
            }
        }

        if(isAddView){  // 是添加设备页面
            String aliasName, mac;
            aliasName = item.getName();
            // In this mode the MAC must be non-null, and for the alias fallback below it must be
            // at least six characters long, or substring throws.
            mac = item.getMac().toUpperCase().trim();
            if(EmptyUtils.isEmpty(aliasName)){  // 没有别名 用APP_NAME+mac地址后六位 作为别名
                // The last six characters of a colon-separated MAC span a colon and the final two
                // octets, so a tail of ":3F:A0" becomes the four-character suffix "3FA0".
                String suffix = mac.substring(mac.length() - 6);
                suffix = suffix.replace(":","");
                aliasName = mContext.getString(R.string.app_name) + suffix;
            }
            helper.setText(R.id.tv_device_name, aliasName);
            helper.setText(R.id.tv_device_mac, mac);
            helper.setText(R.id.tv_device_ip, item.getLanIp());  // 如果ip为空 则不显示
            helper.addOnClickListener(R.id.btn_bind_device);
        } else {
            String deviceName = item.getName();
            if (EmptyUtils.isEmpty(deviceName)) {  // 设备名字段为空时，显示 APP_NAME
                deviceName = mContext.getString(R.string.app_name);
            }
            helper.setText(R.id.tv_device_name, deviceName);

            if (EmptyUtils.isEmpty(item.getLanIp())) {
                helper.setAlpha(R.id.img_device, 0.3f);  // 离线时图标透明度设置为 0.3
                helper.setAlpha(R.id.btn_login_device, 0.3f); // 离线时按钮透明度设置为 0.3
                // Rows are recycled, so a view last bound while online may still carry the
                // listener set by addOnClickListener; clearing the background and the listener
                // keeps an offline button inert.
                helper.setBackgroundRes(R.id.btn_login_device, 0);
                helper.getView(R.id.btn_login_device).setOnClickListener(null);
                helper.setText(R.id.tv_device_status, R.string.device_offline);  // 状态显示为离线
                helper.setTextColor(R.id.tv_device_status, mContext.getResources().getColor(R.color.text_main_color_40));
            } else {
                helper.setAlpha(R.id.img_device, 1.0f);
                helper.setAlpha(R.id.btn_login_device, 1.0f);
                helper.setBackgroundRes(R.id.btn_login_device, R.drawable.bg_button_radius);  // 在线时按钮才可以点击
                helper.setText(R.id.tv_device_status, R.string.device_online);
                helper.setTextColor(R.id.tv_device_status, mContext.getResources().getColor(R.color.green));
                helper.addOnClickListener(R.id.btn_login_device);
            }
            // The button text depends only on the selection flag, so an offline current device
            // still reads as the current login.
            if (item.isSelected()) { // 当前登录设备
                helper.setText(R.id.btn_login_device, R.string.device_cur_login);
            } else {
                helper.setText(R.id.btn_login_device, R.string.device_user_login);
            }
        }
    }
}
