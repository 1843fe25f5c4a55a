package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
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

/**
 * Base of the app's screens: the `activity` self field, the wait dialog, the window-insets
 * padding, the status bar colour, the GPS check and the start of the local service.
 */
public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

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

    // 判断是否打开gps
    public boolean isCanLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return true;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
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
}
