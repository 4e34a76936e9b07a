package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixtetia.legee7.draw.CurrentMapObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job "virtual walls and zones" on a saved map (MapWallActivity, D7MapWallActivity,
 * D8RotateMapWallActivity): the page loads the current map from the robot, the user adds a wall
 * or zone from the page's menu and moves it on the map, saves, and the app sends the walls, zones,
 * curtains and low-cross lines one command at a time, each after the robot's ack (D8: opens a batch
 * with 0xA1, then sends every list after its ack); a refused step, a zone over the dock and leaving
 * without saving.
 */
@RunWith(RobolectricTestRunner.class)
public class MapWallTest {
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
    public void legee7SavesWallsThenZonesThenCurtainsEachAfterTheAck() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        MapWallActivity page = MapFixtures.open(robot, MapFixtures.openRobot(robot), MapWallActivity.class);
        assertEquals("the saved map is loaded", "47AA01", robot.lastSent("119"));
        assertTrue(app.currentMapObj.isSameMap(app.currentMapInfoObj.sTimeStamp));

        View menu = page.findViewById(R.id.iv_edit);
        menu.performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T03"));
        menu.performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        // the zone starts at the map centre (the origin) with 1 m sides; the user drags it 10 map
        // pixels (5 cells, 250 mm) right and down
        dragNewZone(page.findViewById(R.id.mapView), app.currentMapObj);

        page.findViewById(R.id.iv_save).performClick();
        VacuumRobot.settle();
        String wall = robot.lastSent("119");
        assertEquals("the new wall (0, 5)-(0, -2494), little-endian", "81990101" + "0000" + "0500" + "0000" + "42f6", wall);
        robot.reply119("829901");
        String zone = robot.lastSent("119");
        assertTrue(zone, zone.startsWith("83990101"));
        assertZone(zone.substring(8), 250, -250, 1250, -1250);
        robot.reply119("849901");
        assertEquals("9e990300", robot.lastSent("119"));
        robot.reply119("9f9901");
        assertEquals("the map data is read again", "6a9902", robot.lastSent("119"));
        robot.serve();
        assertEquals(app.getString("A5-4-3-300A08"), MapFixtures.dialogText());
    }

    @Test
    public void legeeD7SavesLowCrossLinesBeforeCurtains() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Hall");
        D7MapWallActivity page = MapFixtures.open(robot, MapFixtures.openRobot(robot), D7MapWallActivity.class);
        page.findViewById(R.id.iv_edit).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-300T07"));

        page.findViewById(R.id.iv_save).performClick();
        VacuumRobot.settle();
        assertEquals("81990100", robot.lastSent("119"));
        robot.reply119("829901");
        assertEquals("83990100", robot.lastSent("119"));
        robot.reply119("849901");
        String lowCross = robot.lastSent("119");
        assertTrue(lowCross, lowCross.matches("9e990401[0-9a-f]{16}"));
        robot.reply119("9f990401");
        assertEquals("9e990300", robot.lastSent("119"));
        robot.reply119("9f990301");
        assertEquals("6a9902", robot.lastSent("119"));
        robot.serve();
        assertEquals(app.getString("A5-4-3-300A08"), MapFixtures.dialogText());
    }

    @Test
    public void legeeD8OpensTheBatchThenSendsAllObjectsAfterItsAck() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        robot.bean().getDps().put("107", "LEGEE_D8,V1.0.0,MCU_V2.3,SN0001"); // firmware with carpets
        D8RotateMapWallActivity page = MapFixtures.open(robot, MapFixtures.openRobot(robot), D8RotateMapWallActivity.class);
        View menu = page.findViewById(R.id.layout_tool);
        menu.performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        dragNewZone(page.findViewById(R.id.mapView), app.currentMapObj);
        menu.performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-300T08"));

        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("a199EE", robot.lastSent("119"));
        assertEquals("nothing before the ack", null, robot.lastSent("121"));
        robot.reply119("a29901");
        assertEquals("55AA990100", robot.lastSent("121"));
        String zone = robot.lastSent("122");
        assertTrue(zone, zone.startsWith("55AA990201"));
        assertEquals("55AA990300", robot.lastSent("123"));
        assertEquals("55AA990400", robot.lastSent("124"));
        String carpet = robot.lastSent("125");
        assertTrue(carpet, carpet.startsWith("55AA990501"));
        robot.reply119("a39901");
        assertEquals("6a9908", robot.lastSent("119"));
        robot.serve();
        assertEquals(app.getString("A5-4-3-300A08"), MapFixtures.dialogText());
    }

    @Test
    public void robotRefusingAStepStopsTheSave() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        MapWallActivity page = MapFixtures.open(robot, MapFixtures.openRobot(robot), MapWallActivity.class);
        page.findViewById(R.id.iv_edit).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        page.findViewById(R.id.iv_save).performClick();
        robot.reply119("829901");
        robot.reply119("849900");
        assertEquals(app.getString("A5-4-3-300A07"), MapFixtures.dialogText());
        assertTrue("no curtains after the refusal", robot.lastSent("119").startsWith("8399"));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void zoneOverTheDockIsNotSavedAndLeavingDropsIt() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        MapWallActivity page = MapFixtures.open(robot, MapFixtures.openRobot(robot), MapWallActivity.class);
        int commands = robot.sentOn("119").size();
        page.findViewById(R.id.iv_edit).performClick();
        MapFixtures.tapMenuItem(app.getString("A5-4-3-300T04"));
        // the dock is 1.2 m (24 cells, 48 map pixels) left of the centre: drag the zone onto it
        Legee7DrawMapView view = page.findViewById(R.id.mapView);
        float side = app.currentMapObj.ZONE_DEFAULT_SIZE * view.fRatio;
        MapFixtures.drag(view, view.getWidth() / 2f + side / 2, view.getHeight() / 2f + side / 2, -60 * view.fRatio, -20 * view.fRatio);
        page.findViewById(R.id.iv_save).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-300A05"), MapFixtures.dialogText());
        assertEquals("nothing sent", commands, robot.sentOn("119").size());

        page.onBackPressed();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-300A06"), MapFixtures.dialogText());
        MapFixtures.confirm();
        assertTrue(page.isFinishing());
        assertEquals("the saved (no) zones are back", 0, app.currentMapObj.forbiddenAreaArray.size());
    }

    /** Drags the zone just added (at the view centre) by 10 map pixels right and down. */
    static void dragNewZone(Legee7DrawMapView view, CurrentMapObj map) {
        float side = map.ZONE_DEFAULT_SIZE * view.fRatio;
        MapFixtures.drag(view, view.getWidth() / 2f + side / 2, view.getHeight() / 2f + side / 2,
                10 * view.fRatio, 10 * view.fRatio);
    }

    /** A 16-bit zone (left, top, right, bottom in mm, little-endian) within 50 mm (a cell). */
    static void assertZone(String hex, int... mm) {
        for (int i = 0; i < mm.length; i++) {
            int value = (short) Integer.parseInt(hex.substring(4 * i + 2, 4 * i + 4) + hex.substring(4 * i, 4 * i + 2), 16);
            assertTrue(hex + " word " + i, Math.abs(value - mm[i]) <= 50);
        }
    }
}
