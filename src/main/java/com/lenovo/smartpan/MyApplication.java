/*
 * Sets up process-wide services when the app starts and holds shared state in static fields: the
 * application context, a media list and the bound OneSpaceService. onCreate stores INSTANCE and
 * the context first, because initBugly and reStartApp read the static context later. The service
 * is bound without waiting, and getService hands it out only after onServiceConnected has run;
 * otherwise it schedules a relaunch of the launcher activity and returns null. The remaining init
 * methods configure crash reporting, file logging, WeChat, the video player, statistics and
 * payment.
 */
package com.lenovo.smartpan;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.bumptech.glide.request.target.ViewTarget;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.receiver.ForegroundObserver;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;
import com.lenovo.smartpan.utils.Utils;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.smartlenovo.paysdk.LVPaySDK;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.upgrade.UpgradeListener;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

/**
 * Application for APP
 */
public class MyApplication extends Application {
    /**
     * Passed as the last argument to both CMAPI.init calls.
     */
    public static final int DC_LENOVO_ANDROID_DEVICE = 7143681;
    private static final String TAG = "MyApplication";
    private static Context context;
    private static List<BaseActivity> activityList = new LinkedList<BaseActivity>();

    private static OneSpaceService mService;
    private static boolean mIsServiceBound = false;

    private static MyApplication INSTANCE;

    /**
     * getMediaList returns this live list, so a change made by any caller is seen by all of them.
     */
    private static ArrayList<OneOSFile> mMeidaList = new ArrayList<OneOSFile>();

    public static ArrayList<OneOSFile> getMediaList() {
        return mMeidaList;
    }

    public static void clearMediaList() {
        mMeidaList.clear();
        Log.e(TAG, "clearMediaList ==== ");
    }

    public static void setMeida(OneOSFile OneOSFile) {
        mMeidaList.add(OneOSFile);
    }

    /**
     * Passing the list returned by getMediaList empties it first, so it ends up empty.
     */
    public static void setMeidaList(ArrayList<OneOSFile> meidaList) {
        clearMediaList();
        mMeidaList.addAll(meidaList);
    }

    public static MyApplication getInstance() {
        return INSTANCE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Create MyApplication");
        INSTANCE = this;
        // Replaces the VM policy with one that has no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        MyApplication.context = getApplicationContext();
        initMemenet();
        LenovoIDApi.init(this, "com.lenovo.smartpan", null);
        // Glide then stores its request under this id instead of the view's plain tag; this has to
        // be set before any Glide load into a view.
        ViewTarget.setTagId(R.id.glide_tag);
        // Binding completes later, so getService may return null until onServiceConnected runs.
        bindService();
        // 初始化bugly 错误收集日志
        initBugly();
        // 初始化FileLog
        initLog();
        initWechat();
        initPlayer();
        initMta();
        initPaySdk();
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    private void initMemenet() {
        CMAPI.getInstance().getConfig().setAddDNS(false);
        // A nonzero result triggers one more attempt with the same arguments.
        int ret = CMAPI.getInstance().init(MyApplication.this, "YOUR_CMAPI_APP_ID",
                "YOUR_CMAPI_APP_KEY", DC_LENOVO_ANDROID_DEVICE);
        if (ret != 0) {
            CMAPI.getInstance().init(MyApplication.this, "YOUR_CMAPI_APP_ID",
                    "YOUR_CMAPI_APP_KEY", DC_LENOVO_ANDROID_DEVICE);
        }
        ForegroundObserver.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "On Terminate");
        unbindService();
    }

    /**
     * mIsServiceBound and mService are written only here, and getService requires both to be set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service Connected");
            mService = ((OneSpaceService.ServiceBinder) service).getService();
            mIsServiceBound = true;
        }
    };


    private void bindService() {
        Log.i(TAG, "Bind Transfer Service");
        Intent intent = new Intent(this, OneSpaceService.class);
        if (this.bindService(intent, mConnection, BIND_AUTO_CREATE)) {
            Log.d(TAG, "Bind service success");
        } else {
            Log.e(TAG, "Bind service failure");
        }
    }

    public void unbindService() {
        Log.i(TAG, "unBind Transfer Service");
        // Clearing the flag makes a second call do nothing.
        if (mIsServiceBound) {
            this.unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    /**
     * Callers must handle null, which comes back whenever the service is not connected yet.
     */
    public static OneSpaceService getService() {
        if (mIsServiceBound && null != mService) {
            return mService;
        } else {
            reStartApp();
        }
        return null;
    }

    private static boolean isRestarting = false;

    /**
     * The flag lets repeated calls within the 1,500 ms window schedule only one relaunch; it is
     * cleared after the launch so a later failure can restart again. new Handler() needs a Looper
     * on the calling thread.
     */
    public static void reStartApp() {
        if (!isRestarting) {
            isRestarting = true;
            LogUtils.p(LogLevel.ERROR, TAG, "server is null ,restart app again ...");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the launcher activity
                    // forward and finishes the activities above it.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(restartIntent);
                    isRestarting = false;
                }
            }, 1500);
        }
    }


    private void initBugly() {
        // Beta settings are assigned before Bugly.init reads them; initDelay is 3 * 1000 = 3,000
        // ms, and the upgrade listener only logs.
        Beta.initDelay = 3 * 1000;
        Beta.largeIconId = R.mipmap.ic_launcher_lenovo;
        Beta.smallIconId = R.mipmap.ic_launcher_lenovo;
        Beta.autoCheckUpgrade = true;
        Beta.upgradeListener = new UpgradeListener() {
            @Override
            public void onUpgrade(final int i, UpgradeInfo info, boolean isWIfi, boolean b2) {
                if (info != null) {
                    Log.d(TAG, "==========================有新版本可以升级啦===================");
                    Log.d(TAG, "onUpgrade info version = " + info.versionName);
                } else {
                    Log.d(TAG, "initUpgrade: 无升级信息");
                }
            }
        };
        // Crash reporting starts only outside debug builds, although the Beta fields above are set
        // in both cases.
        if (!Utils.isDebug()) {
            Bugly.init(context, "YOUR_BUGLY_APP_ID", false);
        } else {
            Log.d(TAG, "Disable 'bugly crash report' in debug mode");
        }
    }

    private void initLog() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ExampleVendor" + File.separator + "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String fileName = simpleDateFormat.format(date);
        fileName += ".txt";
        // minLevel 0 keeps every level, with at most 20 files and 1024 * 1024 * 32 = 33,554,432
        // bytes in total.
        FL.init(new FLConfig.Builder(this)
                .defaultTag("Default Tag")
                .minLevel(0)
                .logToFile(true)
                .dir(dir)
                .retentionPolicy(1)
                .maxFileCount(20)
                .maxTotalSize(1024 * 1024 * 32)
                .build());
        FL.setEnabled(true);
    }

    private void initPlayer() {
        PlayerFactory.setPlayManager(Exo2PlayerManager.class);
    }

    //初始化微信SDK
    private void initWechat() {
        // The receiver stays registered for the process lifetime and registers the app again each
        // time the refresh broadcast arrives.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void initMta() {
        // Statistics and automatic page events are enabled only outside debug builds.
        if (!Utils.isDebug()) {
            //控制mta调试
            StatConfig.setDebugEnable(false);
            //统计activity生命周期 自动创建页面事件
            StatService.registerActivityLifecycleCallbacks(this);
        }
    }

    private void initPaySdk() {
        LVPaySDK.init(this, "YOUR_PAY_APP_ID", "YOUR_PAY_APP_KEY");
        // Turns off the pay SDK's debug logging right after init.
        LVPaySDK.debugLog(false);
    }
}
