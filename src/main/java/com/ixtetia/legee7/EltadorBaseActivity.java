package com.ixtetia.legee7;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the control, pairing and device-list screens: the "set" preferences (spf) and the
 * soft-AP names of the robots' own Wi-Fi hotspots.
 */
public class EltadorBaseActivity extends EltadorAppCompatActivity {
    /**
     * Name part of the robot hotspot (WIFIListActivity hides networks containing it).
     */
    public static String SoftAP_Start = "HBT-LEGEE";
    public static String LEGEE7_SoftAP_Start = "HBT-LEGEE7";
    /**
     * Tuya-module robots open their hotspot under the module's default name.
     */
    public static String TUYA_SoftAP_Start = "SmartLife";
    public static String SoftAP_PSW = "123456789";

    /**
     * The "set" preferences: Uid, Token, workWifi, workWifipwd and the remember flags.
     */
    public SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
    }

    /**
     * Text for a failed device-SDK request: the general failure message and the SDK's code.
     */
    public String toastError(GizWifiErrorCode errorCode) {
        return m_app.getString("A606A03") + "\n" + errorCode.name();
    }

    /**
     * Path of a picked file. A file URI gives its path; a content URI gives the provider's
     * _data path when it has one, else a copy of the content in the cache directory. Null when
     * the content cannot be read.
     */
    public String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String sName = "picked_audio";
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nData = cursor.getColumnIndex("_data");
                if (nData >= 0 && cursor.getString(nData) != null && new File(cursor.getString(nData)).canRead()) {
                    return cursor.getString(nData);
                }
                int nName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nName >= 0 && cursor.getString(nName) != null) {
                    sName = new File(cursor.getString(nName)).getName();
                }
            }
        } catch (Exception e) {
            Log.d(LOGCAT, "getPath query " + e);
        }
        File file = new File(context.getCacheDir(), sName);
        try (InputStream is = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(file)) {
            if (is == null) {
                return null;
            }
            FileUtil.copyStream(is, os);
        } catch (IOException | SecurityException e) {
            Log.d(LOGCAT, "getPath copy " + e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
