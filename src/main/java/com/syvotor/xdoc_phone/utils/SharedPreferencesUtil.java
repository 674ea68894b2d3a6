/*
 * Keeps the editor settings in one private SharedPreferences file of the app: the font size and
 * the tag of the chosen colour swatch. SettingsFragment writes them and EditFileActivity reads
 * them.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "settings";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_COLOR_TAG = "selected_color_tag";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getFontSize(Context context, int defaultSize) {
        return getPrefs(context).getInt(KEY_FONT_SIZE, defaultSize);
    }

    public static void saveFontSize(Context context, int size) {
        getPrefs(context).edit().putInt(KEY_FONT_SIZE, size).apply();
    }

    public static String getSelectedColorTag(Context context, String defaultTag) {
        return getPrefs(context).getString(KEY_COLOR_TAG, defaultTag);
    }

    public static void saveSelectedColorTag(Context context, String tag) {
        getPrefs(context).edit().putString(KEY_COLOR_TAG, tag).apply();
    }
}
