package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "control" for a LEGEED8 (MainMapD8Activity: control and live map in one) on its LuLu wash
 * station (DP 107 feature version V2.0, DP 105 status block: robot status, on station, hours,
 * minutes, percent, tanks, clean state): clean mode, the LuLu wash command 789902 and its ack
 * (0x79), start, stop, the remote pad from the menu. Then the rules around them: an error report,
 * a stop while the station washes, a remote command during a clean, the custom mode levels.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapD8ActivityTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Study");
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
        robot.bean().getDps().put("107", "LEGEE_D8,V1.0.0,L1.0_V2.0,SN0001");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        robot.bean().getDps().put("105", "0001000000010101");
    }

    @After
    public void tearDown() {
        robot.close();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Opens the clean-mode pad (if closed) and taps it at this point of its 1080 x 1080 image. */
    private static void tapModePad(Activity page, int x, int y) {
        if (page.findViewById(R.id.device_page_view_layout).getVisibility() != View.VISIBLE) {
            touch(page.findViewById(R.id.layout_cleanmode), MotionEvent.ACTION_UP);
        }
        View pad = page.findViewById(R.id.im_startclean);
        assertTrue("the pad is open", pad.isShown());
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
        VacuumRobot.settle();
    }

    private MainMapD8Activity openReady() {
        MainMapD8Activity map = (MainMapD8Activity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> map.view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);
        return map;
    }

    /** Opens the page's menu and taps this item. */
    static void tapMenu(Activity page, int itemId) {
        page.findViewById(R.id.ivMenu).performClick();
        VacuumRobot.settle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = VacuumRobot.listIn(popup.getContentView());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                VacuumRobot.settle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    @Test
    public void controlAndLuLuWashReachTheRobot() {
        MainMapD8Activity page = openReady();

        // clean mode: the "strong" sector of the mode pad
        tapModePad(page, 800, 300);
        assertEquals(VacuumRobot.MODES[1], robot.lastSent("4"));
        robot.report("4", 1);
        assertEquals(app.getString(app.activeLEGEEDevice.getCleanModeNameId(1)),
                ((TextView) page.findViewById(R.id.clean_mode)).getText().toString());

        // LuLu: the home button of a robot on its wash station opens the LuLu bar; wash
        touch(page.findViewById(R.id.layout_home), MotionEvent.ACTION_DOWN);
        touch(page.findViewById(R.id.layout_home), MotionEvent.ACTION_UP);
        VacuumRobot.settle();
        View bar = page.findViewById(R.id.lulu_tool_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page.findViewById(R.id.layoutWash).performClick();
        VacuumRobot.settle();
        assertEquals("789902", robot.lastSent("119"));
        // the station's ack (0x79, ok, command 2) closes the bar
        robot.reply119("79990102");
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // start (no saved map: decline the quick map), stop
        page.findViewById(R.id.btnplay).performClick();
        VacuumRobot.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.llNo).performClick();
        VacuumRobot.settle();
        assertEquals("autoclean", robot.lastSent("3"));
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        page.findViewById(R.id.layout_stop).performClick();
        VacuumRobot.settle();
        assertEquals("stop", robot.lastSent("3"));
        robot.report("{\"3\":\"stop\",\"108\":7}");

        // remote pad from the menu: forward, pause, home
        tapMenu(page, R.id.tv_remote);
        View forward = page.findViewById(R.id.btn_forwardRemote);
        touch(forward, MotionEvent.ACTION_DOWN);
        VacuumRobot.settle();
        assertEquals("forward", robot.lastSent("3"));
        touch(forward, MotionEvent.ACTION_UP);
        VacuumRobot.settleUntil(() -> "pause".equals(robot.lastSent("3")));
        page.findViewById(R.id.btnhomeRemote).performClick();
        VacuumRobot.settle();
        assertEquals("home", robot.lastSent("3"));
    }

    @Test
    public void errorReportBlocksModeChangesUntilAcknowledged() {
        MainMapD8Activity map = openReady();
        robot.report("117", 70);
        Dialog error = FirmwarePromptTest.prompt(app.getString("A5-401A20") + " \n 0x46");
        assertNotNull("error shown with its text and code", error);
        tapModePad(map, 800, 300);
        assertNull("no mode change while the error stands", robot.lastSent("4"));
        error.findViewById(R.id.llSure).performClick();
        tapModePad(map, 800, 300);
        assertEquals(VacuumRobot.MODES[1], robot.lastSent("4"));
    }

    @Test
    public void stopWhileTheStationWashesAsksFirstAndShowsARefusal() {
        robot.bean().getDps().put("108", 13); // washing the mop on the station, no task
        robot.bean().getDps().put("105", "0001010528010101"); // on the station, 1 h 05 min (40 %) left
        MainMapD8Activity map = openReady();
        assertEquals("the wash bar opens by itself", View.VISIBLE, map.findViewById(R.id.lulu_wash_bar).getVisibility());
        assertEquals(app.getString("A5-405T19") + "1h05m", ((TextView) map.findViewById(R.id.tv_left_time)).getText().toString());
        map.findViewById(R.id.layout_stop).performClick();
        Dialog ask = FirmwarePromptTest.prompt(app.getString("A5-405T20"));
        assertNotNull("asks before stopping the wash", ask);
        assertNull(robot.lastSent("3"));
        ask.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("789904", robot.lastSent("119"));
        robot.reply119("79990004"); // the station refuses
        assertNotNull(FirmwarePromptTest.prompt(app.getString("A5-4-3-300A07")));
    }

    @Test
    public void remoteCommandDuringACleanAsksBeforeReplacingIt() {
        MainMapD8Activity map = openReady();
        robot.report("{\"3\":\"autoclean\",\"108\":1,\"105\":\"0000000000010101\"}"); // off the station
        tapMenu(map, R.id.tv_remote);
        map.findViewById(R.id.btnhomeRemote).performClick();
        VacuumRobot.settle();
        Dialog ask = FirmwarePromptTest.prompt(app.getString("A5-4-201A01"));
        assertNotNull("asks before replacing the clean", ask);
        assertNull(robot.lastSent("3"));
        ask.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("home", robot.lastSent("3"));
    }

    @Test
    public void customModeShowsTheRobotsLevelsAndSendsTheNewOnes() {
        robot.bean().getDps().put("103", "0203010201"); // spray 2, suction 3, mop 1, speed 2, passes 1
        MainMapD8Activity map = openReady();
        tapModePad(map, 545, 850); // the "custom" sector opens the custom mode page
        assertEquals("custom", robot.lastSent("4"));
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) page.findViewById(R.id.suctiontx)).getText().toString());
        ((SeekBar) page.findViewById(R.id.suctionsb)).setProgress(4);
        ((SeekBar) page.findViewById(R.id.freqsb)).setProgress(1);
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("0205010202", robot.lastSent("103"));
    }
}
