/*
 * Builds and refreshes the ongoing media-player notification through one shared instance. Callers
 * create a silent channel on API 26 and up, then call initForeNotification to build the custom
 * layout and builder. That call must come before updateNotify or getForeNotification, since both
 * use those fields. updateNotify swaps the play/pause icon, the title and the tap target for the
 * current track. Each button fires a broadcast whose extra carries a numeric state code.
 */
package com.lenovo.smartpan.utils.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.MediaPlayerActivity;

public class NotifyHelper {

    private Context mContext;
    private RemoteViews mRemoteViews;
    private static String TAG = NotifyHelper.class.getSimpleName();
    private NotificationCompat.Builder builder;
    private static NotifyHelper instance;

    /**
     * The context from the first call is kept for the life of the instance; contexts passed in
     * later calls are ignored.
     */
    public static NotifyHelper getInstance(Context context){
        if(instance == null){
            instance = new NotifyHelper(context);
        }

        return instance;
    }

    private NotifyHelper(Context context){
        mContext = context;
    }

    /**
     * Sound is cleared and vibration is turned off on the channel, so posting track updates makes
     * no noise.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel(String channelId, String channelName, String description , int importance){

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(false);

        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * An isPlay of 1 shows the pause icon and makes the button send state 2. Any other value shows
     * the play icon and sends state 1, except -1, which keeps the button's earlier click intent.
     * position indexes the shared media list, so it must be in range.
     */
    public void updateNotify(int isPlay, int position){

        mRemoteViews.setImageViewResource(R.id.notify_stat,isPlay==1?R.drawable.icon_notify_pause:R.drawable.icon_notify_play);

        if(isPlay != -1)
            mRemoteViews.setOnClickPendingIntent(R.id.notify_stat,getPendingIntent(isPlay==1?2:1));

        mRemoteViews.setTextViewText(R.id.notify_name, MyApplication.getMediaList().get(position).getName());

        Intent intent=new Intent(mContext,MediaPlayerActivity.class);
        intent.putExtra("isFromNotify",1);
        intent.putExtra("isPlay",isPlay);
        intent.putExtra("position",position);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the activity receives the latest isPlay and position.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
    }

    public Notification getForeNotification(){
        return builder.build();
    }

    public void initForeNotification(String channelName, int priority){
        // Previous, next and exit send states 4, 3 and 0; the play/pause button is wired later by
        // updateNotify.
        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notify_player);
        mRemoteViews.setOnClickPendingIntent(R.id.notify_last,getPendingIntent(4));
        mRemoteViews.setOnClickPendingIntent(R.id.notify_next,getPendingIntent(3));
        mRemoteViews.setOnClickPendingIntent(R.id.notify_exit,getPendingIntent(0));

        builder = new NotificationCompat.Builder(mContext,channelName);
        builder.setSmallIcon(R.mipmap.app_icon)
                .setShowWhen(false)
                .setOngoing(true)
                .setContent(mRemoteViews)
                .setCustomContentView(mRemoteViews)
                .setCustomBigContentView(mRemoteViews)
                .setAutoCancel(false)
                .setPriority(priority);
    }

    /**
     * Each state gets its own request code (state 0 uses 5, 1 uses 1, 2 uses 2, 3 uses 4, 4 uses
     * 3), so the five broadcasts stay distinct PendingIntents. With a shared code,
     * FLAG_UPDATE_CURRENT would overwrite the state extra for every button. Any other state
     * returns null.
     */
    private PendingIntent getPendingIntent(int state){
        Intent nextIntent=new Intent();
        nextIntent.setAction("media_notification_action_service");
        Bundle b=new Bundle();
        b.putInt("media_notification_btn_state", state);
        nextIntent.putExtras(b);

        switch (state){
            case 0:
                return PendingIntent.getBroadcast(mContext, 5, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            case 1:
                return PendingIntent.getBroadcast(mContext, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            case 2:
                return PendingIntent.getBroadcast(mContext, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            case 3:
                return PendingIntent.getBroadcast(mContext, 4, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            case 4:
                return PendingIntent.getBroadcast(mContext, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return null;
    }

}
