/*
 * Runs the audio player screen for the media list held by MyApplication and controls a separate
 * MediaPlayerService. Track changes reach the service as start intents carrying a list index. Play
 * and pause go out as "media_notification_action_service" broadcasts, and seek requests are posted
 * on EventBus. Duration and progress arrive as MessageEvent posts, and notification button changes
 * arrive as "media_notification_action_ui" broadcasts. The position field is the shared index that
 * every handler reads to pick the current OneOSFile, and updateUi keeps it in range. The star and
 * download buttons act on that file through OneOSFileManageAPI callbacks, the transfer service and
 * the transfer database.
 */
package com.lenovo.smartpan.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.AudioPlayerListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.service.MediaPlayerService;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.utils.mediaplayer.MessageEvent;
import com.lenovo.smartpan.utils.mediaplayer.NotificationUtil;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaPlayerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OneOSFileManageAPI.OnFileManageListener {

    private static String TAG = "MediaPlayerActivity";
    private TitleBackLayout mTitleBackLayout;

    private TextView leftTime;
    private TextView rightTime;
    private ListView mListView;

    private AudioPlayerListAdapter mAudioPlayerListAdapter;

    private ImageView lastSong;
    private ImageView nextSong;
    private ImageView stat;
    /**
     * Holds the playing state from the launch intent, and afterwards it changes only through the
     * broadcast receiver; onClick reads it to choose whether to send pause (2) or play (1).
     */
    private boolean isPlay;
    private ImageView playMode;
    /**
     * Play mode 0, 1 or 2, persisted under "player_mode"; initView picks the matching icon and
     * onClick cycles it.
     */
    private int mode;
    private ImageView love;
    /**
     * Set to 1 when the current track is starred; it decides whether the star button adds or
     * cancels the star.
     */
    private int isLove;
    private ImageView down;

    /**
     * Created on the first seek and reused afterwards, so every seek post carries the same Message
     * with what 0 and the latest progress in arg1.
     */
    private Message progressMessage;
    private SeekBar mSeekBar;
    /**
     * 从通知拉起播放界面时，播放服务已经存在，不再启动服务
     */
    private boolean isFromNotify;
    /**
     * Index of the current track in MyApplication.getMediaList(); star, download and notify
     * requests read it, and updateUi and the receiver rewrite it.
     */
    private int position;
    private OneOSFileManageAPI fileManageAPI;
    /**
     * One-element list reused for star and download requests; it is cleared and refilled with the
     * current track before each use.
     */
    private ArrayList<OneOSFile> selectedList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // Unregistered in onDestroy, so the @Subscribe methods receive MessageEvent posts only
        // while this activity exists.
        EventBus.getDefault().register(this);

        // Defaults to mode 0 when no mode has been saved yet.
        mode = SharedPreferencesHelper.get("player_mode", 0);

        // 操作音乐文件的接口对象
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Built once from the login session; this activity receives its start, success and failure
        // callbacks.
        fileManageAPI = new OneOSFileManageAPI(mLoginSession.getIp(),
                mLoginSession.getPort(), mLoginSession.getSession());
        fileManageAPI.setOnFileManageListener(this);

        // 注册接收通知栏栏按钮UI更新广播
        IntentFilter intentFilter = new IntentFilter("media_notification_action_ui");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        // Launch extras use 1 for true; any other value, including a missing extra, reads as
        // false.
        isFromNotify = intent.getIntExtra("isFromNotify", 0) == 1 ? true : false;
        isPlay = intent.getIntExtra("isPlay", 0) == 1 ? true : false;

        // A normal launch starts the service at the launch index before the views are built.
        if (!isFromNotify) initService(position);

        initView(position);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
    }

    private void initView(int position) {
        mTitleBackLayout = $(R.id.layout_title_audioPlayer);
        mTitleBackLayout.setBackBtnVisible(true);
        // position must be a valid index into the media list, or this lookup throws.
        mTitleBackLayout.setTitle(MyApplication.getMediaList().get(position).getName());
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When notifications are allowed the service is left running after the screen
                // closes.
                if (!NotificationUtil.isNotifyEnabled(MediaPlayerActivity.this)) {
                    // 无通知权限：退出播放界面时结束音乐播放服务
                    Intent intent = new Intent(MediaPlayerActivity.this, MediaPlayerService.class);
                    stopService(intent);
                }
                finish();
            }
        });

        leftTime = $(R.id.left_time);
        rightTime = $(R.id.right_time);
        mListView = $(R.id.list_view_audioPlayer);
        // The adapter is given the starting index so it can mark the current row; updateUi moves
        // that mark later.
        mAudioPlayerListAdapter = new AudioPlayerListAdapter(this, position);
        mListView.setAdapter(mAudioPlayerListAdapter);
        mListView.setOnItemClickListener(this);

        lastSong = $(R.id.audio_last_img);
        lastSong.setOnClickListener(this);
        nextSong = $(R.id.audio_next_img);
        nextSong.setOnClickListener(this);
        stat = $(R.id.audio_stat_img);
        stat.setOnClickListener(this);
        if (isPlay) stat.setSelected(true);
        else stat.setSelected(false);
        playMode = $(R.id.audio_mode);
        // A saved value outside 0 to 2 leaves the icon from the layout.
        switch (mode) {
            case 0:
                playMode.setImageResource(R.drawable.audio_mode_0);
                break;
            case 1:
                playMode.setImageResource(R.drawable.audio_mode_1);
                break;
            case 2:
                playMode.setImageResource(R.drawable.audio_mode_2);
                break;
            default:
                break;
        }
        playMode.setOnClickListener(this);
        love = $(R.id.audio_love);
        love.setOnClickListener(this);
        isLove = MyApplication.getMediaList().get(position).getStar();
        if (isLove == 1) love.setSelected(true);
        else love.setSelected(false);
        down = $(R.id.audio_down);
        down.setOnClickListener(this);

        mSeekBar = $(R.id.audio_seekbar);
        mSeekBar.setPadding(0, 0, 0, 0);    //使seekBar顶头
        mSeekBar.setThumbOffset(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; the setProgress calls in updateSeekbar and
                // updateUi also fire this listener with fromUser false, and those calls must not
                // trigger a seek.
                if (fromUser) {
                    if (progressMessage == null) {
                        progressMessage = new Message();
                        progressMessage.what = 0;
                    }
                    progressMessage.arg1 = progress;
                    // The progress value uses the scale set by setDuration, so arg1 is on the same
                    // scale as the track duration.
                    EventBus.getDefault().post(progressMessage);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Sends a track index to MediaPlayerService and is called on every track change; on Android O
     * and later it uses a foreground start.
     */
    private void initService(int position) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.putExtra("position", position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent); // 服务中必须创建通知
        } else {
            startService(intent);
        }
    }

    /**
     * Receives every MessageEvent on the main thread but acts only on what 2, the duration in
     * milliseconds, which sets the right label and the seek bar maximum. For example, 215000 gives
     * "03:35".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setDuration(MessageEvent msg) {
        if (msg.getWhat() == 2) {
            rightTime.setText(convert(msg.getDuration()));
            mSeekBar.setMax(msg.getDuration());
        }
    }

    /**
     * Acts only on what 1, the current play position, and moves the left label and the seek bar;
     * it shares the event type with setDuration and tells them apart only by what.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateSeekbar(MessageEvent msg) {
        if (msg.getWhat() == 1) {
            leftTime.setText(convert(msg.getPosition()));
            mSeekBar.setProgress(msg.getPosition());
        }
    }

    /**
     * Switches the screen to another track and wraps indexes that fall out of range: with five
     * tracks, -1 becomes 4 and 5 becomes 0. It also resets the progress display to zero until the
     * next update arrives.
     */
    private void updateUi(int position) {
        if (position < 0) this.position = MyApplication.getMediaList().size() - 1;
        else if (position >= MyApplication.getMediaList().size()) this.position = 0;
        else this.position = position;
        isLove = MyApplication.getMediaList().get(this.position).getStar();
        if (isLove == 1) love.setSelected(true);
        else love.setSelected(false);
        leftTime.setText("00:00");
        mSeekBar.setProgress(0);
        mTitleBackLayout.setTitle(MyApplication.getMediaList().get(this.position).getName());
        mAudioPlayerListAdapter.setPosition(this.position);
        mAudioPlayerListAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the service to change state with a broadcast that carries the button code and the
     * current index; onClick sends 1 for play and 2 for pause.
     */
    private void updateNotify(int notifyBtnState) {
        Intent intent = new Intent("media_notification_action_service");
        intent.putExtra("media_notification_btn_state", notifyBtnState);
        intent.putExtra("media_list_position", position);
        sendBroadcast(intent);
    }

    private boolean isNotificationEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat;
        boolean isOpened = false;
        try {
            notificationManagerCompat = NotificationManagerCompat.from(context);
            isOpened = notificationManagerCompat.areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            isOpened = false;
        }
        return isOpened;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_last_img:
                // 上一首
                if (!ClickUtils.isFastClick()) break;
                // The service receives the unwrapped neighbour index, while updateUi wraps its own
                // copy.
                initService(position - 1);
                updateUi(position - 1);
                break;
            case R.id.audio_next_img:
                // 下一首
                if (!ClickUtils.isFastClick()) break;
                initService(position + 1);
                updateUi(position + 1);
                break;
            case R.id.audio_stat_img:
                // 暂停、播放
                if (!Utils.isServiceRunning(this, "com.lenovo.smartpan.service.MediaPlayerService")) {
                    initService(position);
                    break;
                }
                // The button state is not changed here; it changes only when the receiver gets
                // code 1 or 2.
                if (isPlay) updateNotify(2);
                else updateNotify(1);
                break;
            case R.id.audio_mode:
                // 播放模式
                if (!ClickUtils.isFastClick()) break;
                // Cycles the modes 0, 1, 2 and back to 0, saving each new mode so onCreate
                // restores it next time.
                switch (mode) {
                    case 0:
                        mode = 1;
                        SharedPreferencesHelper.put("player_mode", 1);
                        playMode.setImageResource(R.drawable.audio_mode_1);
                        break;
                    case 1:
                        mode = 2;
                        SharedPreferencesHelper.put("player_mode", 2);
                        playMode.setImageResource(R.drawable.audio_mode_2);
                        break;
                    case 2:
                        mode = 0;
                        SharedPreferencesHelper.put("player_mode", 0);
                        playMode.setImageResource(R.drawable.audio_mode_0);
                        break;
                }
                break;
            case R.id.audio_love:
                // 收藏
                if (!ClickUtils.isFastClick()) break;
                selectedList.clear();
                selectedList.add(MyApplication.getMediaList().get(position));
                // The star icon and isLove change only in onSuccess, so a failed request leaves
                // them as they were.
                if (isLove == 1) {
                    // 取消收藏
                    fileManageAPI.star(FileManageAction.CANCEL_STAR, selectedList, null);
                } else {
                    // 收藏
                    fileManageAPI.star(FileManageAction.STAR, selectedList, null);
                }
                break;
            case R.id.audio_down:
                // 下载
                if (!ClickUtils.isFastClick()) break;
                selectedList.clear();
                selectedList.add(MyApplication.getMediaList().get(position));
                // Downloads right away on Wi-Fi or when the user has turned off the non-Wi-Fi
                // transfer tip; otherwise it asks first, and cancelling queues nothing.
                if (Utils.isWifiAvailable(this) || !(mLoginSession.getUserSettings().getIsTipTransferNotWifi())) {
                    downloadFiles(selectedList);
                } else {
                    new LenovoDialog.Builder(this)
                            .title(R.string.tips)
                            .content(R.string.confirm_download_not_wifi)
                            .positive(R.string.confirm)
                            .onPositive(new LenovoDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    downloadFiles(selectedList);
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
                break;
            default:
                break;
        }
    }

    /**
     * Queues each file with the transfer service and records it in the transfer history. Files
     * under "/.SafeBox/" go to the box task and the SafeBoxTrans table; all other files go to the
     * plain task and the TransferHistory table. If the service is null, queuing is skipped but the
     * history rows are still written.
     */
    private void downloadFiles(final List<OneOSFile> fileList) {
        ToastHelper.showToast(R.string.tip_start_download);
        final String savePath = LoginManage.getInstance().getLoginSession().getDownloadPath();
        OneSpaceService service = MyApplication.getService();
        for (OneOSFile oneOSFile : fileList) {
            if (oneOSFile.getPath().startsWith("/.SafeBox/")) {
                if (service != null) {
                    service.addBoxDownloadTask(oneOSFile, savePath);
                }
            } else {
                if (service != null) {
                    service.addDownloadTask(oneOSFile, savePath);
                }
            }
        }
        // Database inserts run off the main thread. The list is copied on the calling thread, so
        // the loop walks a snapshot. Rows start with both counters at 0 and the current time.
        final List<OneOSFile> snapshot = new ArrayList<>(fileList);
        new Thread() {
            public void run() {
                synchronized (snapshot) {
                    List<OneOSFile> fileList2 = new ArrayList<>(snapshot);
                    for (OneOSFile oneOSFile : fileList2) {
                        DownloadElement element = new DownloadElement(oneOSFile, savePath);
                        // The uid and the device serial are read from the login session again for
                        // each row.
                        int uid = LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue();
                        String deviceId = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
                        if (oneOSFile.getPath().startsWith("/.SafeBox/")) {
                            SafeBoxTrans safeBoxTrans = new SafeBoxTrans(null, (long) uid, deviceId,
                                    SafeBoxTransferDao.getTransferType(true), element.getSrcName(), element.getSrcPath(), element.getToPath(),
                                    element.getSize(), (long) 0, (long) 0, System.currentTimeMillis(), false);
                            SafeBoxTransferDao.insert(safeBoxTrans);
                        } else {
                            TransferHistory transfer = new TransferHistory(null, (long) uid, deviceId,
                                    TransferHistoryDao.getTransferType(true), element.getSrcName(), element.getSrcPath(), element.getToPath(),
                                    element.getSize(), (long) 0, (long) 0, System.currentTimeMillis(), false, false);
                            TransferHistoryDao.insert(transfer);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Shows the loading indicator only for star and cancel-star actions.
     */
    @Override
    public void onStart(String srcPath, FileManageAction action) {
        if (action == FileManageAction.STAR) showLoading(R.string.staring);
        else if (action == FileManageAction.CANCEL_STAR) showLoading(R.string.cancel_staring);
    }

    @Override
    public void onSuccess(String srcPath, FileManageAction action, String ret) {
        // Callbacks can arrive after the screen is destroyed; returning early here keeps them from
        // touching its views.
        if (isDestroyed()) return;
        dismissLoading();
        if (action == FileManageAction.STAR) {
            ToastHelper.showToast(R.string.tip_star_success);
            isLove = 1;
            love.setSelected(true);
            // Writes the new star value into the shared list, so initView and updateUi show it
            // when this track comes up again.
            MyApplication.getMediaList().get(position).setStar(1);
        } else if (action == FileManageAction.CANCEL_STAR) {
            ToastHelper.showToast(R.string.tip_cancel_star_success);
            isLove = 0;
            love.setSelected(false);
            MyApplication.getMediaList().get(position).setStar(0);
        }
    }

    @Override
    public void onFailure(String srcPath, FileManageAction action, int errorNo, String strMsg) {
        // Turns the device error number and message into text for the toast.
        String errMsg = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
        dismissLoading();
        ToastHelper.showToast(errMsg);
    }

    /**
     * The tapped row index is used directly as the track index, for both the service and the
     * screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        initService(position);
        updateUi(position);
    }

    /**
     * Applies notification button codes: 1 (play) and 2 (pause) set the play button; 5 jumps to
     * the index in the broadcast; 4 and 3 step back and forward, wrapping through updateUi; 0
     * marks playback as not playing. Any other code, or a missing extra read as -1, is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("media_notification_action_ui".equals(intent.getAction())) {
                if (1 == intent.getIntExtra("media_notification_btn_state", -1)) {
                    // 播放
                    isPlay = true;
                    stat.setSelected(true);
                } else if (2 == intent.getIntExtra("media_notification_btn_state", -1)) {
                    // 暂停
                    isPlay = false;
                    stat.setSelected(false);
                } else if (5 == intent.getIntExtra("media_notification_btn_state", -1)) {
                    // 更新到广播中的列表位置
                    position = intent.getIntExtra("media_list_position", 0);
                    updateUi(position);
                } else if (4 == intent.getIntExtra("media_notification_btn_state", -1)) {
                    // 上一首
                    updateUi(position - 1);
                } else if (3 == intent.getIntExtra("media_notification_btn_state", -1)) {
                    // 下一首
                    updateUi(position + 1);
                } else if (intent.getIntExtra("media_notification_btn_state", -1) == 0) {
                    isPlay = false;
                    stat.setSelected(false);
                }
            }
        }
    };

    /**
     * Formats milliseconds as mm:ss with two-digit padding and drops any part of a second. For
     * example, 125000 becomes 125 s, so m is 2 and s is 5, giving "02:05"; minutes past 99 simply
     * take more digits.
     */
    private String convert(int time) {
        time = time / 1000;
        int m = time / 60;
        int s = time % 60;
        String min = "";
        String sec = "";
        if (m < 10) {
            min = "0" + m;
        } else {
            min = String.valueOf(m);
        }
        if (s < 10) {
            sec = "0" + s;
        } else {
            sec = String.valueOf(s);
        }
        return min + ":" + sec;
    }
}
