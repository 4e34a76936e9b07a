package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "room/zone clean" (RegionCleanActivity, D7RegionCleanActivity, D8RegionCleanActivity): from
 * the live map the user opens area cleaning; the page restores the rooms the robot cleaned last,
 * the user picks rooms on the map and a clean mode per room, starts; the app saves the rooms
 * (0x94) or the custom zone (D8, 0x74), starts cleaning after the ack and closes, and the live map
 * shows the robot's work state.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionCleanTest {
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
    public void legee7CleansTheChosenRoomsWithTheirModes() {
        Nice7ControlModuleBaseActivity live = openLiveMap(VacuumRobot.LEGEE7);
        RegionCleanActivity page = openRegionClean(live, RegionCleanActivity.class);
        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        MapFixtures.tapCell(map, 515, 500);
        MapFixtures.tapCell(map, 524, 489); // the clean mode icon of room 101
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_hard).performClick();
        MapFixtures.confirm();

        page.findViewById(R.id.iv_auto_clean).performClick();
        VacuumRobot.settle();
        // clean now (01), 2 rooms: 100 (restored, eco) then 101 (strong), each selected
        assertEquals("949901" + "02" + "64020001" + "65010001", robot.lastSent("119"));
        assertEquals("no start before the ack", null, robot.lastSent("3"));
        robot.reply119("959901");
        assertEquals("autoclean", robot.lastSent("3"));
        assertTrue(page.isFinishing());

        robot.back(live);
        MapFixtures.serveUntilReady(robot, () -> MapFixtures.ready(live));
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        ImageView go = live.findViewById(R.id.btnplay);
        assertEquals(R.drawable.remote_pad_icon_normal_stop_1, shadowOf(go.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void legeeD7KeepsTheAntiEntanglementBitPerRoom() {
        Nice7ControlModuleBaseActivity live = openLiveMap(VacuumRobot.LEGEE_D7);
        D7RegionCleanActivity page = openRegionClean(live, D7RegionCleanActivity.class);
        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        MapFixtures.tapCell(map, 515, 500);
        MapFixtures.tapCell(map, 524, 489);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_hard).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbAnti)).setChecked(true);
        MapFixtures.confirm();

        page.findViewById(R.id.iv_auto_clean).performClick();
        VacuumRobot.settle();
        // room 101: strong (1) with anti-entanglement (0x80)
        assertEquals("949901" + "02" + "64020001" + "65810001", robot.lastSent("119"));
        robot.reply119("959901");
        assertEquals("autoclean", robot.lastSent("3"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void legeeD7RemotePadGoStartsCleaningWhenIdle() {
        Nice7ControlModuleBaseActivity live = openLiveMap(VacuumRobot.LEGEE_D7);
        D7RegionCleanActivity page = openRegionClean(live, D7RegionCleanActivity.class);
        page.findViewById(R.id.btngoRemote).performClick();
        VacuumRobot.settle();
        assertEquals("autoclean", robot.lastSent("3"));
    }

    @Test
    public void legeeD8CleansADrawnZone() {
        Nice7ControlModuleBaseActivity live = openLiveMap(VacuumRobot.LEGEE_D8);
        D8RegionCleanActivity page = openRegionClean(live, D8RegionCleanActivity.class);
        page.findViewById(R.id.layoutDrawZone).performClick();
        page.findViewById(R.id.btnplay).performClick();
        VacuumRobot.settle();
        String zone = robot.lastSent("119");
        // one zone, cleaned once in the robot's mode (standard): a 1 m square from the map centre
        // (the view centre), in 2 mm units
        assertTrue(zone, zone.startsWith("7499" + "01" + "0100"));
        MapWallTest.assertZone(zone.substring(10), 0, 0, 500, -500);
        assertEquals("no start before the ack", null, robot.lastSent("3"));
        robot.reply119("759901");
        assertEquals("autoclean", robot.lastSent("3"));
        assertTrue(page.isFinishing());

        robot.back(live);
        MapFixtures.serveUntilReady(robot, () -> MapFixtures.ready(live));
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        ImageView go = live.findViewById(R.id.btnplay);
        assertEquals(R.drawable.btn_tab_pause_n, shadowOf(go.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noRoomChosenOrARefusedSaveStartsNothing() {
        Nice7ControlModuleBaseActivity live = openLiveMap(VacuumRobot.LEGEE7);
        RegionCleanActivity page = openRegionClean(live, RegionCleanActivity.class);
        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        MapFixtures.tapCell(map, 485, 510); // un-chooses the restored room 100
        int commands = robot.sentOn("119").size();
        page.findViewById(R.id.iv_auto_clean).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-200T01"), MapFixtures.dialogText());
        assertEquals("nothing sent", commands, robot.sentOn("119").size());

        MapFixtures.tapCell(map, 485, 510);
        page.findViewById(R.id.iv_auto_clean).performClick();
        VacuumRobot.settle();
        robot.reply119("959900");
        assertEquals("Save area error", MapFixtures.dialogText());
        assertEquals(null, robot.lastSent("3"));
        assertTrue(!page.isFinishing());
    }

    /** The robot, docked, has the saved map with rooms 100 and 101; returns its live map page ready. */
    private Nice7ControlModuleBaseActivity openLiveMap(String model) {
        robot = VacuumRobot.pair(model, "Hall");
        Activity control = MapFixtures.openRobot(robot, MapFixtures.room(100, 470, 499, "Kitchen"),
                MapFixtures.room(101, 500, 529, "Bedroom"));
        return MapFixtures.liveMap(robot, control);
    }

    /**
     * Opens area cleaning over the live map; the robot answers the restore query with room 100 in
     * eco mode (0x95 reply: ok, 1 room, id and mode).
     */
    private <T extends Nice7ControlModuleBaseActivity> T openRegionClean(Activity live, Class<T> cls) {
        T page = robot.start(cls, new Intent(live, cls));
        robot.serveUntil(() -> "949902".equals(robot.lastSent("119")));
        robot.reply119("959901016402");
        MapFixtures.serveUntilReady(robot, () -> MapFixtures.ready(page));
        MapFixtures.drawScreen(page);
        return page;
    }
}
