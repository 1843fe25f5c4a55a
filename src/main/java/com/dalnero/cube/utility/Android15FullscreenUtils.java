/*
 * Puts an activity's window into edge-to-edge fullscreen with hidden system bars and pads the
 * content root so content stays clear of the bars. From API 34, enableFullscreenAndroid15 turns
 * off decor fitting, makes the bars transparent, hides them through the insets controller with
 * swipe-to-reveal, and then installs a listener that resets the top and bottom padding. Below API
 * 34 it hands off to enableLegacyFullscreen, which uses the deprecated fullscreen flag and system
 * UI bits, short-edge cutout mode from API 28, and a listener that only grows the top padding. The
 * manufacturer helpers make reflective tweaks to the device and the display metrics. Exceptions in
 * each path are caught and not rethrown.
 */
package com.dalnero.cube.utility;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class Android15FullscreenUtils {

    private static final String TAG = "Android15Fullscreen";

    public static void enableFullscreenAndroid15(Activity activity) {
        // The version check comes first, so API 33 and below take the legacy path and return at
        // once, including its null, finishing and destroyed checks.
        if (Build.VERSION.SDK_INT < 34) { // 提前判断版本
            enableLegacyFullscreen(activity);
            return;
        }
        try {
            // With decor fitting off, content extends under the status and navigation bars, which
            // is why the insets listener is installed last to pad the content root.
            Window window = activity.getWindow();
            View decorView = window.getDecorView();

            // 禁用系统栏适配
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // 设置透明状态栏和导航栏
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // 使用安全反射（仅限 Android 14+）
            if (Build.VERSION.SDK_INT >= 34) {
                // The bars are hidden and the swipe behaviour is set here, before the padding
                // listener is attached.
                setupAndroid15Fullscreen(window, decorView);
            }

            // 设置 WindowInsets 监听器
            setupWindowInsetsListener(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the bars through the compat controller, then also writes the swipe behaviour directly
     * into the window attributes by reflection.
     */
    private static void setupAndroid15Fullscreen(Window window, View decorView) {
// 使用官方推荐方式
        WindowInsetsControllerCompat controller =
                ViewCompat.getWindowInsetsController(decorView);
        // With a null controller the bars are not hidden here, and only the reflective step below
        // runs.
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        }

        // Android 14+ 行为控制（保留 try-catch）
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                WindowManager.LayoutParams attrs = window.getAttributes();
                // getDeclaredField throws NoSuchFieldException when the field is absent, which
                // lands in the catch and skips setAttributes.
                Field field = attrs.getClass().getDeclaredField("systemBarsBehavior");
                if (field != null) {
                    field.setAccessible(true);
                    field.setInt(attrs, WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                // Changes to the params take effect only after they are passed back through
                // setAttributes.
                window.setAttributes(attrs);
            } catch (Exception e) {
                // 静默失败，使用官方API
            }
        }
    }

    /**
     * Android 14以下版本的兼容方案
     */
    @SuppressWarnings("deprecation")
    public static void enableLegacyFullscreen(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return; // 避免无效或已销毁的Activity
        }
        try {
            final Window window = activity.getWindow();
            final View decorView = window.getDecorView();

            // The mask equals the value, so FLAG_FULLSCREEN is set and all other window flags are
            // left unchanged.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

            // This replaces any earlier visibility bits. The sticky immersive bit brings the bars
            // back only briefly after a swipe, and the layout bits let content lay out behind
            // them.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );

            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // 设置刘海屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Short-edge mode lets the window extend into a cutout on the short edges, and the
                // field exists only from API 28.
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }

            setupLegacyWindowInsetsListener(activity);

        } catch (Exception e) {
        }
    }

    /**
     * 旧版本WindowInsets监听器
     */
    @SuppressWarnings("deprecation")
    private static void setupLegacyWindowInsetsListener(Activity activity) {
        // The listener sits on the content root, so the padding shifts the app's layout rather
        // than the decor view.
        View rootView = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int top = 0;

            // From API 30 the height comes from the status bar insets. Earlier versions read the
            // platform dimen instead, and top stays 0 when getIdentifier finds no such resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            } else {
                // 兼容低版本获取状态栏高度
                int resId = activity.getResources().getIdentifier(
                        "status_bar_height", "dimen", "android");
                if (resId > 0) {
                    top = activity.getResources().getDimensionPixelSize(resId);
                }
            }

            // Top padding only grows: a 24 px inset over 40 px of padding keeps 40, while over 0
            // px it gives 24.
            v.setPadding(v.getPaddingLeft(), Math.max(top, v.getPaddingTop()),
                    v.getPaddingRight(), v.getPaddingBottom());

            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
    }


    /**
     * 厂商机型特殊处理
     * 注意：这些代码需要针对具体机型进行调整
     */
    private static void handleManufacturerSpecifics(Activity activity) {
        // Lower-casing with Locale.US keeps the substring matches below independent of the device
        // language.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.US);

        try {
            // Branches are tested in order and stop at the first match, and only the xiaomi and
            // samsung branches run a fix.
            if (manufacturer.contains("xiaomi")) {
                fixXiaomiFullscreen(activity);
            } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                // 华为/荣耀无特殊处理
            } else if (manufacturer.contains("samsung")) {
                fixSamsungFullscreen(activity);
            } else if (manufacturer.contains("oppo")) {
                // OPPO无特殊处理
            } else if (manufacturer.contains("vivo")) {
                // VIVO无特殊处理
            }
        } catch (Exception e) {
            // 特定机型处理失败不影响主要功能
            Log.w("FullscreenUtils", "Manufacturer specific fix failed", e);
        }
    }

    private static void fixXiaomiFullscreen(Activity activity) {
        // The hidden SystemProperties.set is called through reflection, and if it throws, the
        // translucent status flag is never added because both steps share this try.
        try {
            // MIUI 特殊处理
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method setProp = systemProperties.getMethod("set", String.class, String.class);
            setProp.invoke(null, "persist.sys.miui_optimization", "0");

            // 设置MIUI全面屏标记
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    private static void fixSamsungFullscreen(Activity activity) {
        // Copies the standard density into a reflective field on the display metrics, and where no
        // such field exists the lookup throws and nothing changes.
        try {
            // 三星OneUI特殊处理
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            Field field = metrics.getClass().getDeclaredField("samsungDensity");
            field.setAccessible(true);
            field.setFloat(metrics, metrics.density);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * WindowInsets监听器设置
     */
    private static void setupWindowInsetsListener(Activity activity) {
        // Applies to the same content root as the legacy listener, replacing it if both were set.
        View rootView = activity.findViewById(android.R.id.content);

        // Unlike the legacy listener, this one overwrites the top and bottom padding with the
        // current insets. The bottom is the largest of the navigation, caption and tappable insets,
        // for example max(48, 0, 48) = 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Android 15 Edge-to-Edge 适配
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.captionBar()
                    | WindowInsetsCompat.Type.tappableElement()).bottom;

            v.setPadding(
                    v.getPaddingLeft(),
                    Math.max(top, 0),
                    v.getPaddingRight(),
                    Math.max(bottom, 0)
            );

            // Insets are returned unconsumed so descendants still see them.
            return insets;
        });
    }

}
