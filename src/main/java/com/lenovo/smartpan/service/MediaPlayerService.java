/*
 * Plays the audio items of the app-wide media list in a started foreground service and keeps a
 * notification and the UI in step with it. A start intent, or a button broadcast to
 * ACTION_TO_SERVICE, picks an index and passes it to setCurrentMediaUrl, which hands the item's
 * URL to MediaPlayerHelper. The helper reports back through the PlaybackInfoListener callbacks. A
 * prepared track requests audio focus before it plays, and a finished track advances by the saved
 * "player_mode". Duration and position go out as EventBus MessageEvents, seeks arrive as EventBus
 * Messages, and state flags reach the UI as ACTION_TO_UI broadcasts. The shared field position is
 * the index of the current item.
 */
package com.lenovo.smartpan.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.ui.MediaPlayerActivity;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.mediaplayer.AudioFocusManager;
import com.lenovo.smartpan.utils.mediaplayer.MediaPlayerHelper;
import com.lenovo.smartpan.utils.mediaplayer.MessageEvent;
import com.lenovo.smartpan.utils.mediaplayer.NotificationUtil;
import com.lenovo.smartpan.utils.mediaplayer.NotifyHelper;
import com.lenovo.smartpan.utils.mediaplayer.PlaybackInfoListener;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaPlayerService extends Service implements AudioFocusManager.AudioListener, PlaybackInfoListener {

    private static String TAG = MediaPlayerService.class.getSimpleName();
    private MediaPlayerHelper mMediaPlayerHelper;
    private AudioFocusManager audioFocusManager;
    private LoginSession mLoginSession;

    private NotifyHelper mNotifyHelper;
    /**
     * The channel id, name and description are one string, and the channel is only created on API
     * 26 and up.
     */
    private static final int NOTIFY_ID = 45881;
    private static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_MAX;
    private static final String CHANNEL_ID = "播放控制";
    private static final String CHANNEL_NAME = "播放控制";
    private static final String CHANNEL_DESCRIPTION = "播放控制";
    public static final String ACTION_TO_SERVICE = "media_notification_action_service";
    public static final String ACTION_TO_UI = "media_notification_action_ui";
    public static final String NOTIFICATION_BTN_STATE = "media_notification_btn_state";
    public static final String LIST_POSITION = "media_list_position";

    /**
     * Codes carried in NOTIFICATION_BTN_STATE in both directions; the receiver treats any other
     * value, including 5 or a missing extra, as a jump to LIST_POSITION.
     */
    public static final int AUDIO_NOTIFICATION_EXIT = 0;
    public static final int AUDIO_NOTIFICATION_PLAY = 1;
    public static final int AUDIO_NOTIFICATION_PAUSE = 2;
    public static final int AUDIO_NOTIFICATION_NEXT_MUSIC = 3;
    public static final int AUDIO_NOTIFICATION_PRE_MUSIC = 4;
    public static final int AUDIO_NOTIFICATION_SET_MUSIC = 5;

    private int duration;
    /**
     * Built lazily and reused for every post; what 1 marks position updates and what 2 marks
     * duration updates.
     */
    private MessageEvent positionEvent;
    private MessageEvent durationEvent;
    private int position;
    private NotificationManagerCompat manager;
    /**
     * Set only when a focus-loss pause stopped real playback, so start() resumes after such a
     * pause and not after a user pause.
     */
    private boolean isLossAudioFocus = false;
    /**
     * Counts non-audio items skipped in a row, so an all-non-audio list stops instead of looping
     * forever.
     */
    private int skippedCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only by start intents and broadcasts, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate ===== MediaPlayerService");
        // Registered here so updateDuration can take seek requests, and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        mNotifyHelper = NotifyHelper.getInstance(this);
        mNotifyHelper.initForeNotification(CHANNEL_ID, CHANNEL_IMPORTANCE);
        manager = NotificationManagerCompat.from(this);
        // The channel must exist before startForeground posts a notification on it; below API 26
        // the service does not enter the foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyHelper.createNotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION, CHANNEL_IMPORTANCE);
            startForeground(NOTIFY_ID, mNotifyHelper.getForeNotification());
        }
        mMediaPlayerHelper = new MediaPlayerHelper();
        // The listener is set before onStartCommand can call loadMedia, so the first callbacks are
        // not lost.
        mMediaPlayerHelper.setmPlaybackInfoListener(this);

        IntentFilter filter = new IntentFilter(ACTION_TO_SERVICE);
        // On API 33 and up the receiver is flagged as not exported, so it does not accept
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of the sticky service, when no index is known,
        // so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every start command jumps straight to the given index, which defaults to 0.
        setCurrentMediaUrl(intent.getIntExtra("position", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy ====");
        super.onDestroy();
        if (mMediaPlayerHelper != null) {
            mMediaPlayerHelper.release();
        }
        if (audioFocusManager != null) {
            audioFocusManager.releaseTheAudioFocus();
            audioFocusManager.setmAudioFocusChangeListener(null);
        }
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        stopForeground(true);
    }

    /**
     * Seek requests from the UI arrive as android.os.Message on the main thread; only what 0 is
     * handled, seeking to arg1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateDuration(Message event) {
        if (event.what == 0) {
            mMediaPlayerHelper.seekTo(event.arg1);

        }
    }

    @Override
    public void onDurationChanged(int duration) {
        this.duration = duration;
        if (durationEvent == null) {
            durationEvent = new MessageEvent();
            durationEvent.setWhat(2);
        }
        durationEvent.setDuration(duration);
        EventBus.getDefault().post(durationEvent);
    }

    @Override
    public void onPositionChanged(int position) {
        if (positionEvent == null) {
            positionEvent = new MessageEvent();
            positionEvent.setWhat(1);
        }
        positionEvent.setPosition(position);
        EventBus.getDefault().post(positionEvent);
    }

    @Override
    public void onStateChanged(int state) {
        Log.e(TAG, "onStateChanged === " + state);
        switch (state) {
            case 5:
                mNotifyHelper.updateNotify(-1,position);
                manager.notify(NOTIFY_ID, mNotifyHelper.getForeNotification());
                break;
            case 4:
                preparedCompled();
                break;
            case 3:
                onPlaybackCompleted();
                break;
            case 0:
                notifyUi(1);
                mNotifyHelper.updateNotify(1,position);
                manager.notify(NOTIFY_ID, mNotifyHelper.getForeNotification());
                break;
            case 1:
                notifyUi(2);
                mNotifyHelper.updateNotify(0,position);
                manager.notify(NOTIFY_ID, mNotifyHelper.getForeNotification());
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 steps to the next index and wraps at the end, mode 1 replays the same index, and mode
     * 2 picks a random index from 0 to size-1. Any other mode does nothing.
     */
    private void setUrl() {
        switch (SharedPreferencesHelper.get("player_mode", 0)) {
            case 0:
                setCurrentMediaUrl(position + 1);
                break;
            case 1:
                setCurrentMediaUrl(position);
                break;
            case 2:
                setCurrentMediaUrl(new Random().nextInt(MyApplication.getMediaList().size()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackCompleted() {
        if (!NotificationUtil.isNotifyEnabled(MediaPlayerService.this)) {
            for (int i = 0; i < ActivityCollector.activities.size(); i++) {
                if (ActivityCollector.activities.get(i).getClass().getSimpleName()
                        .equals(MediaPlayerActivity.class.getSimpleName())) {
                    setUrl();
                    return;
                } else if (i == ActivityCollector.activities.size() - 1) {
                    exit();
                }
            }
        } else {
            setUrl();
        }

    }

    @Override
    public void getOnError(int what, int extra) {
        Log.e(TAG, MyApplication.getMediaList().get(position).getName());
        Log.e(TAG, "OnError - Error code: " + what + " Extra code: " + extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
                break;
            case -110:
                Log.e(TAG, "MEDIA_ERROR_TIMED_OUT");
                break;
            case -1004:
                Log.e(TAG, "MEDIA_ERROR_IO");
                break;
            case -1007:
                Log.e(TAG, "MEDIA_ERROR_MALFORMED");
                break;
            case -1010:
                Log.e(TAG, "MEDIA_ERROR_UNSUPPORTED");
                break;
        }

        // extra is matched against the MediaPlayer info constants.
        switch (extra) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.e(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.e(TAG, "MEDIA_INFO_METADATA_UPDATE");
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.e(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.e(TAG, "MEDIA_INFO_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.e(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.e(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.e(TAG, "MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.e(TAG, "MEDIA_INFO_METADATA_UPDATE");
                break;
        }

    }

    @Override
    public void preparedCompled() {
        if (audioFocusManager == null) {
            audioFocusManager = new AudioFocusManager();
            audioFocusManager.setmAudioFocusChangeListener(MediaPlayerService.this);
        }
        int requestCode = audioFocusManager.requestTheAudioFocus();
        Log.e(TAG, "requestCode ==== " + requestCode);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestCode) {
            isLossAudioFocus = false;
            mMediaPlayerHelper.play();
            notifyUi(AUDIO_NOTIFICATION_SET_MUSIC);
        } else {
            Log.e(TAG, "拿不到音频焦点，播放失败！！");
        }
    }

    /**
     * Wraps the index so stepping past either end loops round: with 5 items, 5 becomes 0 and -1
     * becomes 4. It expects a non-empty media list. Items whose type is not "audio" are not loaded
     * and are passed straight to onPlaybackCompleted, which picks the next index by the play mode.
     * Once as many items in a row as the list holds have been skipped, it stops there.
     */
    public void setCurrentMediaUrl(int position) {
        // Out-of-range values are not taken modulo: with 5 items, 9 also becomes 0 and -3 becomes
        // 4.
        if (position < 0) {
            this.position = MyApplication.getMediaList().size() - 1;
        } else if (position >= MyApplication.getMediaList().size()) {
            this.position = 0;
        } else {
            this.position = position;
        }
        if (MyApplication.getMediaList().get(this.position).getType().equalsIgnoreCase("audio")) {
            skippedCount = 0;
            mMediaPlayerHelper.loadMedia(OneOSAPIs.genOpenUrl(mLoginSession, MyApplication.getMediaList().get(this.position)));
        } else if (++skippedCount < MyApplication.getMediaList().size()) {
            onPlaybackCompleted();
        } else {
            skippedCount = 0;
        }
    }

    /**
     * Broadcasts the playback state and the current list position to the UI.
     */
    private void notifyUi(int flag) {
        Intent intent = new Intent(ACTION_TO_UI);
        // Limiting the broadcast to this package keeps the state inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra(NOTIFICATION_BTN_STATE, flag);
        intent.putExtra(LIST_POSITION, position);
        sendBroadcast(intent);
    }


    @Override
    public void start() {
        Log.e(TAG, "onAudioFocusChange ==== play");
        // Resumes only after a pause caused by focus loss, which pause() marks.
        if ((mMediaPlayerHelper != null) && isLossAudioFocus) {
            isLossAudioFocus = false;
            mMediaPlayerHelper.play();
        }

    }

    @Override
    public void pause() {
        Log.e(TAG, "onAudioFocusChange ==== pause");
        // The flag is set only when something was playing, so regaining focus never starts a
        // paused track.
        if ((mMediaPlayerHelper != null) && mMediaPlayerHelper.isPlaying()) {
            isLossAudioFocus = true;
            mMediaPlayerHelper.pause();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is ignored whenever ClickUtils.isFastClick() returns false.
            if (!ClickUtils.isFastClick()) return;
            if (ACTION_TO_SERVICE.equals(intent.getAction())) {
                Log.e(TAG, "receiver ====" + intent.getIntExtra(NOTIFICATION_BTN_STATE, -1));
                if (AUDIO_NOTIFICATION_PLAY == intent.getIntExtra(NOTIFICATION_BTN_STATE, -1)) {
                    if (mMediaPlayerHelper != null && audioFocusManager != null) {
                        // audioFocusManager is only created in preparedCompled, so this path
                        // is skipped until a track has been prepared.
                        int requestCode = audioFocusManager.requestTheAudioFocus();
                        Log.e(TAG, "requestCode ==== " + requestCode);
                        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestCode) {
                            isLossAudioFocus = false;
                            mMediaPlayerHelper.play();
                        } else {
                            Log.e(TAG, "拿不到音频焦点，播放失败！！");
                        }

                    } else {
                        Log.e(TAG, "mMediaPlayerHelper == null");
                    }
                } else if (AUDIO_NOTIFICATION_PAUSE == intent.getIntExtra(NOTIFICATION_BTN_STATE, -1)) {
                    if (mMediaPlayerHelper != null) {
                        // Clearing the flag keeps a later regain of focus from undoing the user's
                        // pause.
                        isLossAudioFocus = false;
                        mMediaPlayerHelper.pause();
                    } else {
                        Log.e(TAG, "mMediaPlayerHelper == null");
                    }
                } else if (AUDIO_NOTIFICATION_PRE_MUSIC == intent.getIntExtra(NOTIFICATION_BTN_STATE, -1)) {
                    // setCurrentMediaUrl wraps -1 to the last index and size to 0.
                    setCurrentMediaUrl(position - 1);
                } else if (AUDIO_NOTIFICATION_NEXT_MUSIC == intent.getIntExtra(NOTIFICATION_BTN_STATE, -1)) {
                    setCurrentMediaUrl(position + 1);
                } else if (intent.getIntExtra(NOTIFICATION_BTN_STATE, -1) == AUDIO_NOTIFICATION_EXIT) {
                    exit();
                } else {
                    // The same index can be sent again to restart the current item.
                    position = intent.getIntExtra(LIST_POSITION, 0);
                    setCurrentMediaUrl(position);
                }
            }

        }
    };

    private void exit() {
        // The UI is told playback paused before the service stops itself.
        notifyUi(AUDIO_NOTIFICATION_PAUSE);
        if (manager != null) {
            manager.cancelAll();
            manager = null;
            mNotifyHelper = null;
        }
        // The media list is cleared only when no MediaPlayerActivity is open; with an empty
        // activity list the loop never runs and the list is kept.
        int i = 0;
        for (i = 0; i < ActivityCollector.activities.size(); i++) {
            if (ActivityCollector.activities.get(i).getClass().getSimpleName().equals(MediaPlayerActivity.class.getSimpleName())) {
                break;
            }
            if (i == ActivityCollector.activities.size() - 1) {
                MyApplication.clearMediaList();
            }
        }
        if (audioFocusManager != null) audioFocusManager.releaseTheAudioFocus();
        // stopSelf leads to onDestroy, which releases the player and unregisters the receiver and
        // EventBus.
        stopSelf();
    }

}
