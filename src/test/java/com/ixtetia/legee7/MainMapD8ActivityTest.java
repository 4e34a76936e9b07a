package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMapD8ActivityTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Study");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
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

    /** Opens the page's menu and taps this item. */
    static void tapMenu(Activity page, int itemId) {
        page.findViewById(R.id.ivMenu).performClick();
        VacuumRobot.settle();
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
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

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void controlAndLuLuWashReachTheRobot() {
        Activity page = robot.tapRow(robot.startMain());
        assertTrue(page instanceof MainMapD8Activity);
        MainMapD8Activity map = (MainMapD8Activity) page;
        robot.serveUntil(() -> map.view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);

        // clean mode: open the mode pad, tap the "strong" sector
        View layoutMode = page.findViewById(R.id.layout_cleanmode);
        touch(layoutMode, MotionEvent.ACTION_UP);
        View pad = page.findViewById(R.id.im_startclean);
        float scale = pad.getHeight() / 1080f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800 * scale, 300 * scale, 0));
        VacuumRobot.settle();
        assertEquals(VacuumRobot.MODES[1], robot.lastSent("4"));
        robot.report("4", 1);
        assertEquals(app.getString(app.activeLEGEEDevice.getCleanModeNameId(1)),
                ((TextView) page.findViewById(R.id.clean_mode)).getText().toString());
        touch(layoutMode, MotionEvent.ACTION_UP);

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
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.llNo).performClick();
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
}
