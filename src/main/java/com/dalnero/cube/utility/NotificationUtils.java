/*
 * Wraps a Context to post notifications through a notification channel. One of the
 * createNotificationBuilder methods first creates the channel named by the constructor's id and
 * name, then stores a ready Notification.Builder. sendNotification posts that builder under a
 * rotating id, and cancelNotification removes a notification by that id. The builder field is the
 * state passed between these two steps, so the create call must come first.
 */
package com.dalnero.cube.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

public  class NotificationUtils extends ContextWrapper {
    private NotificationManager manager;
    private String id;
    private String name;
    private Context context;
    private Notification.Builder builder;
    /**
     * Static, so every instance shares and advances the same rotating id counter; only
     * sendNotification reads and increments it.
     */
    private static int lastId;
    public NotificationUtils(Context base, String id, String name) {
        super(base);
        context = base;
        this.id = id;
        this.name = name;
    }

    /**
     * Looks up the system NotificationManager on first use and reuses it on later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public Notification.Builder getBuilder() {
        return builder;
    }

    /**
     * strTitle is a string resource id resolved through the constructor's context, and role is
     * passed to the channel as its importance. Only this variant clears the channel sound, so its
     * notifications stay silent.
     */
    public void createNotificationBuilder(int strTitle,String strContent,int role){
        NotificationChannel channel = new NotificationChannel(id, name, role);
        channel.setShowBadge(false);
        channel.setSound(null, null); //取消音频
        getManager().createNotificationChannel(channel);
        // Replaces any earlier builder. The shown time is when the builder is made, not when it is
        // sent, and auto-cancel removes the notification when it is tapped.
        builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(context.getResources().getString(strTitle))
                .setContentText(strContent)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * Same as the first variant, except the content is a resource id and the channel keeps its
     * default sound.
     */
    public void createNotificationBuilder(String strTitle,int strContent,int role){
        NotificationChannel channel = new NotificationChannel(id, name, role);
        channel.setShowBadge(false);
        getManager().createNotificationChannel(channel);
        builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(strTitle)
                .setContentText(context.getResources().getString(strContent))
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
               .setShowWhen(true);
    }

    /**
     * Both texts are resource ids; an unknown id makes getString throw Resources.NotFoundException
     * after the channel already exists.
     */
    public void createNotificationBuilder(int strTitle,int strContent,int role){
        NotificationChannel channel = new NotificationChannel(id, name, role);
        channel.setShowBadge(false);
        getManager().createNotificationChannel(channel);
        builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(context.getResources().getString(strTitle))
                .setContentText(context.getResources().getString(strContent))
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }
    public void createNotificationBuilder(String strTitle,String strContent,int role){
        NotificationChannel channel = new NotificationChannel(id, name, role);
        channel.setShowBadge(false);
        getManager().createNotificationChannel(channel);
        builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(strTitle)
                .setContentText(strContent)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * The channel plays the default notification sound, with notification-usage audio attributes,
     * and it vibrates.
     */
    public void createNotificationBuilderWithSoundAndVibrate(int strTitle,String strContent,int role){
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(id, name, role);
        channel.setShowBadge(false);
        channel.setSound(soundUri, attrs); //设置通道的声音URL
        // Off/on durations in milliseconds: start at once, vibrate 300, pause 500, then vibrate
        // 700.
        long[] pattern = { 0, 300, 500, 700 };
        channel.setVibrationPattern(pattern);
        channel.enableVibration(true); //设置是否应该震动
        // Android fixes a channel's sound and vibration when that id is first created, so a silent
        // variant called earlier with the same id keeps the channel silent.
        getManager().createNotificationChannel(channel);
        builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(context.getResources().getString(strTitle))
                .setContentText(strContent)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * The argument is not used. Ids take turns through 1..99, so a send does not replace one of the
     * 98 before it; the id is returned for cancelNotification.
     */
    public int sendNotification(int value){
        // With lastId at 0 the first send gets 1. At 98 it gets 99, and at 99 it wraps back to 1.
        int result = 1 + lastId++ % 99;
        // With no prior create call nothing is posted, but the id is still used up.
        if(builder!=null){
            getManager().notify(result,
                    builder.build());
        }
        return result;
    }

    /**
     * value is meant to be an id returned by sendNotification.
     */
    public void cancelNotification(int value){
        getManager().cancel(value);
    }
}
