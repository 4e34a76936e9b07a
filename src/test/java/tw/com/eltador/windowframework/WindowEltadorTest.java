package tw.com.eltador.windowframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.eltador.windowframework.WindowRobot.NEW_HEARTBEAT;
import static tw.com.eltador.windowframework.WindowRobot.READ_MODEL;
import static tw.com.eltador.windowframework.WindowRobot.await;
import static tw.com.eltador.windowframework.WindowRobot.frame;
import static tw.com.eltador.windowframework.WindowRobot.text;
import static tw.com.eltador.windowframework.WindowRobot.withXor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The window robot's receive path: frames that reach the app split across BLE notifications are
 * joined, checked and parsed by WindowEltador, which tells its listener the robot's state and data.
 * The robot is linked the way the app links it (BLEManager with the active robot).
 */
@RunWith(RobolectricTestRunner.class)
public class WindowEltadorTest {
    WindowRobot robot;
    WindowEltador eltador;
    final List<WindowEltador.Eltador_State> states = new CopyOnWriteArrayList<>();
    final List<String> reports = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        WindowRobot.restartFramework();
    }

    @After
    public void tearDown() {
        if (robot != null) {
            robot.leave();
        }
        if (eltador != null) {
            eltador.stopDevice();
        }
    }

    /** The app links the robot as it does when the user opens it from the robot list. */
    void link(WindowEltador.EltadorModel model, String address) {
        robot = new WindowRobot(address, WindowEltador.getFullModelString(model));
        eltador = WindowEltadorManager.getInstance().createDevice(model, robot.name, address);
        eltador.setListener(new ELTADORDeviceListener() {
            @Override
            public void deviceStateUpdate(WindowEltador device, WindowEltador.Eltador_State state) {
                states.add(state);
            }

            @Override
            public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int sn) {
                reports.add(device.eltadorAutoMode + (device.isCleanModeUpdate() ? " mode" : "")
                        + (device.isOTAMcuUpdate() ? " packet " + device.data_packet_no : ""));
            }
        });
        BLEManager.getInstance().setActiveDevice(eltador);
        BLEManager.getInstance().startActiveDevice();
    }

    @Test
    public void splitFramesBringNewModelRobotToInitDoneAndReportItsData() throws Exception {
        link(WindowEltador.EltadorModel.Model_R3, "AA:BB:CC:DD:EE:01");
        await("notifications enabled", () -> robot.notifying);

        // A stray byte, then the heartbeat in pieces of 3 bytes: the app asks for the model.
        robot.send("00" + NEW_HEARTBEAT, 3);
        await("model query", () -> robot.written.contains(READ_MODEL));

        // The model reply (model, firmware, voice revision) with a status frame in the same
        // notifications; before them a status frame whose XOR byte is wrong (00, not 52), which
        // is dropped.
        String reply = frame("10000000" + text("ELTADOR-R3\nV1.0.2\n3"));
        String status = withXor("535001100045");
        robot.send("53500410004500" + reply + status, 5);
        await("init done", () -> states.contains(WindowEltador.Eltador_State.Eltador_Init_Done));
        robot.keepBeating(NEW_HEARTBEAT);
        assertEquals("V1.0.2", eltador.hardwareVersion);
        assertTrue(eltador.isDeviceReady());
        // Status byte 2 = 1 (right, no cloth), byte 3 = 0x10 (Z path).
        await("status report", () -> reports.contains("Eltador_Auto_Right mode"));
        assertTrue(eltador.bUseZTypeAnimation);
        assertTrue(eltador.isWorking());
        assertFalse(reports.contains("Eltador_Auto_Top mode"));

        // The robot asks for audio packet 0x0102.
        robot.send(frame("E0010000" + "0102"), 4);
        await("packet request", () -> reports.contains("Eltador_Auto_Right packet 258"));
    }

    @Test
    public void modelReplyWithAWordForWorkModeStillBringsInitDoneAndLaterFrames() throws Exception {
        link(WindowEltador.EltadorModel.Model_R3, "AA:BB:CC:DD:EE:04");
        await("notifications enabled", () -> robot.notifying);
        robot.answer(READ_MODEL, frame("10000000" + text("ELTADOR-R3\nV1.0.2\n3\nauto")));
        robot.send(NEW_HEARTBEAT, 20);
        await("init done", () -> states.contains(WindowEltador.Eltador_State.Eltador_Init_Done));
        robot.keepBeating(NEW_HEARTBEAT);
        robot.send(withXor("535001100045"), 20);
        await("status report", () -> reports.contains("Eltador_Auto_Right mode"));
    }

    @Test
    public void oldModelRobotIsCheckedWithOldFormatQueries() throws Exception {
        link(WindowEltador.EltadorModel.Model_388, "AA:BB:CC:DD:EE:02");
        await("notifications enabled", () -> robot.notifying);
        robot.answer("53F100000045E7", withXor("53F1A3880045"));
        robot.answer("53F000000045E6", withXor("53F0010203" + "45"));
        robot.send(NEW_HEARTBEAT, 20);
        await("init done", () -> states.contains(WindowEltador.Eltador_State.Eltador_Init_Done));
        assertEquals(List.of("53F100000045E7", "53F000000045E6"), robot.written);
        assertEquals("010203", eltador.hardwareVersion);
    }

    @Test
    public void robotOfAnotherModelFailsInitAndTheListenerHearsIt() throws Exception {
        link(WindowEltador.EltadorModel.Model_R3, "AA:BB:CC:DD:EE:03");
        await("notifications enabled", () -> robot.notifying);
        robot.answer(READ_MODEL, frame("10000000" + text("ELTADOR-2S\nV2.0.0\n1")));
        robot.send(NEW_HEARTBEAT, 20);
        await("init fail", () -> states.contains(WindowEltador.Eltador_State.Eltador_Init_Fail));
        assertEquals(WindowEltador.Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail, eltador.eltadorFailState);
        assertFalse(eltador.isDeviceReady());
        assertFalse(eltador.getDeviceStatus());
    }

    @Test
    public void pairedRobotListSurvivesRestartOfTheApp() throws Exception {
        WindowEltadorManager manager = WindowEltadorManager.getInstance();
        manager.loadDevice();
        manager.addDevice(manager.createDevice(WindowEltador.EltadorModel.Model_S5PRO, "Kitchen", "11:22:33:44:55:01"));
        manager.addDevice(manager.createDevice(WindowEltador.EltadorModel.Model_198, "Hall", "11:22:33:44:55:02"));
        manager.addDevice(manager.createDevice(WindowEltador.EltadorModel.Model_R3, "Study", "11:22:33:44:55:03"));
        manager.deleteDevice(manager.getDevice(0));
        // Paired again under a new name: the same robot, not a second one.
        manager.addDevice(manager.createDevice(WindowEltador.EltadorModel.Model_198, "Hall 2", "11:22:33:44:55:02"));

        WindowRobot.restartFramework();
        WindowEltadorManager restarted = WindowEltadorManager.getInstance();
        restarted.loadDevice();
        assertEquals(2, restarted.getWindowEltadorDeviceCount());
        WindowEltador study = restarted.getWindowEltadorDevice(0);
        WindowEltador hall = restarted.getWindowEltadorDevice(1);
        assertEquals("Study 11:22:33:44:55:03 Model_R3", study.name + " " + study.macAddress + " " + study.eltadorModel);
        assertEquals("Hall 2 11:22:33:44:55:02 Model_198", hall.name + " " + hall.macAddress + " " + hall.eltadorModel);
        // Restored robots carry their model's abilities.
        assertTrue(study.bSupportNewHardwareModelInfo && study.bCircleDevice);
    }
}
