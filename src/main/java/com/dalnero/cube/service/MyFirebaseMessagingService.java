/*
 * Handles Firebase Cloud Messaging data messages, but only after a user email has been saved on
 * the device, and routes each payload by which keys it carries. Zendesk pushes are passed to the
 * Support SDK. Payloads with image or isRead are treated as device pushes: the alert is shown as a
 * notification, stored in shared preferences and posted on EventBus. Payloads with aps post an
 * event without a notification, and payloads with default are sent as a local broadcast. The
 * notification helpers share one instance counter so that each notification gets a distinct id; a
 * separate path downloads an image and shows it in a custom layout.
 */
package com.dalnero.cube.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.GCMAps;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NotificationUtils;
import com.dalnero.nbiot.utils.NotificationsUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * Receives FCM messages and turns them into EventBus events, local broadcasts and system
 * notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.d(TAG,  "MyFirebaseMsgService From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        String userEmail = DateUtil.readEmailID(getApplicationContext());
        // TextUtils.isEmpty is true for both null and "", so with no saved email every message, of
        // any kind, is dropped without logging.
        if (!TextUtils.isEmpty(userEmail)) {       //Only receives messages when email is saved in local memory
            // A message with an empty data map, such as a notification-only message, does nothing
            // further here.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> map = remoteMessage.getData();
                for (String key : map.keySet()) {
                    LogUtils.d(TAG,  "MyFirebaseMsgService key: " + key + " value: " + map.get(key));
                }

                //Android Notifications Received Zendesk
                if(map.containsKey("zendesk_sdk_request_id")) {
                    String requestId= map.get("zendesk_sdk_request_id");
                    GCMAps aps = new GCMAps();
                    if (map.get("aps") != null) {
                        Gson gson = new Gson();
                        // Gson returns null for empty JSON input, so aps can become null here;
                        // that is why aps is checked again before its alert is read.
                        aps = gson.fromJson(map.get("aps"), GCMAps.class);
                    }
                    Intent intent = new Intent(this.getApplicationContext(), BleProfileService.class);
                    intent.putExtra("buttonType", -1);
                    MessageEvent msgevent = new MessageEvent();
                    // If ticket_id is absent, the event message is null.
                    msgevent.setMessage(map.get("ticket_id"));
                    msgevent.setRequest("request FCM push zendesk ticket");
                    EventBus.getDefault().post(msgevent);
                    // The message passed on may be null when aps is missing, fails to parse or has
                    // no alert.
                    handleZendeskSdkPush(requestId, aps != null ? aps.alert : null);
                }

                /**
                 * 有图片或isRead字段时，按NB设备推送处理并显示通知
                 */
                if (map.containsKey("image")||map.containsKey("isRead")){
                    MessageEvent msgevent = new MessageEvent();
                    // Each missing field defaults to "", so subscribers get empty strings rather
                    // than null.
                    msgevent.accuracy = map.get("accuracy") != null ? map.get("accuracy") : "";
                    msgevent.address = map.get("address") != null ? map.get("address") : "";
                    msgevent.image = map.get("image") != null ? map.get("image") : "";
                    msgevent.mac = map.get("mac") != null ? map.get("mac") : "";
                    GCMAps aps = new GCMAps();
                    if (map.get("aps") != null) {
                        Gson gson = new Gson();
                        aps = gson.fromJson(map.get("aps"), GCMAps.class);
                        msgevent.setAps(aps);
                    }
                    // With no parsed alert, nothing is shown, stored or posted, but the return
                    // below still stops the aps and default branches from running.
                    if (aps != null && aps.alert != null) {
                        LogUtils.i("mapimage===,",map.get("image"));
                        if (map.get("image") != null){
                            sendNotification(aps.alert);
                        }else {
                            sendNotification(aps.alert);
                        }
                        // The two fixed texts are checked before the general save, and each
                        // returns early, so KEY_NB_PUSH_MSG is not overwritten by them; the
                        // notification has already been shown in all three cases.
                        if ((aps.alert).contains("The wait is over!")) {
                            SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", aps.alert);
                            LogUtils.d(TAG,  "MyFirebaseMsgService save alert: " + aps.alert);
                            msgevent.setRequest("request NB FCM push phone");
                            msgevent.setType(aps.alert);
                            EventBus.getDefault().post(msgevent);
                            return;
                        }else if ((aps.alert).contains("Your Cube GPS is now active.")) {
                            LogUtils.d(TAG, "MyFirebaseMsgService activation msg: " + aps.alert);
                            // The count is set to 1, not incremented, so repeated activation
                            // messages leave it at 1.
                            SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_ACTIVATION_CNT", 1);
                            msgevent.setRequest("request NB FCM push activation");
                            msgevent.setType(aps.alert);
                            EventBus.getDefault().post(msgevent);
                            return;
                        }

                        // Only the latest general alert is kept, because a later push overwrites
                        // the same key and resets the count to 1.
                        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", aps.alert);
                        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG_CNT", 1);
                        LogUtils.d(TAG, "MyFirebaseMsgService save alert: " + aps.alert);
                        msgevent.setRequest("request NB FCM push phone");
                        msgevent.setType(aps.alert);
                        EventBus.getDefault().post(msgevent);
                    }
                    // Always returns for image or isRead payloads, even when nothing was shown.
                    return;
                }


                // For plain aps payloads, the raw JSON goes into the event constructor, and the
                // parsed object is attached only when Gson returns non-null; no notification is
                // shown.
                if (map.containsKey("aps")) {
                    MessageEvent msgevent = new MessageEvent(map.get("aps"));
                    msgevent.setRequest("request FCM push phone");
                    msgevent.mac = map.get("mac") != null ? map.get("mac") : "";
                    Gson gson = new Gson();
                    GCMAps aps = gson.fromJson(map.get("aps"), GCMAps.class);
                    if (aps != null) {
                        msgevent.setAps(aps);
                    }
                    EventBus.getDefault().post(msgevent);
                    LogUtils.d(TAG,  "aps: " + map.get("aps"));
                    return;
                } else if (map.containsKey("default")){
                    Intent intent = new Intent("com.dalnero.cube.BROADCAST_FCM_GETDEVICESLIST_STATE");
                    intent.putExtra("fcm", map.get("default"));
                    LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
                    LogUtils.d(TAG,  "default: " + map.get("default"));
                    Intent intent2 = new Intent(this.getApplicationContext(), BleProfileService.class);
                    intent2.putExtra("buttonType", -1);
                    return;
                }
            }
        }
    }

    /**
     * Shows body as a high-importance notification with sound and vibration; tapping it opens
     * NewDeviceListActivity and dismisses it.
     */
    private void sendNotification(String body) {
        LogUtils.i(TAG,  "sendNotification " + body);
        // Post-increment takes the old value: the first call uses 0 + 2131953226 = 2131953226 and
        // leaves index at 1, so the next call gets 2131953227.
        int notificationId = index++ + 2131953226;
        int requestCode = 0;
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext(), notificationId+"", body);
        notificationUtils.createNotificationBuilderWithSoundAndVibrate(R.string.app_name, body, NotificationManager.IMPORTANCE_HIGH);
        // Request code 0 with the same target intent means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), requestCode, new Intent(getApplication(), NewDeviceListActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        notificationUtils.getBuilder().setContentIntent(pendingIntent);
        notificationUtils.getBuilder().setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(body)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(body));
        notificationUtils.sendNotification(R.string.sos_id);
    }

    /**
     * Shared by sendNotification and the Bitmap showNotification, so ids from the two paths do not
     * repeat within one service instance; a new instance starts again at 0.
     */
    private int index = 0;

    /**
     * Handle a push notification related to a specific Zendesk request.
     *
     * @param requestId the request id of the Zendesk request
     * @param message the push message received
     */
    private void handleZendeskSdkPush(final String requestId, final String message) {
        // In case this is the first push received, initialize Support SDK
        if (!Zendesk.INSTANCE.isInitialized()) {
            Context appContext = getApplicationContext();
            Zendesk.INSTANCE.init(appContext, appContext.getString(R.string.zd_url),
                    appContext.getString(R.string.zd_appid),
                    appContext.getString(R.string.zd_oauth));
            // Support must be initialised with the Zendesk instance before refreshRequest is
            // called below.
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }

        boolean requestInfoAvailable = Support.INSTANCE.refreshRequest(requestId, getApplicationContext());
        if (!requestInfoAvailable) {
            sendNotification(message);
        }
    }

    /**
     * Starts BleProfileService in the foreground unless MyApplication reports that it is already
     * running; startForegroundService needs API 26 or later.
     */
    private void startLocalService(Context context, Intent intent) {
        if (!MyApplication.isServiceRunning) {
            context.startForegroundService(new Intent(context, BleProfileService.class));
        }
    }

    /**
     * Only delegates to the superclass; the new token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String content, String title) {
        // Posts through NotificationUtils with a fixed id string and the app name as text.
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext(), "2131952709", getResources().getString(R.string.app_name));
        notificationUtils.sendNotification(R.string.notification_notify_id_orbit);
    }

    /**
     * 获取网络图片，根据imageurl链接下载图片
     */
    public void set(String url, String title) {
        AsyncTask<String, Void, Bitmap> asyncTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                // 声明URL对象，并将网络图片的url字符串传入
                //实例化URL
                Bitmap bmp = null;
                try {
                    URL myurl = new URL(strings[0]);
                    //获得连接
                    HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
                    //设置超时时间为6000毫秒
                    conn.setConnectTimeout(6000);
                    //连接设置获得数据流
                    conn.setDoInput(true);
                    //不使用缓存
                    conn.setUseCaches(false);
                    // Only the connect timeout is set, so the later read of the response can wait
                    // without limit.
                    conn.connect();
                    //得到数据流
                    int responseCode = conn.getResponseCode();
                    // Any status other than 200 leaves bmp null, so onPostExecute shows nothing.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //获得输入流
                        InputStream is = conn.getInputStream();
                        //将输入流数据转换成Bitmap
                        try {
                            // decodeStream returns null for data it cannot decode, which also
                            // suppresses the notification.
                            bmp = BitmapFactory.decodeStream(is);
                        } finally {
                            // Closing in finally releases the stream even if decoding throws.
                            is.close();
                        }
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // onPostExecute runs on the main thread, which is needed to post the notification.
                super.onPostExecute(result);

                if (null != result) {
                    LogUtils.i("下载成功", result.toString());
                    showNotification(result, title);
                }

            }
        };
        asyncTask.execute(url);
    }

    /**
     * Builds the cus_noti RemoteViews with the downloaded bitmap, the title and the current time,
     * and posts it with the same counter-based id scheme as sendNotification.
     */
    private void showNotification(Bitmap bmp, String title) {
        NotificationManager localNotificationManager = (NotificationManager) (this.getApplicationContext()).getSystemService(Context.NOTIFICATION_SERVICE);
        // 最后一个参数是布局
        RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.cus_noti);
        rv.setImageViewResource(R.id.image, R.drawable.ic_launcher);
        // Runs after the launcher icon is set, so the downloaded bitmap is what appears in the
        // image view.
        rv.setImageViewBitmap(R.id.image, bmp);
        rv.setTextViewText(R.id.text, title);
        rv.setTextViewText(R.id.time, DateUtil.getCurrentTime2());

        LogUtils.i(TAG,  "sendNotification " + title);
        int notificationId = index++ + 2131953226;
        int requestCode = 0;
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext(), notificationId+"", title);
        notificationUtils.createNotificationBuilderWithSoundAndVibrate(R.string.app_name, title, NotificationManager.IMPORTANCE_HIGH);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), requestCode, new Intent(getApplication(), NewDeviceListActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        notificationUtils.getBuilder().setContentIntent(pendingIntent);
        notificationUtils.getBuilder().setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setCustomContentView(rv);
        notificationUtils.sendNotification(R.string.sos_id);
    }

    /**
     * 根据通知栏背景是否为深色，设置自定义通知布局的文字颜色后发送通知。
     */
    public void sendMsg(String title) {
        // The text colour is chosen from the notification bar background: white when it is dark,
        // black otherwise, so the text stays readable.
        boolean darkNotiFicationBar = NotificationsUtils.isDarkNotiFicationBar(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.fcm_message);
        views.setTextColor(R.id.appNameTextView, darkNotiFicationBar ? Color.WHITE : Color.BLACK);
        views.setTextColor(R.id.title_TextView, darkNotiFicationBar ? Color.WHITE : Color.BLACK);
        views.setTextColor(R.id.content_TextView, darkNotiFicationBar ? Color.WHITE : Color.BLACK);
        views.setImageViewResource(R.id.iconImageView, R.drawable.ic_launcher);
        views.setTextViewText(R.id.appNameTextView, "紫禁城");
        views.setTextViewText(R.id.title_TextView, "紫禁城放假了");
        views.setTextViewText(R.id.content_TextView, "紫禁城免费了");

        NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this);

        mNotification.setTicker("通知栏上面显示的文字");
         // The same views serve as both the collapsed and the expanded layout.
         mNotification.setContent(views);
         mNotification.setCustomBigContentView(views);

        mNotification.setSmallIcon(R.drawable.ic_launcher);
        mNotification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher));

        // 2 is Notification.DEFAULT_VIBRATE, so only the default vibration is used, with no
        // default sound or lights.
        mNotification.setDefaults(2);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NewDeviceListActivity.class), PendingIntent.FLAG_IMMUTABLE);
        mNotification.setContentIntent(pendingIntent);
        mNotification.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 means each call replaces the notification from the previous call.
        notificationManager.notify(1,mNotification.build());
    }


}
