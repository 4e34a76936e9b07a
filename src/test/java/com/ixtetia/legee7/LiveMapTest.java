package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Size;

import com.ixtetia.legee7.Nice7ControlModuleBaseActivity.Control_View_State;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.draw.MapObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job "live map" per family (MainMap7, MainMapD7, MainMapD8): a cleaning robot's map config
 * (DP 116) makes the page fetch the static map (12AA68), which the robot sends on the stream; the
 * map is shown, dynamic frames and postures update it, and a new combine-data serial (DP 118)
 * makes the app fetch the combine data again. D8 reads its own combine data (F8 marker) and the
 * docker in the static map.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {
    // 4 x 3 cells at (500, 510): a row scanned, a row of wall, a row of track
    private static final byte[] RUNS = {MapData.run(1, 4), MapData.run(3, 4), MapData.run(2, 4)};
    private static final Rect AREA = new Rect(1000, 1020, 1008, 1026); // cells x 2 pixels

    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        app.eltador = null;
        app.currentMapObj = null;
        app.currentMapObjCleaning = null;
        PublicDef.getInstance().setMapConfig(1000, 1000, 50);
    }

    @After
    public void tearDown() {
        if (robot != null) robot.close();
    }

    /** Pairs a robot that is cleaning: DP 116 cleaning, DP 118 combine-data serials 1. */
    private void pairCleaning(String model, String name) {
        robot = VacuumRobot.pair(model, name);
        robot.bean().getDps().put("116", MapData.hex(MapData.config(1, 1, 0)));
        robot.bean().getDps().put("118", MapData.hex(MapFixtures.serials(1)));
    }

    private static int cell(MapObj map, int x, int y) {
        return map.map[y * 1000 + x];
    }

    @Test
    public void legee7ShowsStaticMapThenDynamicFramesAndPosture() {
        MainMap7Activity page = openMapPage(VacuumRobot.LEGEE7, "Kitchen", MainMap7Activity.class);
        robot.stream(VacuumRobot.STATIC_MAP, MapData.frame(500, 510, 4, 3, 0, 0, RUNS));
        VacuumRobot.settleUntil(() -> page.view_state == Control_View_State.Init_Done);

        MapObj map = page.eltador.mapObj;
        assertEquals(AREA, map.getActiveArea());
        assertEquals(1, cell(map, 500, 510));
        assertEquals(7, cell(map, 503, 511));
        assertEquals(4, cell(map, 501, 512));
        // the view is fitted to the map
        assertEquals(new Size(2000, 2000), page.mapView.bitmapSize);
        assertEquals(AREA, page.mapView.activeRect);

        // a dynamic frame (2 x 1 at (504, 510), robot at 250, -500 mm) is laid over the map
        robot.stream(VacuumRobot.CURRENT_MAP, MapData.frame(504, 510, 2, 1, 250, -500, MapData.run(3, 2)));
        assertEquals(7, cell(map, 505, 510));
        assertEquals(1, cell(map, 500, 510));
        assertEquals(new Rect(1000, 1020, 1012, 1026), map.getActiveArea());
        assertEquals(1010, page.eltador.robotObj.getRobotArea().centerX(), 0.01);
        assertEquals(1020, page.eltador.robotObj.getRobotArea().centerY(), 0.01);
        // a posture moves the robot: x 500 mm = 10 cells right of the origin (500), y -1000 mm = 20 down
        robot.stream(VacuumRobot.ROBOT_POSTURE, MapData.posture(500, -1000, 3));
        assertEquals(1020, page.eltador.robotObj.getRobotArea().centerX(), 0.01);
        assertEquals(1040, page.eltador.robotObj.getRobotArea().centerY(), 0.01);

        // a new combine-data serial (DP 118) makes the page fetch the cleaning combine data again
        int before = robot.sentOn("119").size();
        robot.report("118", MapFixtures.serials(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("6a9903", robot.lastSent("119"));
        assertTrue(robot.sentOn("119").size() > before);
    }

    @Test
    public void legee7RemoteDirectionAfterAStopItAskedAboutIsFollowedByPause() {
        MainMap7Activity page = openMapPage(VacuumRobot.LEGEE7, "Kitchen", MainMap7Activity.class);
        robot.stream(VacuumRobot.STATIC_MAP, MapData.frame(500, 510, 4, 3, 0, 0, RUNS));
        VacuumRobot.settleUntil(() -> page.view_state == Control_View_State.Init_Done);
        robot.report("{\"3\":\"autoclean\",\"108\":1}");
        MapFixtures.touch(page.findViewById(R.id.btnremote));
        // remote "stop" during the clean asks first; the user agrees and the robot stops
        MapFixtures.touch(page.findViewById(R.id.btn_stopRemote));
        VacuumRobot.settle();
        FirmwarePromptTest.prompt(app.getString("A5-4-201A01")).findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("stop", robot.lastSent("3"));
        robot.report("{\"3\":\"stop\",\"108\":7}");
        // then "forward" is pressed and released: forward, then pause, so the robot does not keep going
        MapFixtures.touch(page.findViewById(R.id.btn_forwardRemote));
        assertEquals("forward", robot.lastSent("3"));
        VacuumRobot.settleUntil(() -> "pause".equals(robot.lastSent("3")), 3);
    }

    /** Opens the map page (LEGEE7, D7) of a cleaning robot up to its static map request. */
    private <T extends Activity> T openMapPage(String model, String name, Class<T> cls) {
        pairCleaning(model, name);
        Activity control = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> control.findViewById(R.id.im_startclean).isEnabled());
        control.findViewById(R.id.btnnext).performClick();
        T page = cls.cast(robot.awaitNext(control));
        robot.serveUntil(() -> "12AA68".equals(robot.lastSent("119")));
        return page;
    }

    private int staticMapRequests() {
        return java.util.Collections.frequency(robot.sentOn("119"), "12AA68");
    }

    private static byte[] corrupt(byte[] frame) {
        byte[] bad = frame.clone();
        bad[bad.length - 1]++;
        return bad;
    }

    @Test
    public void legee7AsksAgainForCorruptStaticMapsAndDropsCorruptDynamicFrames() {
        MainMap7Activity page = openMapPage(VacuumRobot.LEGEE7, "Kitchen", MainMap7Activity.class);
        byte[] good = MapData.frame(500, 510, 4, 3, 0, 0, RUNS);
        for (int i = 0; i < 3; i++) robot.stream(VacuumRobot.STATIC_MAP, corrupt(good));
        assertEquals(4, staticMapRequests());
        robot.stream(VacuumRobot.STATIC_MAP, good);
        VacuumRobot.settleUntil(() -> page.view_state == Control_View_State.Init_Done);
        assertEquals(AREA, page.eltador.mapObj.getActiveArea());
        robot.stream(VacuumRobot.CURRENT_MAP, corrupt(MapData.frame(504, 510, 2, 1, 0, 0, MapData.run(3, 2))));
        assertEquals(AREA, page.eltador.mapObj.getActiveArea());
        assertEquals(0, cell(page.eltador.mapObj, 505, 510));
    }

    @Test
    public void legee7ShowsABlankMapAfterFourCorruptStaticMaps() {
        MainMap7Activity page = openMapPage(VacuumRobot.LEGEE7, "Kitchen", MainMap7Activity.class);
        byte[] bad = corrupt(MapData.frame(500, 510, 4, 3, 0, 0, RUNS));
        for (int i = 0; i < 4; i++) robot.stream(VacuumRobot.STATIC_MAP, bad);
        VacuumRobot.settleUntil(() -> page.view_state == Control_View_State.Init_Done);
        assertEquals(4, staticMapRequests());
        assertEquals(0, cell(page.eltador.mapObj, 500, 510));
        assertEquals(new Rect(900, 900, 1100, 1100), page.eltador.mapObj.getActiveArea()); // empty map
    }

    @Test
    public void legeeD7ShowsStaticMap() {
        MainMapD7Activity page = openMapPage(VacuumRobot.LEGEE_D7, "Hall", MainMapD7Activity.class);
        robot.stream(VacuumRobot.STATIC_MAP, MapData.frame(500, 510, 4, 3, 0, 0, RUNS));
        VacuumRobot.settleUntil(() -> page.view_state == Control_View_State.Init_Done);
        assertEquals(AREA, page.eltador.mapObj.getActiveArea());
        assertEquals(7, cell(page.eltador.mapObj, 502, 511));
        assertEquals(AREA, page.mapView.activeRect);
    }

    @Test
    public void legeeD8ReadsCombineDataAndShowsStaticMapWithDocker() {
        pairCleaning(VacuumRobot.LEGEE_D8, "Study");
        // combine data: map 1 "Home" is current, room 101, one forbidden zone (corners in mm)
        byte[] zone = MapData.cat(MapData.words(0, 0, 0, 0, 500, 0, 0, 0, 500, 0, 0xfe0c, 0xffff, 0, 0, 0xfe0c, 0xffff));
        robot.combineData = MapData.combineD8(1, new byte[][]{MapData.mapInfo(1, "Home")},
                new byte[][]{MapData.room(101, 500, 504, 510, 513, "Study room")}, zone);
        MainMapD8Activity page = (MainMapD8Activity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> "12AA68".equals(robot.lastSent("119")));
        assertEquals("Home", app.mapInfoList.get(0).sName);
        assertEquals(1, app.nCurrentMapID);
        assertEquals("Study room", app.currentMapObj.roomObjArray.get(0).sName);
        assertEquals(1, app.currentMapObj.forbiddenAreaArrayD8.size());

        robot.stream(VacuumRobot.STATIC_MAP, MapData.frameD8(500, 510, 4, 3, 100, -50, 90, RUNS));
        robot.serveUntil(() -> page.view_state == Control_View_State.Init_Done);
        assertEquals(AREA, page.eltador.mapObj.getActiveArea());
        assertEquals(4, cell(page.eltador.mapObj, 503, 512));
        assertEquals(100, page.eltador.stationObj.nDockerX);
        assertEquals(-50, page.eltador.stationObj.nDockerY);
        assertEquals(90, page.eltador.stationObj.nAngle);
        assertEquals(AREA, page.mapView.activeRect);
    }
}
