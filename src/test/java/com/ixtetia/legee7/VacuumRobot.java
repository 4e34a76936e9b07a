package com.ixtetia.legee7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.CloudStandIn;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.TransferDataBean;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.PublicDef;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared test fixture: a signed-in user, a home and one paired LEGEE7/D7/D8 robot vacuum, made
 * through the cloud stand-in's SDK calls as the app makes them, and the robot played through the
 * listeners the app registered (CloudStandIn test hooks).
 * <ul>
 * <li>{@code VacuumRobot.pair(model, name)}: resets the stand-in and FamilyManager, registers an
 * account with the mailed code, signs in, creates the app's home (PublicDef.getHomeName), pairs a
 * robot found in Bluetooth range with Wi-Fi (online in the cloud), names it, gives the cloud its
 * data-point schema and its DPs (107 model info, 4 mode, 5 status, 6 battery, 108 work state,
 * 117 error). {@code model} is the DP 107 model name: {@link #LEGEE7}, {@link #LEGEE_D7},
 * {@link #LEGEE_D8}. Change the robot before starting the app through {@code bean()} (its dps,
 * {@code setCloudOnline(false)}, meta "wifiEnable"). {@code paired(model, bean)}: a robot the
 * app paired itself (add-robot job), given the same schema and DPs.</li>
 * <li>App: {@code startMain()} runs MainActivity's start-up to the robot list;
 * {@code robotRow(main)} the laid-out list row of this robot; {@code tapRow(main)} taps it;
 * {@code next(activity)} builds and resumes (with window focus) the activity that one started
 * (null if none); {@code back(page)} brings a page back after the page it started closed
 * (pause/stop, then restart/start/resume); {@code tapMenuItem(title)} taps an enabled row of the
 * popup menu on screen;
 * {@code start(cls, intent)} builds one directly; {@code leaveAndReturn(activity)} pauses, stops,
 * restarts and resumes it (the user went to system settings and back); {@code close()}
 * pauses/stops/destroys all built activities and stops the robot session's timers (call it in
 * @After).</li>
 * <li>Robot: {@code serve()} answers every new request the app published: owner check (DP 111
 * {@code 3b<rand><key>} → {@code 3c<rand><ownerReply>}), heartbeat ({@code 3d} → {@code 3e..01}),
 * combine-data query ({@code 6a99..} → {@code combineData}, by default {@link #emptyCombineData()},
 * on the stream), zone map ({@code 47AA<id>} → {@code zoneMaps.get(id)}, built with
 * {@code zoneMap(..)}, on the stream, when there is one), static map ({@code 12AA68} →
 * {@code staticMap}, built with {@code staticMap(..)}, when set), room name and
 * language ({@code 9299..} → DP 119 {@code 939900} + its model tag {@code 55aa01<01|02|03>});
 * {@code ownerReply} (1 = yours, 0 = in use);
 * {@code serveUntil(condition)} serves until the condition holds (e.g. the page became usable).
 * {@code report(dp, value)} / {@code report(json)} push DPs through the app's IDevListeners
 * (ints become range names for enum DPs 3/4; byte[] become hex) and update the cloud's DeviceBean;
 * {@code reply119(hex)} a DP 119 binary reply; {@code stream(type, payload)} a binary reply on
 * the transfer stream (13 bytes + SingleTransHeder framing, split in packets);
 * {@code bean()} the cloud's DeviceBean; {@code property(key)} a device property the cloud keeps
 * (e.g. "Info", "WifiList").</li>
 * <li>Reading: {@code sent()} every DP JSON the app published but the heartbeats, which a 5 s
 * wall-clock Timer sends, as many as the test's speed allows; {@code sentOn(dp)} the values
 * published on one DP (enum DPs as range names, e.g. "autoclean"); {@code lastSent(dp)}.</li>
 * <li>Looper: {@code settle()} runs the main looper until the app's threads stop posting;
 * {@code settleUntil(condition)} until it holds (fails after 10 s, or the seconds given).</li>
 * </ul>
 */
public final class VacuumRobot {
    public static final String LEGEE7 = "LEGEE7";
    public static final String LEGEE_D7 = "LEGEE_D7";
    public static final String LEGEE_D8 = "LEGEE_D8";
    public static final String EMAIL = "owner@example.com";
    public static final String PASSWORD = "Secret123";
    /** DP 3 range: index = the app's TASK_ code. */
    public static final String[] TASKS = {"autoclean", "scan", "coast", "spot", "home", "forward", "backward",
            "left", "right", "pause", "stop", "dummy1", "dummy2", "dummy3", "dummy4", "polish", "strong", "quick_map"};
    /** DP 4 range: index = the app's CLEAN_MODE_ code. */
    public static final String[] MODES = {"standard", "strong", "eco", "pet", "kitchen", "polish", "rug", "custom"};
    /** Stream data types (SingleTransHeder.nDataType) as LEGEE7 names them. */
    public static final int CURRENT_MAP = 1, ROBOT_POSTURE = 2, STATIC_MAP = 3, ENGINEERING = 4, RECORD_LIST = 5,
            RECORD = 6, ZONE_MAP = 7, LOG_DATA = 8, VOICE_DATA = 9, ROOM_DATA = 10, COMBINE_DATA = 11,
            SCHEDULE_VOICE_DATA = 12, ZONE_MAP_THUMB = 13;

    public final String model;
    public final String name;
    public final String devId;
    public int ownerReply = 1;
    /** What serve() streams for a combine-data query; a robot without maps by default. */
    public byte[] combineData = emptyCombineData();
    /** Zone maps by map ID that serve() streams for a {@code 47AA<id>} request (see zoneMap()). */
    public final Map<Integer, byte[]> zoneMaps = new HashMap<>();
    /** What serve() streams for the static (live) map request {@code 12AA68} (see staticMap()); none by default. */
    public byte[] staticMap;
    private int served;
    private int streamSN;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    private VacuumRobot(String model, String name, String devId) {
        this.model = model;
        this.name = name;
        this.devId = devId;
    }

    // ---- set-up through the SDK, as the app does it ----

    public static VacuumRobot pair(String model, String name) {
        CloudStandIn.reset();
        FamilyManager.getInstance().currentHomeBean = null;
        final Object[] box = new Object[1];
        ThingHomeSdk.getUserInstance().getRegisterEmailValidateCode("1", EMAIL, result(box));
        settle();
        ThingHomeSdk.getUserInstance().registerAccountWithEmail("1", EMAIL, PASSWORD, CloudStandIn.mailbox(EMAIL),
                new IRegisterCallback() {
                    @Override public void onSuccess(User user) { box[0] = user; }
                    @Override public void onError(String code, String error) { box[0] = code; }
                });
        settle();
        ThingHomeSdk.getUserInstance().loginWithEmail("1", EMAIL, PASSWORD, new ILoginCallback() {
            @Override public void onSuccess(User user) { box[0] = user; }
            @Override public void onError(String code, String error) { box[0] = code; }
        });
        settle();
        check(box[0] instanceof User, "sign-in failed: " + box[0]);
        List<String> rooms = new ArrayList<>(Arrays.asList("bedroom"));
        ThingHomeSdk.getHomeManagerInstance().createHome(PublicDef.getInstance().getHomeName(), 0, 0, "", rooms,
                new IThingHomeResultCallback() {
                    @Override public void onSuccess(HomeBean bean) { box[0] = bean; }
                    @Override public void onError(String code, String error) { box[0] = code; }
                });
        settle();
        final long homeId = ((HomeBean) box[0]).getHomeId();
        ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, new IThingActivatorGetToken() {
            @Override public void onSuccess(String token) { box[0] = token; }
            @Override public void onFailure(String code, String error) { box[0] = null; }
        });
        settle();
        ScanDeviceBean found = new ScanDeviceBean("uuid-" + name, "AA:BB:CC:00:00:01", "AA:BB:CC:00:00:01", 1);
        CloudStandIn.placeInRange(found);
        MultiModeActivatorBean activator = new MultiModeActivatorBean(found);
        activator.token = (String) box[0];
        activator.homeId = homeId;
        activator.ssid = "HomeWifi";
        activator.pwd = "wifipass";
        activator.timeout = 100000;
        ThingHomeSdk.getActivatorInstance().newMultiModeActivator().startActivator(activator,
                new IMultiModeActivatorListener() {
                    @Override public void onSuccess(DeviceBean bean) { box[0] = bean; }
                    @Override public void onFailure(int code, String msg, Object handle) { box[0] = msg; }
                });
        settle();
        check(box[0] instanceof DeviceBean, "pairing failed: " + box[0]);
        VacuumRobot robot = new VacuumRobot(model, name, ((DeviceBean) box[0]).getDevId());
        ThingHomeSdk.newDeviceInstance(robot.devId).renameDevice(name, result(box));
        robot.cloudLearns();
        settle();
        return robot;
    }

    /** A robot the app itself paired (the add-robot job), as the cloud then knows it; played the same way. */
    public static VacuumRobot paired(String model, DeviceBean bean) {
        VacuumRobot robot = new VacuumRobot(model, bean.getName(), bean.getDevId());
        robot.cloudLearns();
        return robot;
    }

    /** The product's schema and the robot's first DPs. */
    private void cloudLearns() {
        CloudStandIn.putSchema(devId, schema());
        Map<String, Object> dps = bean().getDps();
        dps.put("107", model + ",V1.0.0,MCU_V2.0,SN0001");
        dps.put("4", MODES[0]);
        dps.put("5", 0);
        dps.put("6", 80);
        dps.put("108", 5);
        dps.put("117", 0);
    }

    /** The product's data-point schema, with the types the app's parser (LEGEE) reads. */
    static Map<String, SchemaBean> schema() {
        Map<String, SchemaBean> schema = new HashMap<>();
        for (String dp : new String[]{"2", "101"}) schema.put(dp, new SchemaBean("bool", "{}"));
        for (String dp : new String[]{"5", "6", "16", "17", "108", "109", "110", "113", "114", "117", "120"}) {
            schema.put(dp, new SchemaBean("value", "{}"));
        }
        for (String dp : new String[]{"102", "103", "104", "105", "106", "111", "115", "116", "118", "119",
                "121", "122", "123", "124", "125", "126", "127", "128"}) {
            schema.put(dp, new SchemaBean("raw", "{}"));
        }
        schema.put("107", new SchemaBean("string", "{}"));
        schema.put("3", new SchemaBean("enum", range(TASKS)));
        schema.put("4", new SchemaBean("enum", range(MODES)));
        return schema;
    }

    private static String range(String[] names) {
        JSONObject property = new JSONObject();
        property.put("range", Arrays.asList(names));
        return property.toJSONString();
    }

    public DeviceBean bean() {
        return CloudStandIn.device(devId);
    }

    /** A device property the cloud keeps for the robot, read through the SDK (the error code if it fails). */
    public String property(String key) {
        final Object[] box = new Object[1];
        ThingHomeSdk.newDeviceInstance(devId).getDeviceProperty(new IPropertyCallback<Map>() {
            @Override public void onSuccess(Map map) { box[0] = map.get(key); }
            @Override public void onError(String code, String error) { box[0] = code; }
        });
        settle();
        return (String) box[0];
    }

    // ---- the app ----

    public MainActivity startMain() {
        final MainActivity main = start(MainActivity.class, null);
        settleUntil(() -> main.main_view_state == MainActivity.Main_View_State.Main_State_Init_Done);
        return main;
    }

    /** The list row of this robot, laid out as the screen shows it; null if it is not listed. */
    public View robotRow(MainActivity main) {
        return rowWithText(main.findViewById(R.id.list_view_legee7), name);
    }

    /** The row of a robot list whose device name is {@code text}, the list laid out; null if none. */
    static View rowWithText(ListView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.device_name);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Measures and lays out the list on a 1080 x 1920 screen, as the screen shows it. */
    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Taps this robot's row and returns the page the app opened for it (built and resumed). */
    public Activity tapRow(MainActivity main) {
        View row = robotRow(main);
        check(row != null, "robot row not listed");
        ListView list = main.findViewById(R.id.list_view_legee7);
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
        return next(main);
    }

    /** Builds and resumes (with window focus) the activity {@code from} started with an explicit class. */
    public Activity next(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until {@code from} has started a page and builds it as next does. For pages started
     * from a worker thread: a permission request left on Robolectric's list of started intents
     * would end a wait for any started intent before the page's own.
     */
    public Activity awaitNext(Activity from) {
        Activity[] next = new Activity[1];
        settleUntil(() -> (next[0] = next(from)) != null);
        return next[0];
    }

    /**
     * {@code page} comes back to the front after the page it started has closed: it runs the
     * pause and stop it had when covered, then restart, start and resume.
     */
    public void back(Activity page) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == page) {
                controller.pause().stop().restart().start().resume().windowFocusChanged(true);
            }
        }
        settle();
    }

    /**
     * Taps the row titled {@code title} (spaces around it aside) of the popup menu on top of the
     * screen (e.g. the D8 map page's menu); false if no popup shows that row enabled.
     */
    public static boolean tapMenuItem(String title) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        ListView list = top != null && top.getClass().getName().endsWith("PopupDecorView") ? listIn(top) : null;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getFirstVisiblePosition() + i;
            if (hasText(row, title) && row.isEnabled()) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
        }
        return false;
    }

    /** The first ListView in the view tree (the view itself, then its children depth first); null if none. */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        controller.setup().windowFocusChanged(true);
        settle();
        return controller.get();
    }

    /** The user leaves a built activity (e.g. for the system's settings) and comes back to it. */
    public void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
                settle();
                return;
            }
        }
        check(false, "activity not built by this fixture");
    }

    public void close() {
        EltadorApplication app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        if (app.activeLEGEEDevice != null) {
            app.activeLEGEEDevice.stopDevice();
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException | Error ignored) {
                // an activity that finished itself already went down
            }
        }
        controllers.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the robot ----

    /** Answers each request the app published since the last call (see the class comment). */
    public void serve() {
        List<String> all = CloudStandIn.publishedDps(devId);
        while (served < all.size()) {
            JSONObject dps = JSONObject.parseObject(all.get(served++));
            String hosting = dps.getString("111");
            String command = dps.getString("119");
            if (hosting != null && hosting.startsWith("3b")) {
                report("111", "3c" + hosting.substring(2, 4) + String.format(Locale.ENGLISH, "%02x", ownerReply));
            } else if (hosting != null && hosting.startsWith("3d")) {
                report("111", "3e" + hosting.substring(2, 4) + "01");
            } else if (command != null && command.startsWith("6a99")) {
                stream(COMBINE_DATA, combineData);
            } else if (command != null && command.toLowerCase(Locale.ENGLISH).startsWith("47aa")
                    && zoneMaps.containsKey(Integer.parseInt(command.substring(4, 6), 16))) {
                stream(ZONE_MAP, zoneMaps.get(Integer.parseInt(command.substring(4, 6), 16)));
            } else if ("12AA68".equalsIgnoreCase(command) && staticMap != null) {
                stream(STATIC_MAP, staticMap);
            } else if (command != null && command.startsWith("9299")) {
                reply119("939900" + modelTag());
            }
        }
        settle();
    }

    /** The model the robot names in its room-name reply (ConnectedLegee7Activity.checkDeviceType). */
    private String modelTag() {
        return "55aa01" + (LEGEE_D8.equals(model) ? "03" : LEGEE_D7.equals(model) ? "02" : "01");
    }

    /** Serves the app's requests (serve()) until the condition holds (10 s at most). */
    public void serveUntil(final BooleanSupplier condition) {
        settleUntil(() -> {
            serve();
            return condition.getAsBoolean();
        });
    }

    /**
     * Combine data of a robot with no saved map, no rooms, walls or zones, in the 2-byte layout
     * the app reads (Nice7ControlModuleBaseActivity.processCombineData, CurrentMapObj): offsets of
     * map info, rooms, walls, forbidden zones, then map info (current id 0, 0 maps) and the three
     * empty counts.
     */
    public static byte[] emptyCombineData() {
        return new byte[]{8, 0, 10, 0, 11, 0, 12, 0, 0, 0, 0, 0, 0};
    }

    /**
     * A zone map reply as LEGEE7 reads it (Legee7EltadorNewConfig.ProcessZoneMapDataNew): the
     * 0x55AA0345 tag, the docker at (dockerX, dockerY) in mm from the map origin, at 24 the
     * RunLengthHeader of a width x height block at cell (startX, startY), then (value, run)
     * pairs of the row-major cells (1 floor, 7 wall, 100 and above a room ID).
     */
    public static byte[] zoneMap(int dockerX, int dockerY, int startX, int startY, int width, int height, byte[] cells) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] head = MapData.cat(MapData.words(0x0345, 0x55aa, 0, 0, dockerX, dockerY, 0, 0, 0, 0, 0, 0),
                MapData.header(startX, startY, width, height, 0, 0));
        out.write(head, 0, head.length);
        for (int i = 0; i < cells.length; ) {
            int run = 1;
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 255) {
                run++;
            }
            out.write(cells[i]);
            out.write(run);
            i += run;
        }
        return out.toByteArray();
    }

    /**
     * A static (live) map reply as LEGEE7 reads it (Legee7EltadorNewConfig.addStaticMapData7): the
     * RunLengthHeader of a width x height block at cell (startX, startY) with the robot at (robotX,
     * robotY) in mm from the map origin, runs of at most 63 cells
     * of one value (0 unscanned, 1 floor, 4 track, 7 wall) in a byte each (value index in the top
     * two bits), then the byte sum of all before.
     */
    public static byte[] staticMap(int robotX, int robotY, int startX, int startY, int width, int height, byte[] cells) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] header = MapData.header(startX, startY, width, height, robotX, robotY);
        out.write(header, 0, header.length);
        for (int i = 0; i < cells.length; ) {
            int run = 1;
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 63) {
                run++;
            }
            out.write(Arrays.asList(0, 1, 4, 7).indexOf((int) cells[i]) << 6 | run);
            i += run;
        }
        return MapData.withSum(out.toByteArray());
    }

    public void report(String dp, Object value) {
        Map<String, Object> dps = new HashMap<>();
        dps.put(dp, value);
        report(dps);
    }

    public void report(Map<String, Object> values) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof byte[]) {
                value = HexStrUtils.bytesToHexString((byte[]) value);
            } else if (value instanceof Integer && ("3".equals(e.getKey()) || "4".equals(e.getKey()))) {
                value = ("3".equals(e.getKey()) ? TASKS : MODES)[(Integer) value];
            }
            json.put(e.getKey(), value);
        }
        report(json.toJSONString());
    }

    /** A DP report as the robot sends it, e.g. {"5":3,"6":50}. */
    public void report(String dpJson) {
        JSONObject json = JSONObject.parseObject(dpJson);
        DeviceBean bean = bean();
        if (bean != null) {
            bean.getDps().putAll(json.getInnerMap());
        }
        for (IDevListener listener : CloudStandIn.devListeners(devId)) {
            listener.onDpUpdate(devId, dpJson);
        }
        settle();
    }

    public void reply119(String hex) {
        report("119", hex);
    }

    /** A binary reply on the transfer stream, in packets of at most 200 payload bytes. */
    public void stream(int type, byte[] payload) {
        int size = 200;
        int count = Math.max(1, (payload.length + size - 1) / size);
        streamSN = (streamSN + 1) & 0xff;
        for (int i = 0; i < count; i++) {
            int length = Math.min(size, payload.length - i * size);
            byte[] packet = new byte[13 + SingleTransHeder.size + length];
            int p = 13;
            packet[p++] = 1;
            packet[p++] = (byte) type;
            packet[p++] = (byte) payload.length;
            packet[p++] = (byte) (payload.length >> 8);
            packet[p++] = (byte) length;
            packet[p++] = (byte) (length >> 8);
            packet[p++] = (byte) streamSN;
            packet[p++] = (byte) count;
            packet[p++] = (byte) i;
            System.arraycopy(payload, i * size, packet, p, length);
            for (IThingDataCallback<TransferDataBean> listener : CloudStandIn.transferDataListeners()) {
                listener.onSuccess(new TransferDataBean(devId, packet));
            }
        }
        settle();
    }

    // ---- what the app sent ----

    public List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String json : CloudStandIn.publishedDps(devId)) {
            if (!json.startsWith("{\"111\":\"3d")) {
                sent.add(json);
            }
        }
        return sent;
    }

    public List<String> sentOn(String dp) {
        List<String> values = new ArrayList<>();
        for (String json : sent()) {
            Object value = JSONObject.parseObject(json).get(dp);
            if (value != null) {
                values.add(value.toString());
            }
        }
        return values;
    }

    public String lastSent(String dp) {
        List<String> values = sentOn(dp);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    // ---- looper ----

    /** Runs the main looper until nothing more is posted for a short while (app threads included). */
    public static void settle() {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            looper.idle();
            looper.poll(30);
            if (looper.isIdle()) {
                looper.poll(120);
                if (looper.isIdle()) {
                    return;
                }
            }
        }
    }

    /** Runs the main looper, waiting for the app's threads, until the condition holds (10 s at most). */
    public static void settleUntil(BooleanSupplier condition) {
        settleUntil(condition, 10);
    }

    /** The same, for the app's longer wall-clock timers (e.g. a 10 s Bluetooth scan). */
    public static void settleUntil(BooleanSupplier condition, int seconds) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            check(System.nanoTime() < end, "condition not reached in " + seconds + " s");
            looper.poll(50);
        }
    }

    private static IResultCallback result(final Object[] box) {
        return new IResultCallback() {
            @Override public void onSuccess() { box[0] = Boolean.TRUE; }
            @Override public void onError(String code, String error) { box[0] = code; }
        };
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
