package com.dalnero.cube.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.belveria.baselibrary.view.ProgressDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * Base of the map and list screens (which keep their own GPS check): the `activity` self field,
 * the wait dialog, the window-insets padding, the status bar colour, the start of the local
 * service, the Google Play rating link and the record that the rating prompt was shown.
 */
public class BaseFragmentActivity extends FragmentActivity {
    private static final String TAG = "BaseFragmentActivity";
    /** SharedPreferencesHelper key: true once the Google Play rating prompt has been shown */
    public static final String KEY_DISPLAY_PLAY_RATE = "displayPlayRate";

    protected FragmentActivity activity = this;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        cancelWaitDialog();
        super.onDestroy();
    }

    // 等待对话框
    public void showWaitDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (waitDialog == null) {
            waitDialog = new ProgressDialog.Builder(this).create();
            waitDialog.setCanceledOnTouchOutside(false);
        }
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    public void cancelWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Pads the view by the system bars so that edge-to-edge content is not drawn under them; the
     * view's own padding is kept and the bars are added to it.
     */
    public void applyInsets(View view) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Status bar colour from a colour resource, e.g. R.color.toolbar_background_color.
     */
    public void setActionBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Starts the local service: as a foreground service on Android 8 and later, else plainly.
     */
    public void startLocalService(Context context, Intent intent) {
        LogUtils.i(TAG, "startLocalService " + intent.getComponent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    //打开GooglePlay评分: the Play Store app first, else its web page
    public void openGooglePlay(Context context) {
        String pkg = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Records that the Google Play rating prompt has been shown.
     */
    public void saveDisplayPlayRate() {
        SharedPreferencesHelper.getInstance(this).put(KEY_DISPLAY_PLAY_RATE, true);
    }
}
