/*
 * Robolectric tests that drive the map-management pages of three robot models through the
 * VacuumRobot fake, checking the DP 119 command strings the pages send and how the screens change
 * after the robot's replies. Each test pairs a robot, which it stores in the shared robot field,
 * seeds DP 116 (map config) and DP 118 (combine-data serials), and sets robot.combineData. That
 * field is what the fake hands back when a page fetches the combine data again. The order matters:
 * a test replaces combineData before calling reply119 with an ack, because the page refetches on
 * the ack and must see the updated list. The helpers row and name lay a list out before reading
 * its child views.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetia.legee7.Nice7ControlModuleBaseActivity.Control_View_State;
import com.ixtetia.legee7.draw.PublicDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/**
 * Job "manage maps": the map list from the combine data, delete (0x89 00), and in the editor the
 * saved map shown (47AA<id>), rename (0x89 01) and cancel / set current map (0x49), each with the
 * robot's ack and the list or button updated from the combine data fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageMapsTest {
    /**
     * Stays null until a test pairs a robot; setUp does not pair, so each test creates its own
     * robot with the model and DPs it needs.
     */
    private VacuumRobot robot;
    private EltadorApplication app;

    /**
     * Runs before every test and resets state that the map pages read at startup.
     */
    @Before
    public void setUp() {
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Clears the app's map objects so that a page starts from its own fetch and the
        // active-area assertions see only this test's zone map.
        app.eltador = null;
        app.currentMapObj = null;
        app.currentMapObjCleaning = null;
        // Sets the shared PublicDef geometry to a 1000 x 1000 grid with 50 as the third value, the
        // same geometry the map-index and Rect assertions below are worked out against.
        PublicDef.getInstance().setMapConfig(1000, 1000, 50);
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before pairing; closing the robot ends the
        // fake's device listeners for the next test.
        if (robot != null) robot.close();
    }

    /** Pairs a docked robot with no cleaning map; DP 118 combine-data serials 1. */
    private void pairDocked(String model, String name, byte[] combineData) {
        robot = VacuumRobot.pair(model, name);
        // A config of (0, 0, 0) stands for a docked robot with no cleaning map, so no cleaned map
        // is fetched on the way to the list.
        robot.bean().getDps().put("116", MapData.hex(MapData.config(0, 0, 0)));
        robot.bean().getDps().put("118", MapData.hex(MapFixtures.serials(1)));
        // Sets the combine data that the first fetch returns; tests swap it before each ack to
        // stand for the robot's new state.
        robot.combineData = combineData;
    }

    /**
     * Turns varargs into a byte[][] so that map lists read inline; with no arguments it gives an
     * empty array, which is what the D8 test passes as the third argument of combineD8.
     */
    private static byte[][] maps(byte[]... maps) {
        return maps;
    }

    private static View row(ListView list, int position) {
        // A ListView has no child views until it is measured and laid out, so row lays it out
        // first; getChildAt counts from the first visible row, hence the subtraction.
        VacuumRobot.layOut(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.map_name)).getText().toString();
    }

    /** LEGEE7: the map page, then its edit button, which opens the map list. */
    private MapListActivity openLegee7MapList() {
        // Starts the device list and taps the paired robot's row; the pad becomes enabled only
        // once the fake has answered the owner check.
        Activity control = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> control.findViewById(R.id.im_startclean).isEnabled());
        control.findViewById(R.id.btnnext).performClick();
        MainMap7Activity page = (MainMap7Activity) robot.awaitNext(control);
        robot.serveUntil(() -> page.view_state == Control_View_State.Init_Done);
        // the robot's next combine-data serial report brings the map list; the edit button opens it
        robot.report("118", MapFixtures.serials(1));
        robot.serveUntil(() -> page.findViewById(R.id.btncleanmode).isEnabled());
        MapFixtures.touch(page.findViewById(R.id.btncleanmode));
        VacuumRobot.settle();
        // robot.next returns the activity that the map page started, here the map list, which is
        // then served until its fetch completes.
        MapListActivity list = (MapListActivity) robot.next(page);
        robot.serveUntil(() -> list.view_state == Control_View_State.Init_Done);
        return list;
    }

    @Test
    public void legee7RefusalsAndInvalidNamesChangeNothing() {
        // The first argument of combine is the current map id, 0 here, so this robot has no
        // current map; the later check that nCurrentMapID stays 0 relies on it.
        pairDocked(VacuumRobot.LEGEE7, "Kitchen",
                MapData.combine(0, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Office"))));
        MapListActivity list = openLegee7MapList();
        ListView maps = list.findViewById(R.id.list_map);
        // with no current map the map functions are refused
        ListView functions = list.findViewById(R.id.list_curreent_fun);
        // Taps the first entry of the current-map function list; with no current map the page only
        // shows a message, and robot.next returning null proves it started no page.
        functions.performItemClick(row(functions, 0), 0, 0);
        VacuumRobot.settle();
        assertEquals(app.getString("A5-4-3-100A04"), message());
        assertEquals(null, robot.next(list));

        // the robot refuses the delete (8a 99 00): the list stays, nothing is fetched again
        MapFixtures.touch(row(maps, 1).findViewById(R.id.iv_delete));
        awaitDialog(app.getString("A5-4-3-100A01"));
        MapFixtures.confirm();
        // The number of commands sent is recorded before the refusal so the next assertion can
        // prove that no refetch command followed 8a 99 00.
        int sent = robot.sent().size();
        robot.reply119("8a9900");
        robot.serve();
        assertEquals(sent, robot.sent().size());
        assertEquals(2, maps.getCount());
        assertEquals("Office", name(maps, 1));

        // open "Office" (not current): fetched with 47AA02
        list.lastClickTime = 0;
        maps.performItemClick(row(maps, 1), 1, 0);
        VacuumRobot.settle();
        MapEditActivity edit = (MapEditActivity) robot.next(list);
        // The map id is the last byte of the fetch command: 47AA02 asks for map 2, Office.
        robot.serveUntil(() -> "47AA02".equals(robot.lastSent("119")));
        // Streams a 3 x 2 zone at cell 500,510; the editor reaches Init_Done only after it has
        // decoded this map.
        robot.stream(VacuumRobot.ZONE_MAP, MapData.zoneMap(0, 0, 500, 510, 3, 2, (byte) 1, (byte) 6));
        VacuumRobot.settleUntil(() -> edit.view_state == Control_View_State.Init_Done);
        // rename: an empty name and another map's name are refused on the dialog, nothing is sent
        sent = robot.sent().size();
        edit.findViewById(R.id.btnRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("");
        rename.findViewById(R.id.llSure).performClick();
        assertEquals(app.getString("A5-300A47"), ((TextView) rename.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals(View.VISIBLE, rename.findViewById(R.id.tvMsg).getVisibility());
        ((EditText) rename.findViewById(R.id.name_edit)).setText("Home");
        rename.findViewById(R.id.llSure).performClick();
        assertEquals(app.getString("A607A04"), ((TextView) rename.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(rename.isShowing());
        assertEquals(sent, robot.sent().size());
        // Cancels the rename so the following steps start with no dialog open.
        rename.findViewById(R.id.llNo).performClick();

        // the robot refuses to make it current (4a 99 00): the button still offers it
        TextView setCurrent = edit.findViewById(R.id.btnSetCurrent);
        setCurrent.performClick();
        MapFixtures.confirm();
        // 49 99 01 02 asks to make map 2 current.
        assertEquals("49990102", robot.lastSent("119"));
        // After the refusal the app's current map id stays 0 and the button keeps offering "set
        // current"; the last command is still the set request, so no refetch was sent.
        robot.reply119("4a9900");
        robot.serve();
        assertEquals(0, app.nCurrentMapID);
        assertEquals(app.getString("A5-400A40"), setCurrent.getText().toString());
        assertEquals("49990102", robot.lastSent("119"));
    }

    /** Runs the looper until the dialog with this message is on top (the pages post it from a thread). */
    private static void awaitDialog(String message) {
        VacuumRobot.settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && message.equals(message()));
    }

    /**
     * Returns null when the top dialog has no err_message view, such as the rename dialog, so
     * awaitDialog keeps waiting; it assumes a dialog has been shown.
     */
    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.err_message);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void legee7ListsDeletesRenamesAndSetsCurrentMap() {
        // Current map id 1, so Home is the current map and the set-current button starts by
        // offering to cancel it.
        pairDocked(VacuumRobot.LEGEE7, "Kitchen",
                MapData.combine(1, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Office"))));
        MapListActivity list = openLegee7MapList();
        ListView maps = list.findViewById(R.id.list_map);
        assertEquals(2, maps.getCount());
        assertEquals("Home", name(maps, 0));
        assertEquals("Office", name(maps, 1));

        // delete "Office": confirm, 89 99 00 <id>; the robot acks (8a) and lists one map
        MapFixtures.touch(row(maps, 1).findViewById(R.id.iv_delete));
        awaitDialog(app.getString("A5-4-3-100A01"));
        MapFixtures.confirm();
        // 89 99 00 02 means delete map 2; the id follows the 00 subcommand.
        assertEquals("89990002", robot.lastSent("119"));
        // Replaced before the ack so that the refetch triggered by 8a 99 01 returns the one-map
        // list the count check waits for.
        robot.combineData = MapData.combine(1, maps(MapData.mapInfo(1, "Home")));
        robot.reply119("8a9901");
        robot.serveUntil(() -> maps.getCount() == 1);
        assertEquals("Home", name(maps, 0));

        // open "Home" (the current map): it is fetched (47AA01) and shown
        maps.performItemClick(row(maps, 0), 0, 0);
        VacuumRobot.settle();
        MapEditActivity edit = (MapEditActivity) robot.next(list);
        robot.serveUntil(() -> "47AA01".equals(robot.lastSent("119")));
        robot.stream(VacuumRobot.ZONE_MAP, MapData.zoneMap(0, 0, 500, 510, 3, 2, (byte) 101, (byte) 3, (byte) 7, (byte) 3));
        VacuumRobot.settleUntil(() -> edit.view_state == Control_View_State.Init_Done);
        // Each bound is twice the zone's cell values: 500, 510 and size 3 x 2 give left 1000, top
        // 1020, right 1006, bottom 1024.
        assertEquals(new Rect(1000, 1020, 1006, 1024), edit.eltador.mapObj.getActiveArea());
        // The index picks row 511, column 502 in the 1000-wide grid, the last cell of the second
        // row of the 3 x 2 zone at 500,510.
        assertEquals(7, edit.eltador.mapObj.map[511 * 1000 + 502]);

        // rename to "Living": 89 99 01 <id> <name, 80 bytes>
        edit.findViewById(R.id.btnRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("Living");
        MapFixtures.confirm();
        String command = robot.lastSent("119");
        // 168 hex characters are 84 bytes: the four bytes 89 99 01 01 and an 80-byte name field,
        // with "Living" followed by zero bytes.
        assertEquals(168, command.length());
        assertTrue(command.startsWith("89990101" + MapData.hex("Living".getBytes(StandardCharsets.UTF_8)) + "00"));
        // The editor's title is refreshed from the refetched combine data, so the new name here is
        // what the title check reads after the ack.
        robot.combineData = MapData.combine(1, maps(MapData.mapInfo(1, "Living")));
        robot.reply119("8a9901");
        robot.serveUntil(() -> edit.view_state == Control_View_State.Init_Done);
        assertEquals("Living", ((TextView) edit.findViewById(R.id.toolbar_title)).getText().toString());

        // the map is current: the button cancels it (49 99 01 00), then sets it again (49 99 01 01)
        TextView setCurrent = edit.findViewById(R.id.btnSetCurrent);
        // With map 1 current the button shows its current-map label; each click asks to confirm
        // and sends 49 99 01 with 00 (cancel) or 01 (set).
        assertEquals(app.getString("A5-400T49"), setCurrent.getText().toString());
        setCurrent.performClick();
        MapFixtures.confirm();
        assertEquals("49990100", robot.lastSent("119"));
        // Current id 0 in the refetch is what drops app.nCurrentMapID to 0 and flips the button
        // label.
        robot.combineData = MapData.combine(0, maps(MapData.mapInfo(1, "Living")));
        robot.reply119("4a9901");
        robot.serveUntil(() -> edit.view_state == Control_View_State.Init_Done);
        assertEquals(0, app.nCurrentMapID);
        assertEquals(app.getString("A5-400A40"), setCurrent.getText().toString());
        setCurrent.performClick();
        MapFixtures.confirm();
        assertEquals("49990101", robot.lastSent("119"));
        robot.combineData = MapData.combine(1, maps(MapData.mapInfo(1, "Living")));
        robot.reply119("4a9901");
        robot.serveUntil(() -> edit.view_state == Control_View_State.Init_Done);
        assertEquals(1, app.nCurrentMapID);
        assertEquals(app.getString("A5-400T49"), setCurrent.getText().toString());
    }

    /** A LEGEE7 stopped with a cleaned map and asks to save it: its map page, the map shown. */
    private MainMap7Activity openCleanedMapToSave() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Kitchen");
        robot.bean().getDps().put("116", MapData.hex(MapData.config(0, 1, 1))); // stopped, cleaned map, ask to save
        robot.bean().getDps().put("118", MapData.hex(MapFixtures.serials(1)));
        robot.combineData = MapData.combine(1, maps(MapData.mapInfo(1, "Home")));
        Activity control = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> control.findViewById(R.id.im_startclean).isEnabled());
        control.findViewById(R.id.btnnext).performClick();
        MainMap7Activity page = (MainMap7Activity) robot.awaitNext(control);
        // the cleaned map is fetched (47AA68, zone 104) and shown, and the page asks to save it
        robot.serveUntil(() -> "47AA68".equals(robot.lastSent("119")));
        robot.stream(VacuumRobot.ZONE_MAP, MapData.zoneMap(0, 0, 500, 510, 3, 2, (byte) 1, (byte) 6));
        // The save prompt becomes visible only after the streamed map has been shown, so its
        // visibility marks the page as ready.
        VacuumRobot.settleUntil(() -> page.findViewById(R.id.savemap_msg).getVisibility() == View.VISIBLE);
        return page;
    }

    /** Save: the map info (859900) lists map 1 and a free slot 2; the list of slots shown. */
    private ListView saveSlots(MainMap7Activity page) {
        page.findViewById(R.id.iv_save).performClick();
        assertEquals("859900", robot.lastSent("119"));
        // An 88-byte record whose only nonzero byte is byte 1, set to 2; the slot list shows it as
        // an empty slot 2.
        byte[] freeSlot = new byte[88];
        freeSlot[1] = 2;
        // The map-info reply starts 86 99, then bytes 1 and 2, then the record for map 1 and the
        // free-slot record; the slot list dialog is built from it.
        robot.reply119(MapData.hex(MapData.cat(new byte[]{(byte) 0x86, (byte) 0x99, 1, 2}, MapData.mapInfo(1, "Home"), freeSlot)));
        return ShadowDialog.getLatestDialog().findViewById(R.id.list_map);
    }

    /** The user picks the free slot 2 and names the map. */
    private static void saveIntoSlot2(MainMap7Activity page, ListView slots, String name) {
        page.lastClickTime = 0; // the list takes one tap a second (wall clock)
        // Row 1 is the free slot; picking it opens a naming dialog whose confirm sends the save
        // command.
        slots.performItemClick(row(slots, 1), 1, 0);
        VacuumRobot.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit)).setText(name);
        MapFixtures.confirm();
    }

    @Test
    public void legee7SavesTheCleanedMapIntoAFreeSlot() {
        MainMap7Activity page = openCleanedMapToSave();
        assertEquals(new Rect(1000, 1020, 1006, 1024), page.eltador.mapObj.getActiveArea());
        ListView slots = saveSlots(page);
        assertEquals("Home", name(slots, 0));
        assertEquals(app.getString("A5-400T45"), name(slots, 1));
        saveIntoSlot2(page, slots, "Garage");
        // 87 99 <slot> <not current> <name>
        assertTrue(robot.lastSent("119").startsWith("87990200" + MapData.hex("Garage".getBytes(StandardCharsets.UTF_8)) + "00"));
        robot.combineData = MapData.combine(1, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Garage")));
        robot.reply119("88990100"); // saved (byte 3 echoes the save kind, 3 = not saved)
        // The saved map appears only after the app refetches the combine data in response to the
        // save reply, so the test waits for a two-entry list.
        robot.serveUntil(() -> app.mapInfoList.size() == 2);
        assertEquals("Garage", app.mapInfoList.get(1).sName);
    }

    @Test
    public void legee7SavesTheCleanedMapWithALongChineseName() {
        MainMap7Activity page = openCleanedMapToSave();
        // Each of the two characters is three UTF-8 bytes, so 28 characters make 84 bytes, more
        // than the 80-byte field. Only 26 whole characters fit (78 bytes), and the last 2 bytes
        // are zeros. That gives 13 repeats of the 6-byte pair plus 0000, with no character cut in
        // half.
        saveIntoSlot2(page, saveSlots(page), "客廳".repeat(14)); // 28 characters, 84 UTF-8 bytes
        // the 80-byte name field takes the first 26 whole characters
        assertEquals("87990200" + "e5aea2e5bbb3".repeat(13) + "0000", robot.lastSent("119"));
    }

    @Test
    public void legeeD7ListsMapsAndDeletesOne() {
        // Current map id 2 makes Office the selected map, which the selected icon on row 1
        // confirms.
        pairDocked(VacuumRobot.LEGEE_D7, "Hall",
                MapData.combine(2, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Office"))));
        Activity control = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> control.findViewById(R.id.im_startclean).isEnabled());
        control.findViewById(R.id.btnnext).performClick();
        MainMapD7Activity page = (MainMapD7Activity) robot.awaitNext(control);
        robot.serveUntil(() -> page.view_state == Control_View_State.Init_Done);
        robot.report("118", MapFixtures.serials(1));
        robot.serveUntil(() -> page.findViewById(R.id.btncleanmode).isEnabled());
        MapFixtures.touch(page.findViewById(R.id.btncleanmode));
        VacuumRobot.settle();
        D7MapListActivity list = (D7MapListActivity) robot.next(page);
        robot.serveUntil(() -> list.view_state == Control_View_State.Init_Done);
        ListView maps = list.findViewById(R.id.list_map);
        assertEquals("Home", name(maps, 0));
        assertEquals("Office", name(maps, 1));
        assertEquals(R.drawable.icon_selected, shadowOf(((ImageView) row(maps, 1).findViewById(R.id.select_status))
                .getDrawable()).getCreatedFromResId());

        MapFixtures.touch(row(maps, 0).findViewById(R.id.iv_delete));
        awaitDialog(app.getString("A5-4-3-100A01"));
        MapFixtures.confirm();
        // Deleting row 0 sends 89 99 00 01, map id 1 (Home); after the ack and the refetch only
        // Office is left, now in row 0.
        assertEquals("89990001", robot.lastSent("119"));
        robot.combineData = MapData.combine(2, maps(MapData.mapInfo(2, "Office")));
        robot.reply119("8a9901");
        robot.serveUntil(() -> maps.getCount() == 1);
        assertEquals("Office", name(maps, 0));
    }

    @Test
    public void legeeD8ListsMapsWithThumbnailsUsesRenamesAndDeletes() {
        // combineD8 takes the current id, the saved maps and a third map list, empty here.
        pairDocked(VacuumRobot.LEGEE_D8, "Study",
                MapData.combineD8(1, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Office")), maps()));
        MainMapD8Activity page = (MainMapD8Activity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> page.view_state == Control_View_State.Init_Done);
        page.findViewById(R.id.ivMenu).performClick();
        VacuumRobot.settle();
        // The D8 page has no edit button; the map list opens from its popup menu.
        tapMenuItem(R.id.tv_map_edit);
        D8MapListActivity list = (D8MapListActivity) robot.next(page);

        // a thumbnail per map (72 99 <id>), then the current map itself (47AA01)
        byte[] thumb = MapData.thumb(10, 20, 3, 2, (byte) 1, (byte) 3, (byte) 7, (byte) 3);
        robot.serveUntil(() -> robot.lastSent("119").startsWith("729901"));
        robot.stream(VacuumRobot.ZONE_MAP_THUMB, thumb);
        robot.serveUntil(() -> robot.lastSent("119").startsWith("729902"));
        robot.stream(VacuumRobot.ZONE_MAP_THUMB, thumb);
        robot.serveUntil(() -> "47AA01".equals(robot.lastSent("119")));
        robot.stream(VacuumRobot.ZONE_MAP, MapData.zoneMap(0, 0, 500, 510, 3, 2, (byte) 1, (byte) 6));
        robot.serveUntil(() -> list.view_state == Control_View_State.Init_Done);
        ListView maps = list.findViewById(R.id.list_map);
        assertEquals("Home", name(maps, 0));
        assertEquals(app.getString("A5-4-300C02"), text(row(maps, 0), R.id.tv_use_map)); // in use
        assertEquals("Office", name(maps, 1));
        assertEquals(app.getString("A5-4-300C03"), text(row(maps, 1), R.id.tv_use_map));
        // A thumbnail file for map 2 is saved to the app's private storage under the name the list
        // derives from the id.
        assertTrue(FileUtil.hasExternalStoragePrivateFile(list, list.getThumbFileName(2)));
        assertEquals(new Rect(1000, 1020, 1006, 1024), list.eltador.mapObj.getActiveArea());

        // use "Office": 49 99 01 02; after the ack the list is fetched again and Office loaded
        row(maps, 1).findViewById(R.id.layout_use_map).performClick();
        awaitDialog(app.getString("A5-4-3-100T03"));
        MapFixtures.confirm();
        assertEquals("49990102", robot.lastSent("119"));
        robot.combineData = MapData.combineD8(2, maps(MapData.mapInfo(1, "Home"), MapData.mapInfo(2, "Office")), maps());
        // After the ack the list refetches; current id 2 makes it fetch map 2 and move Office to
        // row 0 with the in-use label.
        robot.reply119("4a9901");
        robot.serveUntil(() -> "47AA02".equals(robot.lastSent("119")));
        robot.stream(VacuumRobot.ZONE_MAP, MapData.zoneMap(0, 0, 400, 410, 2, 2, (byte) 7, (byte) 4));
        robot.serveUntil(() -> list.view_state == Control_View_State.Init_Done);
        assertEquals("Office", name(maps, 0));
        assertEquals(app.getString("A5-4-300C02"), text(row(maps, 0), R.id.tv_use_map));
        // Again doubled from the zone: 400, 410 and size 2 x 2 give 800, 820, 804, 824.
        assertEquals(new Rect(800, 820, 804, 824), list.eltador.mapObj.getActiveArea());

        // rename "Home" (now second) to "Living": 89 99 01 01 <name>
        list.lastClickTime = 0; // the page takes one tap a second (wall clock)
        row(maps, 1).findViewById(R.id.iv_rename).performClick();
        // The rename dialog is posted after the tap, so the looper runs until a dialog with a name
        // field is on top.
        VacuumRobot.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.name_edit) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit)).setText("Living");
        MapFixtures.confirm();
        assertTrue(robot.lastSent("119").startsWith("89990101" + MapData.hex("Living".getBytes(StandardCharsets.UTF_8)) + "00"));
        robot.combineData = MapData.combineD8(2, maps(MapData.mapInfo(1, "Living"), MapData.mapInfo(2, "Office")), maps());
        robot.reply119("8a9901");
        robot.serveUntil(() -> list.view_state == Control_View_State.Init_Done);
        assertEquals("Living", name(maps, 1));

        // delete "Living": 89 99 00 01
        MapFixtures.touch(row(maps, 1).findViewById(R.id.iv_delete));
        awaitDialog(app.getString("A5-4-3-100A01"));
        MapFixtures.confirm();
        assertEquals("89990001", robot.lastSent("119"));
        robot.combineData = MapData.combineD8(2, maps(MapData.mapInfo(2, "Office")), maps());
        robot.reply119("8a9901");
        robot.serveUntil(() -> maps.getCount() == 1);
    }

    /** Taps the item of the popup menu on screen. */
    private static void tapMenuItem(int itemId) {
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = VacuumRobot.listIn(popup.getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                assertTrue(((MenuItem) items.getItemAtPosition(i)).isEnabled());
                items.performItemClick(null, i, 0);
                VacuumRobot.settle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    /**
     * Reads the text of a TextView inside a list row, such as the in-use label of a map.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
