package tw.com.eltador.windowframework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A window robot near the phone, for tests. It speaks only through Android's Bluetooth LE API as
 * Robolectric models it: it answers the app's link requests through the GATT callback the app
 * registered, hears what the app writes, and sends notifications (split as the test asks) from
 * its own radio thread, as a robot's notifications reach a phone.
 */
public class WindowRobot {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A new-model robot's heartbeat, and the app's query for its model. */
    public static final String NEW_HEARTBEAT = withXor("53403F000045");
    public static final String READ_MODEL = "55AA000410000000EB";

    public final String address;
    public final String name;
    public final BluetoothDevice device;
    /** Every frame the app wrote to the robot, as upper-case hex, in order. */
    public final List<String> written = new CopyOnWriteArrayList<>();
    /** Frames the robot answers to a written frame (first write of each only). */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    final BluetoothGattCharacteristic notifyCharacteristic;
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean inReach = true;
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;
    public volatile boolean notifying;

    /**
     * The phone: Bluetooth on, the app's Bluetooth permissions granted, and a media player that
     * plays the app's sounds (one second each).
     */
    public static BluetoothAdapter phone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A new process: the singletons of the window-robot framework start again from nothing. */
    public static void restartFramework() throws Exception {
        for (Class<?> c : new Class<?>[]{BLEManager.class, WindowEltadorManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public WindowRobot(String address, String name) {
        this.address = address;
        this.name = name;
        device = phone().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(WindowEltador.ELTADOR_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(WindowEltador.ELTADOR_CHARACTERISTIC_READ),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WindowEltador.ELTADOR_CHARACTERISTIC_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Each link the app opens to this address reaches the robot. Android answers a link
        // request later on the main thread: here after 100 ms of the main looper's clock.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            shadowOf(newGatt).addDiscoverableService(service);
            gatt = newGatt;
            notifying = false;
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new Ear(app));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (inReach) {
                    shadowOf(newGatt).notifyConnection(address);
                } else {
                    // What Android reports when the device did not answer (GATT_ERROR).
                    app.onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                }
            }, 100);
        });
    }

    /** The phone's scan (every scan the app started) hears this robot advertise. */
    public void advertise(BluetoothAdapter adapter) {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** When the app writes request, the robot answers with reply (notifications of 20 bytes). */
    public void answer(String request, String reply) {
        answers.put(request, reply);
    }

    /** Sends the hex in notifications of at most chunk bytes, and waits until they are out. */
    public void send(String hex, int chunk) throws Exception {
        radio.submit(() -> transmit(hex, chunk)).get();
    }

    /** The robot's own heartbeat every 500 ms, as a linked robot keeps sending it. */
    public void keepBeating(String heartbeat) {
        radio.scheduleAtFixedRate(() -> {
            if (notifying) {
                transmit(heartbeat, 20);
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    /** The robot goes out of reach while linked. */
    public void drop() {
        notifying = false;
        inReach = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Link requests the app made to this robot so far. */
    public int linkRequests() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    public void leave() {
        radio.shutdownNow();
    }

    void transmit(String hex, int chunk) {
        assertTrue("the app enabled the robot's notifications", notifying);
        byte[] all = EltadorUtils.hexStr2Bytes(hex);
        for (int i = 0; i < all.length; i += chunk) {
            app.onCharacteristicChanged(gatt, notifyCharacteristic, Arrays.copyOfRange(all, i, Math.min(all.length, i + chunk)));
        }
    }

    /** Hears what the app does on the link, then lets the app's callback hear the outcome. */
    class Ear extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Ear(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String frame = EltadorUtils.toHexString(characteristic.getValue());
            written.add(frame);
            String reply = answers.remove(frame);
            if (reply != null && !radio.isShutdown()) {
                radio.execute(() -> transmit(reply, 20));
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** A device-to-app frame: 55BB, the payload length, the payload, the XOR of all bytes before. */
    public static String frame(String payload) {
        return withXor(String.format(Locale.US, "55BB%04X%s", payload.length() / 2, payload));
    }

    /** The hex and the XOR of its bytes: an old-format frame from its first six bytes. */
    public static String withXor(String hex) {
        int xor = 0;
        for (byte b : EltadorUtils.hexStr2Bytes(hex)) {
            xor ^= b & 0xff;
        }
        return hex + String.format(Locale.US, "%02X", xor);
    }

    /** Hex of the text, for the text lines of a model reply. */
    public static String text(String s) {
        return EltadorUtils.toHexString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Waits (at most 15 s) for what the app's own threads do: the frame parser and the timers run
     * on threads of their own, and what they hand to the main thread is run here, the main
     * looper's clock moving 10 ms a turn.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting: " + what, System.nanoTime() < end);
            Thread.sleep(2);
        }
    }
}
