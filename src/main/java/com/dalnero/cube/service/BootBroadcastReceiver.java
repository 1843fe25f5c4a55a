/*
 * Maps system broadcasts to BleProfileService starts and in-app local broadcasts, with a
 * "buttonType" extra telling the service what triggered it. Boot and screen unlock start the
 * service only when MyApplication.isServiceRunning is false. Wi-Fi changes either start it or, if
 * it already runs, send a local broadcast carrying the same code instead. Bluetooth-on starts it
 * if needed and always broadcasts, while Bluetooth-off and shutdown only broadcast. An app update
 * may post a low-importance notification depending on saved preferences.
 */
package com.dalnero.cube.service;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NotificationUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "BootBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent startServiceIntent = null, startBroadReceiver = null;
        String action = intent.getAction();

        LogUtils.i(TAG, "BootBroadcastReceiver " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            startServiceIntent = new Intent(context, BleProfileService.class);
            // Code -1 marks a start caused by boot; the other branches use 3 for unlock, 4 for
            // Wi-Fi lost, 5 for Wi-Fi connected and 1 for Bluetooth on.
            startServiceIntent.putExtra("buttonType", -1);
            startLocal1Service(context, startServiceIntent);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // Shutdown only notifies in-app listeners; no service is started.
            Intent shutDownBroadIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ACTION_SHUTDOWN");
            LocalBroadcastManager.getInstance(context).sendBroadcast(shutDownBroadIntent);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            startServiceIntent = new Intent(context, BleProfileService.class);
            startServiceIntent.putExtra("buttonType", 3);
            startLocal1Service(context, startServiceIntent);
        } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
            NetworkInfo mobNetInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            // The state from the "networkInfo" extra picks the code: DISCONNECTED gives 4,
            // CONNECTED gives 5, and any other state such as CONNECTING does nothing.
            if (mobNetInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                startServiceIntent = new Intent(context, BleProfileService.class);
                startServiceIntent.putExtra("buttonType", 4);

                // The same code goes into both intents because startLocal2Service uses only one of
                // them, depending on whether the service already runs.
                startBroadReceiver = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                startBroadReceiver.putExtra("buttonType", 4);
                startLocal2Service(context, startServiceIntent, startBroadReceiver);
            } else if (NetworkInfo.State.CONNECTED.equals(mobNetInfo.getState())) {
                startServiceIntent = new Intent(context, BleProfileService.class);
                startServiceIntent.putExtra("buttonType", 5);

                startBroadReceiver = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                startBroadReceiver.putExtra("buttonType", 5);
                startLocal2Service(context, startServiceIntent, startBroadReceiver);
            }
        } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
            // A missing extra defaults to WIFI_STATE_DISABLED, so it is handled like Wi-Fi being
            // turned off (code 4); enabling and enabled states are ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                startServiceIntent = new Intent(context, BleProfileService.class);
                startServiceIntent.putExtra("buttonType", 4);

                startBroadReceiver = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                startBroadReceiver.putExtra("buttonType", 4);
                startLocal2Service(context, startServiceIntent, startBroadReceiver);
            }
        }
        /*
          监听蓝牙，当蓝牙打开关闭时会收到广播之后可以在广播中启动service即可
         */
        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to STATE_OFF; the transitional TURNING_ON and TURNING_OFF
            // states match neither branch and are ignored.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            LogUtils.i(TAG, "BootBroadcastReceiver bluetooth ACTION_STATE_CHANGED");
            if (blueState == BluetoothAdapter.STATE_ON) {
                LogUtils.i(TAG, "BootBroadcastReceiver bluetooth on");
                /*以下为启动Service要做的事情*/
                startServiceIntent = new Intent(context, BleProfileService.class);
                startServiceIntent.putExtra("buttonType", 1);
                startLocal1Service(context, startServiceIntent);

                // Unlike the Wi-Fi branches, this broadcast is sent even when the service was just
                // started, so listeners hear of Bluetooth-on either way.
                Intent shutDownBroadIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_ON");
                LocalBroadcastManager.getInstance(context).sendBroadcast(shutDownBroadIntent);
            } else if (blueState == BluetoothAdapter.STATE_OFF) {
                Intent blueOffIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_OFF");
                LocalBroadcastManager.getInstance(context).sendBroadcast(blueOffIntent);

                LogUtils.i(TAG, "BootBroadcastReceiver bluetooth turn off");
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // "0.0.0" is both the default and the skip value, so an install that never stored a
            // version posts nothing; otherwise a notification is posted only while the stored
            // build value is 0.
            SharedPreferences sharedPreferences = context.getSharedPreferences("szeureka_bleinstall", 0);
            String version = sharedPreferences.getString("szeureka_version", "0.0.0");
            int nowUpdateStatus = sharedPreferences.getInt("szeureka_build", 0);
            if ("0.0.0".equals(version)) {
                return;
            } else {
                if (nowUpdateStatus == 0) {
                    String description = context.getResources().getString(R.string.app_updated_notification);
                    NotificationUtils notificationUtils = new NotificationUtils(context, "2131231183", context.getResources().getString(R.string.notification_o_default));
                    notificationUtils.createNotificationBuilder(R.string.app_name, "", NotificationManager.IMPORTANCE_LOW);
                    // The builder is created first, then given icons, title and text from
                    // resources, set to auto-cancel on tap, and finally posted by
                    // sendNotification.
                    notificationUtils.getBuilder().setSmallIcon(R.drawable.ic_launcher)
                            .setAutoCancel(true)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(description)
                            .setTicker(description)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                    notificationUtils.sendNotification(R.drawable.ic_launcher);
                }
            }
        }

    }

    /**
     * Starts the service in the foreground only when the shared flag says it is not running;
     * otherwise does nothing, so a running service is not started again.
     */
    private void startLocal1Service(Context context, Intent startServiceIntent) {
        if (!MyApplication.isServiceRunning) {
            context.startForegroundService(startServiceIntent);
        }
    }

    /**
     * Starts the service when it is not running; when it is, sends the local broadcast instead of
     * starting it again.
     */
    private void startLocal2Service(Context context, Intent startServiceIntent, Intent startBroadReceiver) {
        if (!MyApplication.isServiceRunning) {
            context.startForegroundService(startServiceIntent);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(startBroadReceiver);
        }
    }
}
