package tw.com.eltador.windowframework;

import android.content.Context;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.ixtetia.legee7.EltadorApplication;

/**
 * Owns the BLE library and the one window robot the app is linked to (the active device).
 */
public class BLEManager {
    public static final String LOGCAT = "BLEManager";

    private static BLEManager instance = null;

    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    Ble<BleDevice> ble;
    WindowEltador activeDevice = null;

    /**
     * Sets up the library with the application context and the robot's service and characteristics,
     * and gives SoundBox the context it plays the robot's sounds with.
     */
    private BLEManager() {
        Context context = EltadorApplication.getContext();
        ble = Ble.create(context, WindowEltador.ELTADOR_SERVICE, WindowEltador.ELTADOR_CHARACTERISTIC_READ, WindowEltador.ELTADOR_CHARACTERISTIC_WRITE);
        SoundBox.getInstance().mContext = context;
    }

    /**
     * Only one robot is linked at a time: a different robot that was active is stopped first.
     */
    public void setActiveDevice(WindowEltador device) {
        if (activeDevice != null && activeDevice != device) {
            activeDevice.stopDevice();
        }
        activeDevice = device;
    }

    /**
     * Connects the active robot and runs its initialisation; the robot reports the outcome to its
     * listener. A robot from the saved list is known by its address until it is first connected.
     */
    public void startActiveDevice() {
        if (activeDevice == null) {
            return;
        }
        Log.d(LOGCAT, "startActiveDevice " + activeDevice.macAddress);
        if (activeDevice.bleDevice == null) {
            activeDevice.bleDevice = new BleDevice(activeDevice.macAddress, activeDevice.name);
        }
        activeDevice.startDevice(ble);
    }

    public void stopActiveDevice() {
        if (activeDevice == null) {
            return;
        }
        Log.d(LOGCAT, "stopActiveDevice " + activeDevice.macAddress);
        activeDevice.stopDevice();
    }

    /**
     * The phone's Bluetooth is on.
     */
    public boolean isBLEReady() {
        return ble.isBleEnable();
    }
}
