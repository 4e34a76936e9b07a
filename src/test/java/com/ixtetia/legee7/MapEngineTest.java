package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 7, the map engine: run-length map data as the robot's replies arrive, fed to the app's map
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
    public void d8RecordEngineReadsAStaticMapPacketWithoutFormatPrefix() {
        VacuumRobot robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Study");
        try {
            robot.tapRow(robot.startMain());
            EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
            CMapView view = new CMapView(app);
            view.layout(0, 0, 1000, 1000);
            LegeeD8Eltador eltador = new LegeeD8Eltador(new Handler(Looper.getMainLooper()), view, app.activeLEGEEDevice);
            eltador.m_Context = app;
            eltador.setListener(LISTENER);
            // a history entry of a 1000 x 1000 map, 50 mm cells, as RecordListD8 hands it over
            byte[] entry = new byte[47];
            System.arraycopy(MapData.words(1000, 1000, 50), 0, entry, 2 + 32, 6);
            eltador.addLegeeD8CleanRecordConfigData(new RecordInfoObj(entry), "12AA000101");
            // a packet with no 0x55 format prefix: 10 bytes, then the map (3 x 1 wall at 20, 30)
            byte[] packet = MapData.cat(new byte[10], MapData.frame(20, 30, 3, 1, 0, 0, MapData.run(3, 3)));
            assertTrue(eltador.addStaticMapDataLegee7(packet));
            assertEquals(7, eltador.map7[30][22]);
            assertEquals(0, eltador.map7[30][23]);
        } finally {
            robot.close();
        }
    }
}
