/*
 * Tracks whether the system wallpaper's colors support a dark theme and reports it to registered
 * ColorsChange listeners. startListen reads the current colors, reports once to every listener,
 * then registers a WallpaperManager callback that reports again on each system wallpaper color
 * change. Both paths derive the dark flag from hint bits that getColorHints parses out of the
 * WallpaperColors text. Listeners added before startListen get the initial report, and stopListen
 * unregisters the callback and drops every listener.
 */
package com.dalnero.cube.ui;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 壁纸色彩
 */
public final class ColorExtractor {
    private static final String TAG = "ColorExtractor";
    private static ColorExtractor colorExtractor;
    private WallpaperManager wallpaperManager;
    /**
     * The bit tested against the parsed hints: for example, hints 3 give 3 & 2 = 2, so dark, while
     * hints 1 give 0, so light.
     */
    private static final int HINT_SUPPORTS_DARK_THEME =  1 << 1;
    private WallpaperManager.OnColorsChangedListener onColorsChangedListene = new WallpaperManager.OnColorsChangedListener() {
        @Override
        public void onColorsChanged(WallpaperColors colors, int which) {
            // Listeners are only notified when the change includes the system wallpaper;
            // lock-screen-only changes are ignored, and null colors count as light.
            boolean dark = true;
            if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
                if (colors == null) {
                    dark = false;
                } else {
                    int flag = getColorHints(colors);
                    dark = (flag & HINT_SUPPORTS_DARK_THEME) != 0;
                }
                if (listens != null && listens.size() > 0) {
                    for (ColorsChange colorsChange : listens) {
                        colorsChange.themeChange(dark);
                    }
                }
            }
        }
    };
    private List<ColorsChange> listens = new ArrayList<ColorsChange>();

    private ColorExtractor() {
    }

    /**
     * Created on the first call and shared afterwards, so the listener list and the manager are
     * kept for the life of the process.
     */
    public static ColorExtractor getInstance() {
        if (colorExtractor == null) {
            colorExtractor = new ColorExtractor();
        }
        return colorExtractor;
    }

    public void startListen(Context context) {
        if (wallpaperManager == null)
            wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
        WallpaperColors colors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
        boolean dark = false;
        if (colors != null) {
            int flag = getColorHints(colors);
            dark = (flag & HINT_SUPPORTS_DARK_THEME) != 0;
        }
        if (listens != null && listens.size() > 0) {
            for (ColorsChange colorsChange: listens) {
                colorsChange.themeChange(dark);
            }
        }
        // Registered after the initial report, so listeners learn the current state before any
        // change event arrives.
        wallpaperManager.addOnColorsChangedListener(onColorsChangedListene, null);
    }

    public void addThemeChange(ColorsChange colorsChange) {
        if (listens.contains(colorsChange))
            return;
        listens.add(colorsChange);
    }

    public void removeThemeChange(ColorsChange colorsChange) {
        if (listens.contains(colorsChange)) {
            listens.remove(colorsChange);
        }
    }

    /**
     * Must follow startListen, which creates the manager; because the list is cleared, listeners
     * must be added again before the next start.
     */
    public void stopListen() {
        wallpaperManager.removeOnColorsChangedListener(onColorsChangedListene);
        if (listens != null)
            listens.clear();
    }

    /**
     * Reads the color hints from the text of WallpaperColors.toString().
     * @param wallpaperColors the wallpaper colors
     * @return the color hints, or 0 if they can not be read
     */
    private int getColorHints(WallpaperColors wallpaperColors) {
        String info = wallpaperColors.toString();
        // Takes the text after the last "h: " up to, but not including, the final character, so
        // text ending "h: 6]" gives "6".
        String value = info.substring(info.lastIndexOf("h: ")+3 ,info.length() - 1);
        if (TextUtils.isDigitsOnly(value))
            return Integer.valueOf(value);
        Log.e(TAG, "can not get getColorHints!!");
        return 0;
    }

    public interface ColorsChange {
        /**
         * @param isDarkTheme whether the wallpaper supports a dark theme
         */
        void themeChange(boolean isDarkTheme);
    }
}
