package tw.com.eltador.windowframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtetia.legee7.EltadorApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paired window robots, kept in SharedPreferences as a JSON list of name, MAC address and
 * model, so the list survives a restart of the app.
 */
public class WindowEltadorManager {
    public static final String LOGCAT = "WindowEltadorManager";
    public static final String PREFERENCES_NAME = "WindowEltadorDevice";
    public static final String KEY_DEVICE_LIST = "DeviceList";

    private static WindowEltadorManager instance = null;

    public static synchronized WindowEltadorManager getInstance() {
        if (instance == null) {
            instance = new WindowEltadorManager();
        }
        return instance;
    }

    private ArrayList<WindowEltador> deviceList = new ArrayList<>();

    private WindowEltadorManager() {
    }

    /**
     * Reads the saved list. A robot already in memory keeps its instance, so a robot in use (the
     * app's active window robot) stays the one in the list.
     */
    public void loadDevice() {
        SharedPreferences spf = getPreferences();
        ArrayList<WindowEltador> loadList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(spf.getString(KEY_DEVICE_LIST, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonDevice = jsonArray.getJSONObject(i);
                String macAddress = jsonDevice.getString("mac");
                WindowEltador device = findDevice(macAddress);
                if (device == null) {
                    device = createDevice(WindowEltador.getDeviceModelbyString(jsonDevice.getString("model")), jsonDevice.getString("name"), macAddress);
                }
                loadList.add(device);
            }
        } catch (JSONException e) {
            Log.e(LOGCAT, "loadDevice " + e.toString());
        }
        deviceList = loadList;
    }

    /**
     * A robot of the given model for the pairing flow; it is not in the list until addDevice.
     */
    public WindowEltador createDevice(WindowEltador.EltadorModel model, String name, String macAddress) {
        WindowEltador device = new WindowEltador(model);
        device.name = name;
        device.macAddress = macAddress;
        return device;
    }

    /**
     * Adds a paired robot and saves the list. A robot with the same MAC address is replaced.
     */
    public void addDevice(WindowEltador device) {
        WindowEltador oldDevice = findDevice(device.macAddress);
        if (oldDevice != null) {
            deviceList.remove(oldDevice);
        }
        deviceList.add(device);
        saveDevice();
    }

    public void deleteDevice(WindowEltador device) {
        deviceList.remove(device);
        saveDevice();
    }

    public WindowEltador getDevice(int nIndex) {
        return deviceList.get(nIndex);
    }

    public WindowEltador getWindowEltadorDevice(int nIndex) {
        return getDevice(nIndex);
    }

    public int getWindowEltadorDeviceCount() {
        return deviceList.size();
    }

    private WindowEltador findDevice(String macAddress) {
        for (WindowEltador device : deviceList) {
            if (device.isYour(macAddress)) {
                return device;
            }
        }
        return null;
    }

    private void saveDevice() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (WindowEltador device : deviceList) {
                JSONObject jsonDevice = new JSONObject();
                jsonDevice.put("name", device.name);
                jsonDevice.put("mac", device.macAddress);
                jsonDevice.put("model", WindowEltador.getModelString(device.eltadorModel));
                jsonArray.put(jsonDevice);
            }
        } catch (JSONException e) {
            Log.e(LOGCAT, "saveDevice " + e.toString());
        }
        getPreferences().edit().putString(KEY_DEVICE_LIST, jsonArray.toString()).apply();
    }

    private SharedPreferences getPreferences() {
        return EltadorApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
