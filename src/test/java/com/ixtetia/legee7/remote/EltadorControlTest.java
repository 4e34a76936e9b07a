package com.ixtetia.legee7.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.windowframework.WindowRobot.NEW_HEARTBEAT;
import static tw.com.eltador.windowframework.WindowRobot.READ_MODEL;
import static tw.com.eltador.windowframework.WindowRobot.await;
import static tw.com.eltador.windowframework.WindowRobot.frame;
import static tw.com.eltador.windowframework.WindowRobot.withXor;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.RobotList;
import com.ixtetia.legee7.remote.EltadorControlModuleBaseActivity.Eltador_Control_View_State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.EltadorUtils;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;
import tw.com.eltador.windowframework.WindowRobot;

/**
 * Window-robot control: the screen MainActivity opens for a paired robot, with the robot linked
 * the way MainActivity links it, and the firmware upgrade it offers from what the maker's web
 * server publishes (webserver.DocumentServer). The robot answers only over Bluetooth
 * (WindowRobot). Screen types stay out of this class's signatures (lambdas included): surefire
 * reads them before Robolectric's loader, which alone holds the AndroidX classes.
 */
@RunWith(RobolectricTestRunner.class)
public class EltadorControlTest {
    static final String OLD_HEARTBEAT = withXor("53400F000045");

    EltadorApplication app;
    WindowRobot robot;
    ActivityController<?> controller;
    /** The screen opened from the control screen, if any. */
    ActivityController<?> opened;

    @Before
    public void setUp() throws Exception {
        WindowRobot.restartFramework();
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (robot != null) {
            robot.leave();
        }
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BLEManager.getInstance().stopActiveDevice();
    }

    /** A robot paired earlier, in the list under that name. */
    void paired(WindowEltador.EltadorModel model, String name, String address) {
        WindowEltadorManager manager = WindowEltadorManager.getInstance();
        manager.loadDevice();
        manager.addDevice(manager.createDevice(model, name, address));
    }

    /** The user opens the app and taps the robot's row; the robot's screen opens. */
    Activity openFromList(String rows, int row) throws Exception {
        Activity main = (Activity) RobotList.open().get();
        assertEquals(rows, RobotList.rowNames(main));
        RobotList.tapRow(main, row);
        controller = RobotList.launch(RobotList.next(main));
        return (Activity) controller.get();
    }

    /**
     * The robot's screen started at once, for the cases where it cannot be reached: the robot is
     * made active and linked as MainActivity.showEltadorDevicePage does.
     */
    Activity open(Class<? extends Activity> screen, WindowEltador.EltadorModel model) {
        paired(model, "Living room", robot.address);
        app.setActiveEltadorDevice(WindowEltadorManager.getInstance().getDevice(0));
        BLEManager.getInstance().setActiveDevice(app.activeEltadorDevice);
        BLEManager.getInstance().startActiveDevice();
        controller = Robolectric.buildActivity(screen).setup();
        return (Activity) controller.get();
    }

    /**
     * A finger on the view and off again, a second after the last accepted tap. The screens drop
     * taps less than a second apart by the wall clock, which the test does not wait for: the last
     * accepted tap is moved a second back instead.
     */
    static void tap(Activity screen, int id) {
        ((EltadorAppCompatActivity) screen).lastClickTime -= 1001;
        View view = screen.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Eltador_Control_View_State state(Activity screen) {
        return ((EltadorControlModuleBaseActivity) screen).view_state;
    }

    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void controlScreenSendsTheUsersCommandsAndFollowsTheRobotsStatus() throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:01", "ELTADOR-298");
        paired(WindowEltador.EltadorModel.Model_298, "Living room", robot.address);
        Activity screen = openFromList("-;Living room;", 1);
        assertEquals(EltadorMainControlActivity.class, screen.getClass());
        // Until the robot has answered, the screen waits for it and offers no control.
        assertEquals(Eltador_Control_View_State.Eltador_Control_Check_Device_Status, state(screen));
        assertTrue(((EltadorAppCompatActivity) screen).isProgress());
        assertFalse(screen.findViewById(R.id.iv_auto_left).isEnabled());

        await("notifications enabled", () -> robot.notifying);
        robot.send(OLD_HEARTBEAT, 20);
        await("main job", () -> state(screen) == Eltador_Control_View_State.Eltador_Control_Do_Main_Job);
        robot.keepBeating(OLD_HEARTBEAT);
        assertFalse(((EltadorAppCompatActivity) screen).isProgress());
        assertTrue(screen.findViewById(R.id.iv_auto_left).isEnabled());
        assertTrue(screen.findViewById(R.id.setting).isEnabled());

        tap(screen, R.id.iv_auto_left);
        assertEquals(app.getString("C101T09"), text(screen, R.id.mode_tip));
        assertFalse(screen.findViewById(R.id.iv_auto_top).isEnabled());
        tap(screen, R.id.iv_stop);
        assertTrue(screen.findViewById(R.id.iv_auto_top).isEnabled());
        tap(screen, R.id.iv_remote);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remote_page).getVisibility());
        tap(screen, R.id.btn_forwardRemote);
        tap(screen, R.id.btnwaterRemote);
        assertEquals(List.of("53020000004514", "53040000004512", "53070000004511", "530B000000451D"), robot.written);

        // The robot reports it cleans from the top down (byte 2 = 4), water on, Z path (0x11).
        robot.send(withXor("535004110045"), 4);
        await("status shown", () -> app.getString("C101T10").equals(text(screen, R.id.mode_tip)));
        assertTrue(screen.findViewById(R.id.iv_auto_top).isEnabled());
        assertFalse(screen.findViewById(R.id.iv_auto_left).isEnabled());
        assertEquals(R.drawable.icon_water_spray_on, image(screen.findViewById(R.id.ivWaterSwitch)));

        // The robot has finished: the user reads it, the robot hears it was seen, the screen is idle.
        robot.send(withXor("534001000045"), 7);
        await("job finished shown", () -> app.getString("C100T07").equals(RobotList.message(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("53060000004510", robot.written.get(robot.written.size() - 1));
        assertTrue(screen.findViewById(R.id.iv_auto_left).isEnabled());
        assertTrue(screen.findViewById(R.id.iv_auto_right).isEnabled());

        // The robot goes out of reach: the screen shows it offline and says so.
        robot.drop();
        assertOffline(screen);
    }

    void assertOffline(Activity screen) throws InterruptedException {
        await("offline", () -> state(screen) == Eltador_Control_View_State.Eltador_Control_Device_Offline);
        assertFalse(screen.findViewById(R.id.iv_auto_left).isEnabled());
        assertFalse(screen.findViewById(R.id.setting).isEnabled());
        assertEquals(R.drawable.eltador_offline, image(screen.findViewById(R.id.im_start_ani)));
        assertEquals(app.getString(R.string.devicedisconnected), RobotList.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void videoLoadedAfterTheRobotLeftStaysStopped() throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:05", "ELTADOR-298");
        paired(WindowEltador.EltadorModel.Model_298, "Living room", robot.address);
        Activity screen = openFromList("-;Living room;", 1);
        await("notifications enabled", () -> robot.notifying);
        robot.send(OLD_HEARTBEAT, 20);
        await("main job", () -> state(screen) == Eltador_Control_View_State.Eltador_Control_Do_Main_Job);
        robot.keepBeating(OLD_HEARTBEAT);

        // The robot goes out of reach before the screen's video has loaded.
        VideoView video = screen.findViewById(R.id.im_start_video);
        robot.drop();
        assertOffline(screen);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test
    public void robotOutOfReachLeavesTheScreenOfflineAfterTwoMoreTries() throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:02", "ELTADOR-198");
        robot.inReach = false;
        Activity screen = open(EltadorMainControlActivity.class, WindowEltador.EltadorModel.Model_198);
        assertEquals(Eltador_Control_View_State.Eltador_Control_Check_Device_Status, state(screen));
        assertOffline(screen);
        assertEquals(3, robot.linkRequests());
    }

    @Test
    public void phoneBluetoothOffLeavesTheScreenOfflineWithoutLinking() throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:03", "ELTADOR-198");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity screen = open(EltadorMainControlActivity.class, WindowEltador.EltadorModel.Model_198);
        assertOffline(screen);
        assertEquals(0, robot.linkRequests());
    }

    @Test
    public void s6ControlAsksTheSoakLevelSendsTheCleaningFaceAndFollowsStatus() throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:04", "ELTADOR-S6 Pro");
        paired(WindowEltador.EltadorModel.Model_298, "Living room", "C0:FF:EE:00:00:05");
        paired(WindowEltador.EltadorModel.Model_S6PRO, "Bedroom", robot.address);
        Activity screen = openFromList("-;Living room;Bedroom;", 2);
        assertEquals(S5EltadorMainControlActivity.class, screen.getClass());
        assertEquals("Bedroom", text(screen, R.id.toolbar_title));
        await("notifications enabled", () -> robot.notifying);
        // Idle with its water off, the robot beats and gives its model when asked.
        robot.answer(READ_MODEL, frame("10000000" + WindowRobot.text("ELTADOR-S6Pro\nV1.0.1\n2")));
        robot.send(withXor("535000000045") + NEW_HEARTBEAT, 20);
        await("main job", () -> state(screen) == Eltador_Control_View_State.Eltador_Control_Do_Main_Job);
        robot.keepBeating(NEW_HEARTBEAT);
        assertEquals(R.drawable.icon_water_spray_off, image(screen.findViewById(R.id.ivWaterSwitch)));

        // The user turns the water on at the robot; the screen follows.
        robot.send(withXor("535000010045"), 20);
        await("water on", () -> image(screen.findViewById(R.id.ivWaterSwitch)) == R.drawable.icon_water_spray_on);

        // Cloth face, then auto top: with water on, the soak level is asked first (the bundled
        // function info covers every region and firmware from V1.0.0).
        tap(screen, R.id.ivFaceCloth);
        assertEquals(app.getString("C101T18"), text(screen, R.id.tvFaceLabel));
        tap(screen, R.id.iv_auto_top);
        Dialog soak = ShadowDialog.getLatestDialog();
        assertEquals(app.getString("C102T01"), text(soak, R.id.msg_title));
        soak.findViewById(R.id.llSure).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Level 1 goes as 0, the cloth face as 0x10.
        assertEquals(List.of(READ_MODEL, "53011000004507"), robot.written);

        // The robot reports auto top on its cloth face (water 0x01, Z 0x10, cloth 0x40).
        robot.send(withXor("535004510045"), 3);
        await("auto top shown", () -> app.getString("C101T10").equals(text(screen, R.id.mode_tip)));
        assertTrue(screen.findViewById(R.id.iv_auto_top).isEnabled());
        assertFalse(screen.findViewById(R.id.iv_auto_right).isEnabled());

        tap(screen, R.id.iv_stop);
        tap(screen, R.id.iv_remote);
        tap(screen, R.id.btn_leftRemote);
        assertEquals(List.of(READ_MODEL, "53011000004507", "53040000004512", WindowRobot.withXor("530910000045")),
                robot.written);
    }

    /** A paired 2S opened from the list, linked, its model and version read, and idle. */
    Activity openReady2S(String name, String firmware) throws Exception {
        robot = new WindowRobot("C0:FF:EE:00:00:06", "ELTADOR-2S");
        paired(WindowEltador.EltadorModel.Model_2S, name, robot.address);
        Activity screen = openFromList("-;" + name + ";", 1);
        assertEquals(EltadorMainControlActivity.class, screen.getClass());
        await("notifications enabled", () -> robot.notifying);
        robot.answer(READ_MODEL, frame("10000000" + WindowRobot.text("ELTADOR-2S\n" + firmware + "\n2")));
        robot.send(withXor("535000000045") + NEW_HEARTBEAT, 20);
        await("main job", () -> state(screen) == Eltador_Control_View_State.Eltador_Control_Do_Main_Job);
        robot.keepBeating(NEW_HEARTBEAT);
        return screen;
    }

    @Test
    public void settingsShowTheFirmwareVersionAndKeepTheNewName() throws Exception {
        Activity screen = openReady2S("Kitchen", "V1.0.3");
        tap(screen, R.id.setting);
        opened = RobotList.launch(RobotList.next(screen));
        Activity settings = (Activity) opened.get();
        assertEquals(EltadorDeviceSettingActivity.class, settings.getClass());
        assertEquals("Kitchen", text(settings, R.id.tvName));
        assertEquals("V1.0.3", text(settings, R.id.versionNum));
        await("status read", () -> settings.findViewById(R.id.reset).isEnabled());

        // An empty name is refused; a new one is shown and kept in the paired list.
        tap(settings, R.id.tvRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("");
        rename.findViewById(R.id.llSure).performClick();
        assertEquals(app.getString("A5-300A47"), text(rename, R.id.tvMsg));
        ((EditText) rename.findViewById(R.id.name_edit)).setText("Study");
        rename.findViewById(R.id.llSure).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(rename.isShowing());
        assertEquals("Study", text(settings, R.id.tvName));

        // The app started again reads the robot under its new name.
        BLEManager.getInstance().stopActiveDevice();
        WindowRobot.restartFramework();
        WindowEltadorManager.getInstance().loadDevice();
        assertEquals(1, WindowEltadorManager.getInstance().getWindowEltadorDeviceCount());
        assertEquals("Study", WindowEltadorManager.getInstance().getDevice(0).name);
        assertEquals(robot.address, WindowEltadorManager.getInstance().getDevice(0).macAddress);
    }

    @Test
    public void helpListsTheModelsPagesAndOpensThem() throws Exception {
        Activity screen = openReady2S("Kitchen", "V1.0.3");
        tap(screen, R.id.help);
        opened = RobotList.launch(RobotList.next(screen));
        Activity help = (Activity) opened.get();
        assertEquals(EltadorInstructionActivity.class, help.getClass());
        ListView list = help.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("FAQ", list.getAdapter().getItem(0));

        // A help page of the robot's model, in the app's language.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<?> page = RobotList.launch(RobotList.next(help));
        WebView web = ((Activity) page.get()).findViewById(R.id.webView1);
        assertEquals(app.activeEltadorDevice.sFWInfoURL + "help/faq.php?ext="
                + app.getCurrentLanguageExt(), shadowOf(web).getLastLoadedUrl());
        page.pause().stop().destroy();
    }

    /** The frame that carries one packet of the firmware (EltadorDeviceSettingActivity.sendFWPacket). */
    static String packet(byte[] firmware, int number) {
        int start = number * WindowEltador.ELTADOR_OTA_MAX_PACKET;
        byte[] bytes = Arrays.copyOfRange(firmware, start, Math.min(firmware.length, start + WindowEltador.ELTADOR_OTA_MAX_PACKET));
        return withXor(String.format(Locale.US, "55AA%04XD0010000%04X", 6 + bytes.length, number)
                + EltadorUtils.toHexString(bytes));
    }

    @Test
    public void olderFirmwareIsOfferedTheUpgradeAndSentPacketByPacket() throws Exception {
        webserver.DocumentServer.start();
        Activity screen = openReady2S("Kitchen", "V1.0.2");
        // The server publishes V1.0.3 for the 2S: the user is asked to upgrade.
        await("upgrade prompt", () -> app.getString("A5-300A31").equals(RobotList.message(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        opened = RobotList.launch(RobotList.next(screen));
        Activity settings = (Activity) opened.get();
        assertEquals(EltadorDeviceSettingActivity.class, settings.getClass());
        await("download asked", () -> app.getString("A5-300A30").equals(RobotList.message(ShadowDialog.getLatestDialog())));

        // The robot hears the file's length and CRC32, then asks for each packet once it has the one before.
        byte[] firmware = Files.readAllBytes(Paths.get("stubs/webserver/documents/app_document/ELTADOR2S/FW_OTA/ELTADOR2S_V1.0.3.bin"));
        CRC32 crc = new CRC32();
        crc.update(firmware);
        String[] sent = {withXor(String.format(Locale.US, "55AA000CD0000000%08X%08X", firmware.length, crc.getValue()))};
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        for (int number = 0; number * WindowEltador.ELTADOR_OTA_MAX_PACKET < firmware.length; number++) {
            await("sent " + number, () -> String.join("", robot.written).endsWith(sent[0]));
            robot.send(frame(String.format(Locale.US, "D0010000%04X", number)), 20);
            sent[0] += packet(firmware, number);
        }
        await("all packets sent", () -> String.join("", robot.written).endsWith(sent[0]));
        robot.send(frame("D0020100"), 20);
        await("upgrade done", () -> app.getString("A5-300A36").equals(RobotList.message(ShadowDialog.getLatestDialog())));
    }
}
