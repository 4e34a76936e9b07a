package com.ixtetia.legee7.publicfile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's system settings: area unit (0 square metres, 1 square feet), territory (0 default,
 * 1 US, 2 China, 3 Europe; the same numbers as a device domain) and app language (0 Traditional
 * Chinese, 1 English; -1 until the user picks one).
 */
public class SharePreference {
    private static final String PREF_NAME = "SystemSetting";
    private static final String KEY_UNIT = "Unit";
    private static final String KEY_TERRITORY = "Territory";
    private static final String KEY_LANGUAGE = "Language";

    private static SharePreference instance = null;
    private Context appContext;
    private SharedPreferences preferences;

    private SharePreference(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application object; a new application (a restarted process) gets its own.
     */
    public static synchronized SharePreference getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new SharePreference(context);
        }
        return instance;
    }

    public int getUnit() {
        return preferences.getInt(KEY_UNIT, 0);
    }

    public void setUnit(int nUnit) {
        preferences.edit().putInt(KEY_UNIT, nUnit).apply();
    }

    public int getTerritory() {
        return preferences.getInt(KEY_TERRITORY, 0);
    }

    public void setTerritory(int nTerritory) {
        preferences.edit().putInt(KEY_TERRITORY, nTerritory).apply();
    }

    public int getLanguage() {
        return preferences.getInt(KEY_LANGUAGE, -1);
    }

    public void setLanguage(int nLanguage) {
        preferences.edit().putInt(KEY_LANGUAGE, nLanguage).apply();
    }
}
