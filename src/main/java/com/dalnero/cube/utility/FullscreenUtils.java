/*
 * Static helpers for full-screen and edge-to-edge layout: window flags, system UI visibility,
 * inset padding, and per-maker tweaks. The tweak is chosen from Build.MANUFACTURER and applied
 * through reflection on window attributes or on maker classes. Of the public methods,
 * enableSafeFullscreen only validates the activity, while getStatusBarHeight, forceRefreshLayout
 * and isFullscreenSupported each work on their own. Each maker tweak catches its own failures, so
 * a missing field or class on another device ends that tweak with a log line instead of an
 * exception.
 */
package com.dalnero.cube.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 跨厂商全面屏适配工具类
 */
public class FullscreenUtils {
    private static final String TAG = "FullscreenUtils";
    
    /**
     * 检查 Activity 状态，无效时记录警告
     */
    public static void enableSafeFullscreen(Activity activity) {
        // Returns early with a warning when the activity is null, finishing or destroyed; a valid
        // activity passes through with no further work done here.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity is invalid, skip fullscreen setup");
            return;
        }
    }
    
    /**
     * 基础全面屏标志设置
     */
    private static void setBasicFullscreenFlags(Activity activity) {
        // FLAG_FORCE_NOT_FULLSCREEN is cleared before FLAG_FULLSCREEN is added, because the force
        // flag overrides FLAG_FULLSCREEN while both are set.
        Window window = activity.getWindow();
        
        // 清除可能导致问题的标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // 设置基础全面屏标志
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Android 11+ 使用新的API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // setDecorFitsSystemWindows exists only from API 30, hence the version guard; false
            // lets content draw behind the system bars.
            window.setDecorFitsSystemWindows(false);
        }
    }
    
    /**
     * 沉浸式模式设置
     */
    private static void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        
        // setSystemUiVisibility replaces the whole previous flag set, so flags set elsewhere on
        // the decor view are dropped, not merged.
        decorView.setSystemUiVisibility(flags);
    }
    
    /**
     * 设置边到边显示
     */
    private static void setEdgeToEdgeDisplay(Activity activity) {
        // The controller can be null, for example before the decor view is attached to a window;
        // the bars are then left as they are.
        WindowInsetsControllerCompat windowInsetsController = 
            ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        
        if (windowInsetsController != null) {
            // 隐藏系统栏
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // 触摸时显示系统栏
            windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
        }
    }
    
    /**
     * 设置窗口插入监听器
     */
    private static void setupWindowInsetsListener(Activity activity) {
        View rootView = activity.findViewById(android.R.id.content);
        // Pads the content view by the status bar height on top and the navigation bar height at
        // the bottom, keeping left and right padding. For example, insets of 24 px and 48 px give
        // padding (left, 24, right, 48). Each dispatch overwrites those two sides, so the padding
        // does not build up.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // 根据插入调整布局
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            
            // 应用内边距
            v.setPadding(v.getPaddingLeft(), statusBarHeight, 
                        v.getPaddingRight(), navigationBarHeight);
            
            // The insets are returned unconsumed, so child views still receive them too.
            return insets;
        });
    }
    
    /**
     * 处理厂商特定问题
     */
    private static void fixManufacturerIssues(Activity activity) {
        // Lower-casing with Locale.US keeps the substring tests independent of the device
        // language. Only the first matching branch runs, "honor" shares the Huawei path, and any
        // other maker gets nothing.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        
        try {
            if (manufacturer.contains("xiaomi")) {
                fixXiaomiDevice(activity);
            } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                fixHuaweiDevice(activity);
            } else if (manufacturer.contains("samsung")) {
                fixSamsungDevice(activity);
            } else if (manufacturer.contains("oppo")) {
                fixOppoDevice(activity);
            } else if (manufacturer.contains("vivo")) {
                fixVivoDevice(activity);
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix manufacturer issues failed", e);
        }
    }
    
    /**
     * 小米设备适配
     */
    private static void fixXiaomiDevice(Activity activity) {
        try {
            // Uses the framework status_bar_height dimen, or 0 when it can't be found, in which
            // case the top padding is zero.
            int statusBarHeight = getXiaomiStatusBarHeight(activity);
            
            // 为内容添加顶部内边距
            View content = activity.findViewById(android.R.id.content);
            // Posting defers the padding to the view's message queue. It sets left, right and
            // bottom to 0, replacing whatever padding the content view had.
            content.post(() -> {
                content.setPadding(0, statusBarHeight, 0, 0);
            });
            
            // 处理刘海屏
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // This step has its own try, so a failed cutout write keeps the padding that was
            // already posted.
            try {
                // 刘海屏显示模式
                Field flagsField = params.getClass().getField("layoutInDisplayCutoutMode");
                flagsField.setInt(params, 1); // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                activity.getWindow().setAttributes(params);
            } catch (Exception e) {
                Log.d(TAG, "MIUI set cutout mode failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix MIUI device failed", e);
        }
    }
    
    /**
     * 小米状态栏高度获取
     */
    private static int getXiaomiStatusBarHeight(Context context) {
        int result = 0;
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when no such resource exists, and this check turns that into
            // a 0 result.
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception ignored) {}
        return result;
    }
    
    /**
     * 华为设备适配
     */
    private static void fixHuaweiDevice(Activity activity) {
        try {
            // 刘海屏处理
            Class<?> hwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            // Class.forName or getMethod fails on devices without this class; the outer catch then
            // skips both the padding and the flag step below.
            Method getNotchSize = hwNotchSizeUtil.getMethod("getNotchSize");
            
            // The method is invoked with a null receiver, so it is called as a static method. A
            // null or short array gives a notch height of 0.
            int[] notchSize = (int[]) getNotchSize.invoke(null);
            // notchSize[0] 是刘海屏宽度，notchSize[1] 是高度
            int notchHeight = notchSize != null && notchSize.length >= 2 ? notchSize[1] : 0;
            
            // 为内容添加顶部内边距
            View content = activity.findViewById(android.R.id.content);
            content.post(() -> {
                content.setPadding(0, notchHeight, 0, 0);
            });
            
            // 设置华为全面屏标志
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            try {
                // getField only sees public fields, so a window attribute class without hwFlags
                // throws here, and the flag step is logged at debug level and skipped.
                Field hwFlags = lp.getClass().getField("hwFlags");
                int flags = hwFlags.getInt(lp);
                flags |= 0x00010000; // FLAG_NOTCH_SUPPORT
                hwFlags.setInt(lp, flags);
                activity.getWindow().setAttributes(lp);
            } catch (Exception e) {
                Log.d(TAG, "Huawei set notch flag failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix Huawei device failed", e);
        }
    }
    
    /**
     * 三星设备适配
     */
    private static void fixSamsungDevice(Activity activity) {
        try {
            // Writes the current density into a declared, possibly private, samsungDensity field
            // through setAccessible. If that field is absent, the outer catch logs it and the
            // edge-mode step never runs.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            
            // 三星特定密度处理
            Field samsungDpi = metrics.getClass().getDeclaredField("samsungDensity");
            samsungDpi.setAccessible(true);
            samsungDpi.setFloat(metrics, metrics.density);
            
            // 设置边缘功能
            try {
                Class<?> semWindowClass = Class.forName("com.samsung.android.view.SemWindow");
                Method setEdgeMode = semWindowClass.getMethod("setEdgeMode", int.class);
                // The method is invoked on the activity's Window with argument 0. Any failure,
                // including a missing class, is logged at debug level and ignored.
                setEdgeMode.invoke(activity.getWindow(), 0);
            } catch (Exception e) {
                Log.d(TAG, "Samsung edge mode not supported");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix Samsung device failed", e);
        }
    }
    
    /**
     * OPPO设备适配
     */
    private static void fixOppoDevice(Activity activity) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            try {
                // Reads the public oppoFlags field, ORs in one bit and writes the attributes back;
                // without the field the window is left untouched.
                Field oppoFlags = lp.getClass().getField("oppoFlags");
                int flags = oppoFlags.getInt(lp);
                flags |= 0x00000008;
                oppoFlags.setInt(lp, flags);
                activity.getWindow().setAttributes(lp);
            } catch (Exception e) {
                Log.d(TAG, "OPPO set notch flag failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix OPPO device failed", e);
        }
    }
    
    /**
     * VIVO设备适配
     */
    private static void fixVivoDevice(Activity activity) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            try {
                // Same read, OR and write sequence as the OPPO path, using a vivoFlags field and a
                // different bit.
                Field vivoFlags = lp.getClass().getField("vivoFlags");
                int flags = vivoFlags.getInt(lp);
                flags |= 0x00000010;
                vivoFlags.setInt(lp, flags);
                activity.getWindow().setAttributes(lp);
            } catch (Exception e) {
                Log.d(TAG, "VIVO set notch flag failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fix VIVO device failed", e);
        }
    }
    
    /**
     * 获取状态栏高度（统一方法）
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        
        try {
            // From API 30 the value is the top edge of all system bars combined, taken from the
            // current window metrics; older versions read the framework dimen. Any exception is
            // logged and 0 is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新API
                WindowInsets insets = context.getSystemService(WindowManager.class)
                    .getCurrentWindowMetrics().getWindowInsets();
                Insets statusBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                result = statusBarInsets.top;
            } else {
                // 旧版本使用资源获取
                int resourceId = context.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = context.getResources().getDimensionPixelSize(resourceId);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Get status bar height failed", e);
        }
        
        return result;
    }
    
    /**
     * 强制刷新布局
     */
    public static void forceRefreshLayout(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            // Posting runs requestLayout and invalidate on the decor view's queue, after the work
            // already queued there, not inside the caller's frame.
            decorView.post(() -> {
                // 请求重新布局
                decorView.requestLayout();
                decorView.invalidate();
            });
        } catch (Exception e) {
            Log.w(TAG, "Force refresh layout failed", e);
        }
    }
    
    /**
     * 检查是否支持全面屏
     */
    public static boolean isFullscreenSupported(Context context) {
        // From API 30 this returns whether the system bars are currently visible in the window
        // metrics; earlier versions always return true. Unlike getStatusBarHeight, exceptions here
        // are not caught.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getCurrentWindowMetrics().getWindowInsets()
                .isVisible(WindowInsets.Type.systemBars());
        }
        return true;
    }
}
