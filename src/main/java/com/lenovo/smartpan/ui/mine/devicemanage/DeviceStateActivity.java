/*
 * Shows live status of the logged-in device: uptime, upload and download rates, CPU and RAM
 * gauges, fan state and per-slot disk temperatures. A background UIThread posts MSG_REFRESH_UI to
 * the main-thread handler every three seconds. Each message triggers getDeviceState, and every
 * sixth message also triggers getDiskTemp. Both methods build a fresh API object whose success
 * callback writes straight into the views found in initViews, so initViews must run before any
 * request. The lifecycle drives the thread: onResume starts or resumes it, onPause pauses it, and
 * onStop stops it and halts the fan rotation.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSDeviceStateAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdSmartAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.circle.CircleProgress;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DeviceStateActivity extends BaseActivity {

    private static final String TAG = "DeviceStateActivity";

    /**
     * The only message code the handler reacts to; UIThread sends it on each tick.
     */
    private static final int MSG_REFRESH_UI = 10;

    private TextView mDiskTempTv;
    private TextView mDiskATempTv;
    private TextView mDiskBTempTv;
    private TextView mUploadTv;
    private TextView mDownloadTv;
    private TextView mUploadUnitTv;
    private TextView mDownloadUnitTv;
    private TextView mActiveTimeTv;

    private ImageView mFanStateIv;
    private ImageView mFanStateOneTv;
    private CircleProgress mCpuProgressView;
    private CircleProgress mRamProgressView;
    private RelativeLayout mTempALayout;
    private RelativeLayout mTempBLayout;
    /**
     * Counts refresh ticks since the last disk temperature request; the handler resets it to 0
     * when it reaches 5.
     */
    private int postCount = 0;
    /**
     * Holds the most recent CPU samples, at most five, which updateCpuView averages to smooth the
     * gauge.
     */
    private ArrayList<Float> mCpuDataList = new ArrayList<>();

    /**
     * The polling thread; it is null before the first onResume and after onStop, so a new one is
     * created on the next resume.
     */
    private UIThread mThread = null;

    /**
     * Runs on the main thread, so the API calls and view updates it triggers start there. Ticks
     * that find postCount at 0, 1, 2, 3 or 4 only increment it; the tick that finds 5 fetches
     * temperatures and resets it, so disk temperature is refreshed once every six ticks, roughly
     * every 18 seconds.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getDeviceState();
                    if (postCount >= 5) {
                        getDiskTemp();
                        postCount = 0;
                    } else {
                        postCount++;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set once rotation has been started on mFanStateIv and mFanStateOneTv, so repeated polls do
     * not restart the animation from its beginning; stopAnimator clears both.
     */
    private boolean animatotA = false;
    private boolean animatotB = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is read before initViews, which dereferences its device info to choose the
        // layout.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_setting_device_state);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches both readings at once so the screen fills without waiting for the first
        // three-second tick.
        getDiskTemp();
        getDeviceState();
        // Start only creates a thread when none is alive; resume then clears a pause left by
        // onPause, so returning to the screen continues the existing thread.
        startRefreshUIThread();
        resumeRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseRefreshUIThread();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the polling loop; the next onResume builds a fresh thread because
        // stopRefreshUIThread sets mThread to null.
        stopRefreshUIThread();
        stopAnimator();
    }

    private void initViews() {
        int colorXml = R.color.green;
        // All four gradient stops are the same green.
        int gradientColors[] = {getResources().getColor(colorXml), getResources().getColor(colorXml),
                getResources().getColor(colorXml), getResources().getColor(colorXml)};
        $(R.id.ibtn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUploadTv =  $(R.id.tv_upload_speed);
        mDownloadTv = $(R.id.tv_download_speed);
        mActiveTimeTv =$(R.id.tv_active_time);
        // The combined disk temperature view, the second fan icon and both per-slot temperature
        // layouts start hidden; the model check below reveals the ones that apply.
        mDiskTempTv = $(R.id.tv_disk_temperature, View.GONE);
        mDiskATempTv =$(R.id.tv_disk1_temperature);
        mDiskBTempTv = $(R.id.tv_disk2_temperature);
        mFanStateIv = $(R.id.iv_fan_state);
        mFanStateOneTv = $(R.id.iv_fan_state_one, View.GONE);
        mCpuProgressView =  $(R.id.progress_cpu);
        mCpuProgressView.setGradientColors(gradientColors);
        mRamProgressView =$(R.id.progress_ram);
        mRamProgressView.setGradientColors(gradientColors);

        mTempALayout = $(R.id.layout_temp_a, View.GONE); //A盘温度
        mTempBLayout = $(R.id.layout_temp_b, View.GONE); //B盘温度
        mUploadUnitTv = $(R.id.tv_unit_upload); //上传速度单位
        mDownloadUnitTv = $(R.id.tv_unit_download); //下载速度单位
        /**
         * 根据设备类型，对界面进行相对应设置
         */
        if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
            // For the matched model, the fan section is removed and the single temperature view is
            // used; every other model shows the two slot layouts A and B instead.
            $(R.id.layout_fan, View.GONE);
            mDiskTempTv.setVisibility(View.VISIBLE);
        } else {
            mTempALayout.setVisibility(View.VISIBLE);
            mTempBLayout.setVisibility(View.VISIBLE);
        }
    }

    private void getDiskTemp() {
        OneOSHdSmartAPI api = new OneOSHdSmartAPI(mLoginSession);
        api.setOnListener(new OneOSHdSmartAPI.OnSmartListener() {

            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String path, OneOSHardDisk hardDisk1, OneOSHardDisk hardDisk2) {
                // Skips view updates once the activity is finishing, since the reply can arrive
                // after the user leaves.
                if (isFinishing())
                    return;
                boolean isALoad = false;
                boolean isBLoad = false;
                // A disk counts as present only when its object is non-null and has a non-empty
                // name. Slot 1 fills the A view and slot 0 the B view; on the matched model, a
                // slot-0 first disk goes to the single temperature view and marks A as loaded. Any
                // other slot number is ignored.
                if (hardDisk1 != null && !EmptyUtils.isEmpty(hardDisk1.getName())) {
                    if (hardDisk1.getSlot() == 1) {//A盘
                        isALoad = true;
                        mDiskATempTv.setText(hardDisk1.getTmp() + "℃");
                    } else if (hardDisk1.getSlot() == 0) {//B盘
                        if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
                            isALoad = true;
                            mDiskTempTv.setText(hardDisk1.getTmp() + "℃");
                        } else {
                            isBLoad = true;
                            mDiskBTempTv.setText(hardDisk1.getTmp() + "℃");
                        }
                    }
                }
                // The second disk uses the same slot mapping but without the model special case.
                if (hardDisk2 != null && !EmptyUtils.isEmpty(hardDisk2.getName())) {
                    if (hardDisk2.getSlot() == 1) {//A盘
                        isALoad = true;
                        mDiskATempTv.setText(hardDisk2.getTmp() + "℃");
                    } else if (hardDisk2.getSlot() == 0) {//B盘
                        isBLoad = true;
                        mDiskBTempTv.setText(hardDisk2.getTmp() + "℃");
                    }
                }
                // Any slot that no disk filled shows the no-disk string, so a disk gone since the
                // last poll does not keep its old temperature.
                if(!isALoad){
                    mDiskATempTv.setText(R.string.disk_info_no);
                }
                if(!isBLoad){
                    mDiskBTempTv.setText(R.string.disk_info_no);
                }
                // Any loading dialog is dismissed on both success and failure.
                dismissLoading();
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                dismissLoading();
            }
        });
        api.getInfo();
    }

    /**
     * Synchronized on the activity; each call still issues its own request, and the handler calls
     * it on every tick.
     */
    private synchronized void getDeviceState() {
        OneOSDeviceStateAPI api = new OneOSDeviceStateAPI(mLoginSession);
        api.setOnListener(new OneOSDeviceStateAPI.OnSmartListener() {

            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String path,long stime, float cpu, float memory, long tx, long rx, int fan) {
                mActiveTimeTv.setText(dateDuration(stime)); //设备启动时长
                String uploadStr = getSpeed(tx); //上行速度
                // getSpeed returns the number and the unit separated by one space, so the split
                // yields two parts; for example, "1.5 KB/S" becomes "1.5" and "KB/S".
                String[] uploadArray = uploadStr.split(" ");
                mUploadTv.setText(uploadArray[0]);
                mUploadUnitTv.setText(uploadArray[1]);
                String downloadStr = getSpeed(rx); //下载速度
                String[] downloadArray = downloadStr.split(" ");
                mDownloadTv.setText(downloadArray[0]);
                mDownloadUnitTv.setText(downloadArray[1]);
                // Fan value 0 stops rotation, 1 shows one spinning icon, and 2 shows both icons
                // and spins them; any other value leaves the icons as they were.
                if (fan == 0) {//风扇停转
                    mFanStateIv.setImageResource(R.drawable.icon_state_fan_0);
                    mFanStateOneTv.setVisibility(View.GONE);
                    stopAnimator();
                } else if (fan == 1) {//一个风扇在旋转
                    mFanStateIv.setImageResource(R.drawable.icon_state_fan_1);
                    mFanStateOneTv.setVisibility(View.GONE);
                    startAnimator();
                } else if (fan == 2) {//两个风扇在旋转
                    mFanStateIv.setImageResource(R.drawable.icon_state_fan_1);
                    mFanStateOneTv.setImageResource(R.drawable.icon_state_fan_1);
                    mFanStateOneTv.setVisibility(View.VISIBLE);
                    startAnimator();
                }
                // The RAM gauge shows the floor of the raw value, so 63.8 becomes 63; CPU is
                // smoothed before the same flooring.
                mRamProgressView.setValue((float) (Math.floor(memory)));
                updateCpuView(cpu);
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
            }
        });
        api.getState();
    }

    private void updateCpuView(float cpu) {
        // Keeps a sliding window of five, so the sixth sample evicts the oldest. Example: the
        // window 10, 20, 30, 40, 50 plus 60 drops 10 and averages 20 through 60 to 40, which the
        // gauge shows as 40.
        mCpuDataList.add(cpu);
        if (mCpuDataList.size() > 5) {
            mCpuDataList.remove(0);
        }
        // The size is at least 1 here because a sample was just added, so the division never
        // divides by zero.
        if (mCpuDataList.size() > 0) {
            float sum = 0.0f;
            for (Float data : mCpuDataList) {
                sum += data;
            }
            sum = sum / mCpuDataList.size();
            mCpuProgressView.setValue((float) (Math.floor(sum)));
        }
    }

    /**
     * 时间转换函数
     *
     * @param stime 秒数
     * @return
     */
    private String dateDuration(long stime) {
        // Splits seconds into whole days, hours and minutes and drops the leftover seconds.
        // Example: 90061 gives 1 day (86400), the remainder 3661 gives 1 hour, and the remainder
        // 61 gives 1 minute, so the result is 1天1时1分.
        long day = stime / (60 * 60 * 24);
        stime -= day * (60 * 60 * 24);
        long hour = stime / (60 * 60);
        stime -= hour * (60 * 60);
        long min = stime / (60);
        return day + "天" + hour + "时" + min + "分";
    }

    /**
     * @param speed 速度
     * @return 带单位的速度
     */
    private String getSpeed(long speed) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
        // Thresholds are powers of 1024; the trailing L makes the largest product long, while
        // 1024*1024*1024 still fits in int. MB and above use two decimals, KB one, and bytes stay
        // whole: 1536 gives 1.5 KB/S, 1572864 gives 1.50 MB/S and 500 gives 500 B/S.
        if (speed >= 1024 * 1024 * 1024 * 1024L) {
            return decimalFormat2.format((double) speed / (1024 * 1024 * 1024 * 1024L)) + " TB/S";
        } else if (speed >= 1024 * 1024 * 1024L) {
            return decimalFormat2.format((double) speed / (1024 * 1024 * 1024L)) + " GB/S";
        } else if (speed >= 1024 * 1024L) {
            return decimalFormat2.format((double) speed / (1024 * 1024L)) + " MB/S";
        } else if (speed >= 1024) {
            return decimalFormat.format((double) speed / 1024) + " KB/S";
        } else {
            return speed + " B/S";
        }
    }

    /****************
     * 具备暂停，启动，停止功能的线程
     * 主要作用: 每三秒钟获取一次后台温度、速度等参数
     */
    private void startRefreshUIThread() {
        // A finished thread cannot be started again, so a new UIThread is built whenever the old
        // one is missing or no longer alive.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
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

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Dropping the reference lets startRefreshUIThread create a new thread next time.
            mThread = null;
        }
    }

    /**
     * Polling loop controlled by the stop and pause flags. pauseThread only sets a flag, so the
     * loop notices it on its next pass and may post one more tick first. A paused loop waits on
     * this thread's monitor until resumeThread notifies it.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // The flag is read again under the lock, so a resume that lands
                            // between the outer check and the wait is not missed.
                            if (pause) this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked again after waking, because stopThread interrupts a waiting thread,
                // which lands in the catch above and then falls through to here.
                if (stop) break;
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;

                    handler.sendMessage(msg);
                    // An interrupt from stopThread cuts this sleep short; the exception is caught
                    // and the while condition then ends the loop.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }

        public synchronized void resumeThread() {
            this.pause = false;
            // notify wakes the loop if it is blocked in wait; the caller must hold the monitor,
            // which is why the method is synchronized.
            notify();
        }

        public void pauseThread() {
            this.pause = true;
        }

        public void stopThread() {
            this.stop = true;
            this.interrupt();
        }
    }

    private void startAnimator() {
        // Both fan icons share one loaded rotation.
        Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim_fast);
        localAnimation.setInterpolator(new LinearInterpolator());
        if (localAnimation != null) {
            if (!animatotA) {
                animatotA = true;
                mFanStateIv.startAnimation(localAnimation);
            }
            if (!animatotB){
                animatotB = true;
                mFanStateOneTv.startAnimation(localAnimation);
            }

        } else {
            if (!animatotA) {
                animatotA = true;
                mFanStateIv.setAnimation(localAnimation);
                mFanStateIv.startAnimation(localAnimation);
            }

            if (!animatotB) {
                animatotB = true;
                mFanStateOneTv.setAnimation(localAnimation);
                mFanStateOneTv.startAnimation(localAnimation);
            }
        }
    }

    /**
     * Clearing the flags lets the next startAnimator restart rotation after a fan-0 poll or
     * onStop.
     */
    private void stopAnimator() {
        animatotA = false;
        animatotB = false;
        mFanStateIv.clearAnimation();
        mFanStateOneTv.clearAnimation();
    }
}
