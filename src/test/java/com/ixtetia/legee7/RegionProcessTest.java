/*
 * Runs the room editing pages against a simulated robot whose saved map holds rooms 100 and 101,
 * built by MapFixtures.room from 470-499 and 500-529, so taps at 485 and 515 pick one room each.
 * The flows pick rooms, confirm dialogs and check the hex command under key 119: a command byte,
 * 99, the room id 0x64 or 0x65, then its arguments. Replies ending 01 are acks and those ending 00
 * refusals; an ack brings a map reread, 6a9902 on LEGEE7 and 6a9905 on D8.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "rooms merge/split/rename" (RegionProcessActivity for LEGEE7 and D7, D8RegionProcessActivity):
 * on the current map with rooms 100 (left half) and 101 (right half) the user picks rooms on the
 * map; the app sends merge 0x53, split 0x55 or rename 0x8B and reads the map data again after the
 * robot's ack.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionProcessTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Every test pairs its robot in openLegee7 or openLegeeD8, and this closes it.
     */
    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void legee7MergesThenRenamesRoomsAfterTheAcks() {
        RegionProcessActivity page = openLegee7();
        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        page.findViewById(R.id.iv_merge).performClick();
        MapFixtures.tapCell(map, 485, 500);
        MapFixtures.tapCell(map, 515, 500);
        page.findViewById(R.id.btnok).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-400A07"), MapFixtures.dialogText());
        MapFixtures.confirm();
        // 0x53 merge, 0x99, then the room ids 0x64 (100) and 0x65 (101).
        assertEquals("53996465", robot.lastSent("119"));
        // Set before the ack so that the reread the ack triggers returns one merged room, which
        // the size check below then sees.
        robot.combineData = MapFixtures.combine(false, MapFixtures.room(100, 470, 529, "Kitchen"));
        robot.reply119("549901");
        assertEquals("the map data is read again", "6a9902", robot.lastSent("119"));
        robot.serve();
        assertEquals(1, app.currentMapObj.roomObjArray.size());

        page.findViewById(R.id.iv_rename).performClick();
        MapFixtures.tapCell(map, 485, 500);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name_edit);
        assertEquals("Kitchen", name.getText().toString());
        name.setText("Study");
        MapFixtures.confirm();
        String rename = robot.lastSent("119");
        // 0x8B rename, 0x99, room 0x64, then a 40-byte name field: the five ASCII bytes of Study
        // followed by 35 zero bytes.
        assertEquals("8b9964" + "5374756479" + "00".repeat(35), rename);
        robot.reply119("8c9901");
        assertEquals("6a9902", robot.lastSent("119"));
    }

    @Test
    public void refusedMergeOrSplitShowsWhy() {
        RegionProcessActivity page = openLegee7();
        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        page.findViewById(R.id.iv_merge).performClick();
        MapFixtures.tapCell(map, 485, 500);
        MapFixtures.tapCell(map, 515, 500);
        page.findViewById(R.id.btnok).performClick();
        MapFixtures.confirm();
        // A merge reply ending 00 is a refusal and shows the A5-4-3-400T05 text.
        robot.reply119("549900");
        assertEquals(app.getString("A5-4-3-400T05"), MapFixtures.dialogText());

        // the split line starts at the room's centre: it must cross the room, from outside to outside
        page.findViewById(R.id.iv_split).performClick();
        MapFixtures.tapCell(map, 485, 500);
        page.findViewById(R.id.btnok).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-400A11"), MapFixtures.dialogText());
        MapFixtures.confirm();
        // Converts map cells to view pixels: a cell times Config_Scale times fRatio, minus the
        // view offset.
        float scale = com.ixtetia.legee7.draw.PublicDef.getInstance().Config_Scale * map.fRatio;
        // Drags from cell (484, 500) upward by 40 cells.
        MapFixtures.drag(map, 484 * scale - map.offset.x, 500 * scale - map.offset.y, 0, -40 * scale);
        page.findViewById(R.id.btnok).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-400A10"), MapFixtures.dialogText());
        MapFixtures.confirm();
        // room 100, line from cell (484, 460) to (484, 550)
        assertEquals("559964e401cc01e4012602", robot.lastSent("119"));
        // A split reply ending 00 shows the A5-4-3-400A12 text.
        robot.reply119("569900");
        assertEquals(app.getString("A5-4-3-400A12"), MapFixtures.dialogText());
    }

    @Test
    public void legeeD8MergesRoomsChosenFromTheWallEditorsMenu() {
        D8RegionProcessActivity page = openLegeeD8("A5-4-3-400T03");

        Legee7DrawMapView map = page.findViewById(R.id.mapView);
        MapFixtures.tapCell(map, 485, 500);
        MapFixtures.tapCell(map, 515, 500);
        // On D8 the choice is confirmed with llSure rather than btnok.
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-400A07"), MapFixtures.dialogText());
        MapFixtures.confirm();
        assertEquals("53996465", robot.lastSent("119"));
        robot.reply119("549901");
        // After the D8 ack the reread ends in 05, not 02, and serving it closes the page.
        assertEquals("6a9905", robot.lastSent("119"));
        robot.serve();
        assertTrue(page.isFinishing());
    }

    @Test
    public void legeeD8RenamesARoomWithALongChineseName() {
        D8RegionProcessActivity page = openLegeeD8("A5-300A40");

        MapFixtures.tapCell(page.findViewById(R.id.mapView), 485, 500);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name_edit);
        name.setText("客廳".repeat(7)); // 14 characters, 42 UTF-8 bytes
        MapFixtures.confirm();
        // the 40-byte name field takes the first 13 whole characters
        assertEquals("8b9964" + "e5aea2e5bbb3".repeat(6) + "e5aea2" + "00", robot.lastSent("119"));
    }

    /** The D8 room page, opened from the wall editor's tool menu item with the given text. */
    private D8RegionProcessActivity openLegeeD8(String menuItem) {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        D8RotateMapWallActivity walls = MapFixtures.open(robot, MapFixtures.openRobot(robot,
                MapFixtures.room(100, 470, 499, "Kitchen"), MapFixtures.room(101, 500, 529, "Bedroom")),
                D8RotateMapWallActivity.class);
        // Opens the wall editor's tool menu, whose item is then chosen by its text.
        walls.findViewById(R.id.layout_tool).performClick();
        MapFixtures.tapMenuItem(app.getString(menuItem));
        D8RegionProcessActivity page = (D8RegionProcessActivity) robot.next(walls);
        MapFixtures.serveUntilReady(robot, () -> MapFixtures.ready(page));
        MapFixtures.drawScreen(page);
        return page;
    }

    /**
     * Opens the LEGEE7 room page over the same two rooms that openLegeeD8 uses.
     */
    private RegionProcessActivity openLegee7() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        return MapFixtures.open(robot, MapFixtures.openRobot(robot, MapFixtures.room(100, 470, 499, "Kitchen"),
                MapFixtures.room(101, 500, 529, "Bedroom")), RegionProcessActivity.class);
    }
}
