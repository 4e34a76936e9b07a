package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calverex.smart.home.sdk.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * Job "control" for a LEGEE7 (MainControl7Activity, then its map page MainMap7Activity for the
 * start/stop/home and remote pad): the owner check, the commands sent, status reports on screen;
 * a robot that refuses the owner check and an offline robot.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControl7ActivityTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Kitchen");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void ownerCheckPassesAndCommandsReachTheRobot() {
        Activity page = robot.tapRow(robot.startMain());
        assertTrue(page instanceof MainControl7Activity);
        View pad = page.findViewById(R.id.im_startclean);
        // the app asks for the robot with this phone's key: 3b<rand><key>
        assertTrue(robot.lastSent("111").matches("3b[0-9a-f]{2}" + String.format(Locale.ENGLISH, "%04x", app.nUniKey)));
        assertFalse("not usable before the robot answers", pad.isEnabled());
        robot.serveUntil(pad::isEnabled);
        assertEquals("Kitchen", ((TextView) page.findViewById(R.id.device_name)).getText().toString());

        // clean mode: the user taps the "strong" sector of the mode dial (image point 758,300)
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 758 * scale, 300 * scale, 0));
        VacuumRobot.settle();
        assertEquals(VacuumRobot.MODES[1], robot.lastSent("4"));
        robot.report("4", 1);
        assertEquals(app.getString(app.activeLEGEEDevice.getCleanModeNameId(1)),
                ((TextView) page.findViewById(R.id.clean_mode)).getText().toString());
        // an error report is shown with its code
        robot.report("117", 26);
        assertEquals(app.getString("A9900T02") + " 0x1a", MapFixtures.dialogText());

        // start, stop and home on the map page, which the "next" button opens
        page.findViewById(R.id.btnnext).performClick();
        Activity map = robot.awaitNext(page);
        assertTrue(map instanceof MainMap7Activity);
        robot.serveUntil(() -> ((MainMap7Activity) map).view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);
        map.findViewById(R.id.btnplay).performClick();
        VacuumRobot.settle();
        assertEquals("autoclean", robot.lastSent("3"));
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        map.findViewById(R.id.btnstop).performClick();
        VacuumRobot.settle();
        assertEquals("stop", robot.lastSent("3"));
        robot.report("{\"3\":\"stop\",\"108\":7}");
        map.findViewById(R.id.btnhome).performClick();
        VacuumRobot.settle();
        assertEquals("home", robot.lastSent("3"));
        robot.report("{\"3\":\"home\",\"108\":4}");
        robot.report("108", 5); // docked

        // remote pad: open it, hold "forward", release: forward, then pause
        View remote = map.findViewById(R.id.btnremote);
        remote.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remote.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        View forward = map.findViewById(R.id.btn_forwardRemote);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        VacuumRobot.settle();
        assertEquals("forward", robot.lastSent("3"));
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        VacuumRobot.settleUntil(() -> "pause".equals(robot.lastSent("3")));
    }

    @Test
    public void errorCodeShowsOneDialogAndBlocksModeChanges() {
        Activity page = robot.tapRow(robot.startMain());
        View pad = page.findViewById(R.id.im_startclean);
        robot.serveUntil(pad::isEnabled);
        // the error code on two status reports: one dialog
        robot.report("117", 26);
        robot.report("117", 26);
        String text = app.getString("A9900T02") + " 0x1a";
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView message = d.findViewById(R.id.err_message);
            return message != null && text.contentEquals(message.getText());
        }).count());
        // a tap on the "strong" sector sends no mode during the error
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 758 * scale, 300 * scale, 0));
        VacuumRobot.settle();
        assertNull(robot.lastSent("4"));
    }

    @Test
    public void backKeyStopsTheRobotLikeTheBackButton() {
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(page.findViewById(R.id.im_startclean)::isEnabled);
        assertBackKeyLeaves(robot, page);
    }

    /** The back key on a ready control page finishes it and stops listening to the robot. */
    static void assertBackKeyLeaves(VacuumRobot robot, Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertTrue("the robot is no longer listened to", CloudStandIn.devListeners(robot.devId).isEmpty());
    }

    @Test
    public void robotInUseByAnotherPhoneShowsInUse() {
        Activity page = robot.tapRow(robot.startMain());
        robot.ownerReply = 0;
        robot.serveUntil(() -> app.getString("A500T10").equals(MapFixtures.dialogText()));
        assertFalse(page.findViewById(R.id.im_startclean).isEnabled());
        assertNull("no command after the refusal", robot.lastSent("119"));
    }

    @Test
    public void offlineRobotShowsOfflineMessage() {
        robot.bean().setCloudOnline(false);
        Activity page = robot.tapRow(robot.startMain());
        VacuumRobot.settleUntil(() -> app.getString("A9900T01").equals(MapFixtures.dialogText()));
        assertTrue("no owner check with an offline robot", robot.sent().isEmpty());
        assertFalse(page.findViewById(R.id.im_startclean).isEnabled());
    }
}
