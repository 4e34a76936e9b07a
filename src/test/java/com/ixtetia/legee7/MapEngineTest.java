package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.MapObj;
import com.ixtetia.legee7.draw.PublicDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map engine: run-length map data as the robot's replies arrive, fed to the app's map
 * classes, and the grid, bounds and room selection that result.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEngineTest {
    private static final EltadorListener LISTENER = new EltadorListener() {
        @Override public void showProgress(String sMessage, int nTimeOut) { }
        @Override public void hideProgress() { }
        @Override public void eltadorReadyForNextTask() { }
        @Override public void eltadorReadyForSave() { }
    };

    @Before
    public void setUp() {
        PublicDef.getInstance().setMapConfig(1000, 1000, 50); // 2 pixels a cell
    }

    /**
     * Gives the engine the robot's map config (rows, columns, pitch: 1000, 1000, 50) and starts its
     * dynamic map worker as a robot going from stop (7) to cleaning (1) does.
     */
    private static <T extends Eltador> T cleaning(T eltador) {
        eltador.m_Context = RuntimeEnvironment.getApplication();
        eltador.setListener(LISTENER);
        eltador.addConfigData(MapData.words(1000, 1000, 50));
        eltador.updateRobotWorkState(7);
        eltador.updateRobotWorkState(1);
        return eltador;
    }

    @Test
    public void recordAndThumbEnginesDrawDynamicFramesThatCarryRuns() {
        Handler handler = new Handler(Looper.getMainLooper());
        CMapView view = new CMapView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 1000);
        // 3 x 1 cells of wall at (20, 30)
        byte[] frame = MapData.frame(20, 30, 3, 1, 0, 0, MapData.run(3, 3));

        Legee7Eltador legee7 = cleaning(new Legee7Eltador(handler, view, null));
        legee7.addDynamicMapData(frame);
        VacuumRobot.settleUntil(() -> legee7.map7[30][22] == 7);
        legee7.exit();

        LegeeD8Eltador d8 = cleaning(new LegeeD8Eltador(handler, view, null));
        d8.addDynamicMapData(frame);
        VacuumRobot.settleUntil(() -> d8.map7[30][22] == 7);
        d8.exit();

        LegeeD8EltadorThumb thumb = cleaning(new LegeeD8EltadorThumb(handler, view, null));
        thumb.addDynamicMapData(frame);
        VacuumRobot.settleUntil(() -> thumb.map7[30][22] == 7);
        thumb.exit();
    }

    @Test
    public void recordEngineDrawsAgainWhenCleaningGoesOnAfterAPauseWithAStaticMap() {
        CMapView view = new CMapView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 1000);
        Legee7Eltador legee7 = cleaning(new Legee7Eltador(new Handler(Looper.getMainLooper()), view, null));
        legee7.bHasStaticMap = true;
        // stopped (7), paused (6) with the static map kept, then cleaning (1) again
        legee7.updateRobotWorkState(7);
        legee7.updateRobotWorkState(6);
        legee7.updateRobotWorkState(1);
        legee7.addDynamicMapData(MapData.frame(20, 30, 3, 1, 0, 0, MapData.run(3, 3)));
        VacuumRobot.settleUntil(() -> legee7.map7[30][22] == 7);
        legee7.exit();
    }

    /** A D8 record engine for the paired robot's history, as RecordListD8 builds one. */
    private static LegeeD8Eltador d8RecordEngine(VacuumRobot robot) {
        robot.tapRow(robot.startMain());
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        CMapView view = new CMapView(app);
        view.layout(0, 0, 1000, 1000);
        LegeeD8Eltador eltador = new LegeeD8Eltador(new Handler(Looper.getMainLooper()), view, app.activeLEGEEDevice);
        eltador.m_Context = app;
        eltador.setListener(LISTENER);
        return eltador;
    }

    /** A history entry of a 1000 x 1000 map, 50 mm cells, as RecordListD8 hands it over. */
    private static RecordInfoObj d8HistoryEntry() {
        byte[] entry = new byte[47];
        System.arraycopy(MapData.words(1000, 1000, 50), 0, entry, 2 + 32, 6);
        return new RecordInfoObj(entry);
    }

    @Test
    public void d8RecordEngineReadsAStaticMapPacketWithoutFormatPrefix() {
        VacuumRobot robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Study");
        try {
            LegeeD8Eltador eltador = d8RecordEngine(robot);
            eltador.addLegeeD8CleanRecordConfigData(d8HistoryEntry(), "12AA000101");
            // a packet with no 0x55 format prefix: 10 bytes, then the map (3 x 1 wall at 20, 30)
            byte[] packet = MapData.cat(new byte[10], MapData.frame(20, 30, 3, 1, 0, 0, MapData.run(3, 3)));
            assertTrue(eltador.addStaticMapDataLegee7(packet));
            assertEquals(7, eltador.map7[30][22]);
            assertEquals(0, eltador.map7[30][23]);
        } finally {
            robot.close();
        }
    }

    @Test
    public void d8RecordEngineReadsAnOlderFormatMapAfterACarpetMap() {
        VacuumRobot robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Study");
        try {
            LegeeD8Eltador eltador = d8RecordEngine(robot);
            // each map a 3 x 1 wall at 20, 30
            byte[] map = MapData.frame(20, 30, 3, 1, 0, 0, MapData.run(3, 3));
            // a zone: four corners, 32-bit x and y each (mm)
            byte[] zone = MapData.words(100, 0, 100, 0, 600, 0, 100, 0, 600, 0, 600, 0, 100, 0, 600, 0);
            // combine data: walls, forbidden zones, curtains, low crossings, custom zones (a count and
            // the items each), the name (flag and 80 bytes); the carpet format adds carpets after it
            byte[] carpetCombine = MapData.cat(new byte[86], MapData.section(zone));
            byte[] olderCombine = MapData.cat(new byte[]{0}, MapData.section(zone), new byte[84]);

            // a record in the carpet format (55 EE): one carpet
            eltador.addLegeeD8CleanRecordConfigData(d8HistoryEntry(), "12AA000101");
            assertTrue(eltador.addStaticMapDataLegee7(MapData.cat(new byte[]{0x55, (byte) 0xee},
                    MapData.words(map.length, 0, carpetCombine.length, 0), map, carpetCombine)));
            assertEquals(1, eltador.carpetArrayD8.size());

            // then a record in the older D8 format (55 DD): one forbidden zone and no carpet block
            eltador.addLegeeD8CleanRecordConfigData(d8HistoryEntry(), "12AA000102");
            assertTrue(eltador.addStaticMapDataLegee7(MapData.cat(new byte[]{0x55, (byte) 0xdd},
                    MapData.words(map.length, 0, olderCombine.length, 0), map, olderCombine)));
            assertEquals(1, eltador.forbiddenAreaArrayD8.size());
            assertEquals(0, eltador.carpetArrayD8.size());
            assertEquals(7, eltador.map7[30][22]);
        } finally {
            robot.close();
        }
    }

    @Test
    public void blocksFillTheGridClippedAtItsEdgeStaticReplacesDynamicOverlays() {
        MapObj map = new MapObj(1000, 1000, 50);
        // an empty map shows 100 x 100 cells around the origin (cell 500, 2 pixels a cell)
        assertEquals(new Rect(900, 900, 1100, 1100), map.getActiveArea());
        // 4 x 3 block at (-2, 998): only columns 2-3 and rows 998-999 lie on the grid
        byte[] cells = {1, 1, 4, 7, 1, 1, 7, 4, 1, 1, 1, 1};
        map.addMapData(new RunLengthHeader(MapData.header(-2, 998, 4, 3, 0, 0)), cells, PublicDef.MapType.StaticMap);
        assertEquals(4, map.map[998 * 1000]);
        assertEquals(7, map.map[998 * 1000 + 1]);
        assertEquals(7, map.map[999 * 1000]);
        assertEquals(new Rect(0, 1996, 4, 2000), map.getActiveArea());
        // a dynamic block is laid over and widens the bounds; the next static map replaces all
        map.addMapData(new RunLengthHeader(MapData.header(10, 990, 1, 1, 0, 0)), new byte[]{7}, PublicDef.MapType.DynamicMap);
        assertEquals(7, map.map[998 * 1000 + 1]);
        assertEquals(new Rect(0, 1980, 22, 2000), map.getActiveArea());
        map.addMapData(new RunLengthHeader(MapData.header(10, 990, 1, 1, 0, 0)), new byte[]{1}, PublicDef.MapType.StaticMap);
        assertEquals(0, map.map[998 * 1000 + 1]);
        assertEquals(new Rect(20, 1980, 22, 1982), map.getActiveArea());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedMapRoomsAreDrawnSelectedForMergeAndGreyWhenNotCleaned() {
        // the saved map: 4 x 8 cells at (500, 510), rooms 101 (left half) and 102 (right half)
        byte[] cells = new byte[32];
        for (int i = 0; i < 32; i++) cells[i] = (byte) (i % 4 < 2 ? 101 : 102);
        CurrentMapObj map = new CurrentMapObj(1000, 1000, 50);
        map.addMapData(new RunLengthHeader(MapData.header(500, 510, 4, 8, 0, 0)), cells, "ts");
        byte[] room101 = MapData.room(101, 500, 502, 510, 518, "Hall");
        room101[3] = 1; // chosen for cleaning now
        map.processCombineData(MapData.combine(1, new byte[][]{MapData.mapInfo(1, "Home")}, room101,
                MapData.room(102, 502, 504, 510, 518, "Bath")));
        assertEquals(new Rect(1000, 1020, 1008, 1036), map.getActiveArea());
        Bitmap bitmap = map.getSaveBitmap();
        int room1 = MapObj.roomColorArray[1], room2 = MapObj.roomColorArray[2];
        assertEquals(room1, bitmap.getPixel(1001, 1021));
        assertEquals(room2, bitmap.getPixel(1005, 1021));
        assertEquals(0, bitmap.getPixel(1009, 1021));

        // merge: the first tapped room is drawn selected, the second completes the pair
        assertFalse(map.tapHitMergeRoom(new PointF(1001, 1021)));
        assertEquals(MapObj.selectRoomColor, bitmap.getPixel(1001, 1035));
        assertEquals(room2, bitmap.getPixel(1005, 1021));
        assertTrue(map.tapHitMergeRoom(new PointF(1005, 1021)));
        assertEquals(MapObj.selectRoomColor, bitmap.getPixel(1005, 1021));
        assertTrue(map.checkRoomConnect());
        // tapping a selected room again unselects it
        assertFalse(map.tapHitMergeRoom(new PointF(1005, 1021)));
        assertEquals(room2, bitmap.getPixel(1005, 1021));

        // clean now (day 8): the room not chosen is grey
        map.clearRoomSelect();
        map.setupCleanModeRoom(8);
        assertEquals(room1, bitmap.getPixel(1001, 1021));
        assertEquals(PublicDef.lightGrayColor, bitmap.getPixel(1005, 1021));

        // the map view draws the map at its zoom and offset: cell (500, 510) at the view's origin
        Bitmap view = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(view), new RectF(0, 0, 20, 20), new PointF(1000, 1020), 1f);
        assertEquals(room1, view.getPixel(1, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void d8ZoneNotSelectedIsDrawnWithItsOutline() {
        // a D8 forbidden zone, map (10, 10)-(50, 50), drawn unselected on the edit map, the live
        // map (shifted by Config_Scale, 2) and the cleaning board (y shifted): its left edge is the
        // zone's line colour
        CurrentMapObj map = new CurrentMapObj(1000, 1000, 50);
        map.addD8ForbiddenArea(new PointF(10, 10)).bSelect = false;
        RectF rect = new RectF(0, 0, 64, 64);
        Bitmap edit = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.drawD8Obj(new Canvas(edit), rect, new PointF(0, 0), 1f);
        assertEquals(DrawObj.lineColor, edit.getPixel(10, 30));
        Bitmap live = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.drawForbiddenDownShiftD8(new Canvas(live), rect, new PointF(0, 0), 1f, 0, 0);
        assertEquals(DrawObj.lineColor, live.getPixel(12, 32));
        Bitmap board = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.drawD8ObjDownShift(new Canvas(board), rect, new PointF(0, 0), 1f, 0, 0);
        assertEquals(DrawObj.lineColor, board.getPixel(10, 32));
    }
}
