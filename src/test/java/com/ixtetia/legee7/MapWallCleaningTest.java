package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/**
 * Job "virtual walls and zones" on the map being cleaned (MapWallCleaningActivity,
 * D7MapWallCleaningActivity, D8RotateMapWallCleaningActivity): while the robot cleans, the user
 * taps the live map's edit button and confirms the pause; the editor shows the live map, the user
 * adds a zone and saves; the commands go one after another's ack and the editor closes once the
 * cleaning map data is read again.
 */
@RunWith(RobolectricTestRunner.class)
public class MapWallCleaningTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void legee7SavesZonesOnTheCleaningMap() {
        Activity live = openLiveMap(VacuumRobot.LEGEE7);
        MapWallCleaningActivity page = openEditor(live, live.findViewById(R.id.btncleanmode));
        page.findViewById(R.id.iv_edit).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        MapWallTest.dragNewZone(page.findViewById(R.id.mapView), app.currentMapObjCleaning);

        page.findViewById(R.id.iv_save).performClick();
        VacuumRobot.settle();
        assertEquals("81990100", robot.lastSent("119"));
        robot.reply119("829901");
        String zone = robot.lastSent("119");
        assertTrue(zone, zone.startsWith("83990101"));
        MapWallTest.assertZone(zone.substring(8), 250, -250, 1250, -1250);
        robot.reply119("849901");
        assertEquals("9e990300", robot.lastSent("119"));
        assertTrue(!page.isFinishing());
        robot.reply119("9f9901");
        assertEquals("the cleaning map data is read again", "6a9903", robot.lastSent("119"));
        robot.serve();
        assertTrue(page.isFinishing());
    }

    @Test
    public void legeeD7SavesLowCrossOnTheCleaningMap() {
        Activity live = openLiveMap(VacuumRobot.LEGEE_D7);
        D7MapWallCleaningActivity page = openEditor(live, live.findViewById(R.id.btncleanmode));
        page.findViewById(R.id.iv_edit).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-300T07"));

        page.findViewById(R.id.iv_save).performClick();
        VacuumRobot.settle();
        assertEquals("81990100", robot.lastSent("119"));
        robot.reply119("829901");
        assertEquals("83990100", robot.lastSent("119"));
        robot.reply119("849901");
        assertTrue(robot.lastSent("119").matches("9e990401[0-9a-f]{16}"));
        robot.reply119("9f990401");
        assertEquals("9e990300", robot.lastSent("119"));
        robot.reply119("9f990301");
        assertEquals("6a9903", robot.lastSent("119"));
        robot.serve();
        assertTrue(page.isFinishing());
    }

    @Test
    public void legeeD8SavesTheBatchOnTheCleaningMap() {
        Activity live = openLiveMap(VacuumRobot.LEGEE_D8);
        D8RotateMapWallCleaningActivity page = openEditor(live, live.findViewById(R.id.iv_cleaning_wall));
        page.findViewById(R.id.layout_tool).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("a199", robot.lastSent("119"));
        robot.reply119("a29901");
        assertTrue(robot.lastSent("122").startsWith("55AA990201"));
        robot.reply119("a39901");
        assertEquals("6a9906", robot.lastSent("119"));
        robot.serve();
        assertTrue(page.isFinishing());
    }

    @Test
    public void robotCleaningAgainClosesTheEditor() {
        Activity live = openLiveMap(VacuumRobot.LEGEE7);
        MapWallCleaningActivity page = openEditor(live, live.findViewById(R.id.btncleanmode));
        robot.report("108", 6); // paused for the editing
        assertTrue(!page.isFinishing());
        robot.report("108", 1); // cleaning again
        assertEquals(app.getString("A5-4-300T06"), MapFixtures.dialogText());
        MapFixtures.confirm();
        assertTrue(page.isFinishing());
    }

    /**
     * The robot cleans (map config 116 "cleaning", work state 1) a map that the live map page loads
     * as the static map, the robot 1 m left of and above its centre; returns the live map page ready for use (LEGEE7, D7: opened from the
     * control page's map button; D8: the control page itself).
     */
    private Activity openLiveMap(String model) {
        robot = VacuumRobot.pair(model, "Hall");
        Map<String, Object> dps = robot.bean().getDps();
        dps.put("116", "01" + MapFixtures.mapConfig().substring(2));
        dps.put("108", 1);
        dps.put("3", "autoclean");
        byte[] cells = new byte[60 * 60];
        Arrays.fill(cells, (byte) 1);
        robot.staticMap = VacuumRobot.staticMap(-1000, 1000, 470, 470, 60, 60, cells);
        return MapFixtures.liveMap(robot, MapFixtures.openRobot(robot));
    }

    /** Taps the live map's wall edit button, confirms, and returns the editor ready for use. */
    @SuppressWarnings("unchecked")
    private <T extends Nice7ControlModuleBaseActivity> T openEditor(Activity live, View edit) {
        if (edit.hasOnClickListeners()) {
            edit.performClick();
        } else {
            edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-301T03"), MapFixtures.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        T page = (T) robot.next(live);
        MapFixtures.serveUntilReady(robot, () -> MapFixtures.ready(page));
        MapFixtures.drawScreen(page);
        return page;
    }
}
