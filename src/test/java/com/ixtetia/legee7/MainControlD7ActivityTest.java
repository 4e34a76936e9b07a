package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "control" for a LEGEED7: the clean-mode pad on MainControlD7Activity, then start, stop and
 * the remote pad (forward, pause, home) on its map page MainMapD7Activity; an offline robot with a
 * Wi-Fi backup list gets the offline page with the networks it knows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlD7ActivityTest {
    private VacuumRobot robot;
    private EltadorApplication app;
    /** DP 116: not cleaning, no map, 1000 x 1000 cells of 50 (the app's default geometry). */
    static final String MAP_CONFIG = "00000000e803e8033200000000000000";

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Hall");
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void controlPadAndMapPageCommandsReachTheRobot() {
        robot.bean().getDps().put("116", MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        assertTrue(page instanceof MainControlD7Activity);
        View pad = page.findViewById(R.id.im_startclean);
        assertFalse(pad.isEnabled());
        robot.serveUntil(pad::isEnabled);
        assertEquals("Hall", ((TextView) page.findViewById(R.id.device_name)).getText().toString());

        // clean mode: the "strong" sector of the pad (image point 800,300)
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800 * scale, 300 * scale, 0));
        VacuumRobot.settle();
        assertEquals(VacuumRobot.MODES[1], robot.lastSent("4"));
        robot.report("4", 1);
        assertEquals(app.getString(app.activeLEGEEDevice.getCleanModeNameId(1)),
                ((TextView) page.findViewById(R.id.clean_mode)).getText().toString());

        // "next" opens the map page from a worker thread
        page.findViewById(R.id.btnnext).performClick();
        Activity map = robot.awaitNext(page);
        assertTrue(map instanceof MainMapD7Activity);
        robot.serveUntil(() -> ((MainMapD7Activity) map).view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);

        // start and stop on the map page
        map.findViewById(R.id.btnplay).performClick();
        VacuumRobot.settle();
        assertEquals("autoclean", robot.lastSent("3"));
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        map.findViewById(R.id.btnstop).performClick();
        VacuumRobot.settle();
        assertEquals("stop", robot.lastSent("3"));
        robot.report("{\"3\":\"stop\",\"108\":7}");

        // remote pad: open it, hold "forward", release: forward, then pause; then "home" (the
        // pad's home takes no second-long pause between taps, the map page's home button does)
        View remote = map.findViewById(R.id.btnremote);
        remote.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remote.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        View forward = map.findViewById(R.id.btn_forwardRemote);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        VacuumRobot.settle();
        assertEquals("forward", robot.lastSent("3"));
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        VacuumRobot.settleUntil(() -> "pause".equals(robot.lastSent("3")));
        map.findViewById(R.id.btnhomeRemote).performClick();
        VacuumRobot.settle();
        assertEquals("home", robot.lastSent("3"));
    }

    @Test
    public void offlineRobotListsTheWifiNetworksItKnows() {
        // the robot keeps a Wi-Fi backup list (device attribute bit 12), saved as pairing saves it
        robot.bean().setDevAttribute(0x1000);
        ThingHomeSdk.newDeviceInstance(robot.devId).saveDeviceProperty("WifiList", "HomeWifi/wifipass",
                new IResultCallback() {
                    @Override public void onSuccess() { }
                    @Override public void onError(String code, String error) { }
                });
        robot.bean().setCloudOnline(false);
        Activity page = robot.tapRow(robot.startMain());
        VacuumRobot.settleUntil(() -> offlinePage() != null);
        String text = ((TextView) offlinePage().findViewById(R.id.err_message)).getText().toString();
        assertTrue(text, text.startsWith(app.getString("A9900T03")) && text.endsWith(":\nHomeWifi/wifipass"));
        assertFalse(page.findViewById(R.id.im_startclean).isEnabled());
        // "add Wi-Fi" goes back to the list to add the robot again
        offlinePage().findViewById(R.id.tvAddWifi).performClick();
        assertTrue(app.bAddRobotFromDevicePage);
        assertTrue(page.isFinishing());
    }

    @Test
    public void twoStackedFaultDialogsBothCloseOnOk() {
        robot.bean().getDps().put("116", MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(page.findViewById(R.id.im_startclean)::isEnabled);
        page.findViewById(R.id.btnnext).performClick();
        Activity map = robot.awaitNext(page);
        robot.serveUntil(() -> ((MainMapD7Activity) map).view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);

        // robot status 5 (stuck), then 13 (bumper stuck): each opens its own fault dialog
        robot.report("5", 5);
        robot.report("5", 13);
        Dialog stuck = FirmwarePromptTest.prompt(app.getString("A5-401A06"));
        Dialog bumper = FirmwarePromptTest.prompt(app.getString("A5-401A01"));
        assertTrue(stuck != null && bumper != null);
        // OK on the newer one, then on the one under it: both close
        bumper.findViewById(R.id.llSure).performClick();
        stuck.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertFalse(bumper.isShowing());
        assertFalse(stuck.isShowing());
    }

    @Test
    public void errorCodeShowsOnceAndBlocksModeTaps() {
        robot.bean().getDps().put("116", MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        View pad = page.findViewById(R.id.im_startclean);
        robot.serveUntil(pad::isEnabled);
        String text = app.getString("A9900T02") + " 0x1a";
        robot.report("117", 26);
        Dialog error = FirmwarePromptTest.prompt(text);
        assertNotNull("error shown with its code", error);
        error.findViewById(R.id.llSure).performClick();
        robot.report("117", 26);
        assertNull("shown once, not on every update", FirmwarePromptTest.prompt(text));
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800 * scale, 300 * scale, 0));
        VacuumRobot.settle();
        assertNull("no mode change during the error", robot.lastSent("4"));
    }

    @Test
    public void backKeyStopsTheRobotLikeTheBackButton() {
        robot.bean().getDps().put("116", MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(page.findViewById(R.id.im_startclean)::isEnabled);
        MainControl7ActivityTest.assertBackKeyLeaves(robot, page);
    }

    private static Dialog offlinePage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tvAddWifi) != null) {
                return dialog;
            }
        }
        return null;
    }
}
