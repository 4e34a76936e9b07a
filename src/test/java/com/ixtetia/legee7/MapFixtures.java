package com.ixtetia.legee7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetia.legee7.draw.PublicDef;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Shared by the map editing tests: one saved map as the robot sends it (map config, combine data,
 * zone map, rooms), opening the pages as their callers do, and the user's actions on them (popup
 * menu items, taps and drags on the map view, dialog OK).
 */
final class MapFixtures {
    static final int MAP_ID = 1;

    private MapFixtures() {
    }

    /** DP 116 map config: not cleaning, map exists, 1000 x 1000 cells of 50 mm. */
    static String mapConfig() {
        return "00010000e803e8033200180101000000";
    }

    /**
     * Combine data with map 1 "Home" current, the given 56-byte rooms and no walls or zones. LEGEE7/D7
     * read the 2-byte layout (offsets of map info, rooms, walls, forbidden zones); D8 the layout
     * tagged F8 F8 (offsets of map info, rooms, walls, forbidden, curtain, low-cross, custom zones,
     * thumbnail times).
     */
    static byte[] combine(boolean d8, byte[]... rooms) {
        byte[] info = new byte[88];
        info[0] = 1;
        info[1] = MAP_ID;
        info[2] = (byte) 0xe8;
        info[3] = 0x07;
        info[4] = 5;
        info[5] = 12;
        info[6] = 9;
        info[7] = 30;
        System.arraycopy("Home".getBytes(StandardCharsets.UTF_8), 0, info, 8, 4);
        return d8 ? MapData.combineD8(MAP_ID, new byte[][]{info}, rooms) : MapData.combine(MAP_ID, new byte[][]{info}, rooms);
    }

    /** DP 118 combine-data serials: the serial twice, then the app's unique key (high byte first). */
    static byte[] serials(int sn) {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        return new byte[]{(byte) sn, (byte) sn, (byte) (app.nUniKey >> 8), (byte) app.nUniKey};
    }

    /**
     * A 60 x 60 cell map centred on the origin (cells 470..529), docker 1200 mm left of centre; with
     * rooms, its left half is room 100 and its right half room 101, else it is plain floor.
     */
    static byte[] zoneMap(boolean rooms) {
        byte[] cells = new byte[60 * 60];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) (!rooms ? 1 : i % 60 < 30 ? 100 : 101);
        }
        return VacuumRobot.zoneMap(-1200, 0, 470, 470, 60, 60, cells);
    }

    /** A room record of the combine data: ID, clean mode, cells x1..x2, y1..y2, centre, name. */
    static byte[] room(int id, int x1, int x2, String name) {
        byte[] room = new byte[56];
        room[0] = (byte) id;
        int[] words = {x1, x2, 470, 529, (x1 + x2) / 2, 500};
        for (int i = 0; i < words.length; i++) {
            room[4 + 2 * i] = (byte) words[i];
            room[5 + 2 * i] = (byte) (words[i] >> 8);
        }
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, room, 16, text.length);
        return room;
    }

    /**
     * Pairs a robot of the model that has the saved map "Home" (current) with the given rooms, opens
     * it from the robot list and serves its page until the app holds the map list. Returns that page.
     */
    static Activity openRobot(VacuumRobot robot, byte[]... rooms) {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        robot.bean().getDps().putIfAbsent("116", mapConfig());
        robot.combineData = combine(VacuumRobot.LEGEE_D8.equals(robot.model), rooms);
        robot.zoneMaps.put(MAP_ID, zoneMap(rooms.length > 0));
        robot.zoneMaps.put(104, zoneMap(rooms.length > 0));
        Activity page = robot.tapRow(robot.startMain());
        serveUntilReady(robot, () -> app.currentMapInfoObj != null && !((EltadorAppCompatActivity) page).isProgress());
        return page;
    }

    /** Starts a page from another as its caller does (no extras) and serves it until it is ready. */
    static <T extends Nice7ControlModuleBaseActivity> T open(VacuumRobot robot, Activity from, Class<T> cls) {
        T page = robot.start(cls, new Intent(from, cls));
        serveUntilReady(robot, () -> ready(page));
        drawScreen(page);
        return page;
    }

    /** The page has loaded what it needs: its set-up is done and no progress shows. */
    static boolean ready(Nice7ControlModuleBaseActivity page) {
        return page.view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done && !page.isProgress();
    }

    /**
     * The live map page of a robot opened with openRobot: D8 shows it on the control page itself;
     * LEGEE7 and D7 open it with the control page's map button. Returns it ready.
     */
    static Nice7ControlModuleBaseActivity liveMap(VacuumRobot robot, Activity control) {
        if (VacuumRobot.LEGEE_D8.equals(robot.model)) {
            return (Nice7ControlModuleBaseActivity) control;
        }
        control.findViewById(R.id.btnnext).performClick();
        Nice7ControlModuleBaseActivity live = (Nice7ControlModuleBaseActivity) robot.awaitNext(control);
        serveUntilReady(robot, () -> ready(live));
        return live;
    }

    /**
     * Serves the robot until the condition holds and the app asks nothing more (answering its
     * requests brought no new one); 10 s at most.
     */
    static void serveUntilReady(VacuumRobot robot, java.util.function.BooleanSupplier ready) {
        VacuumRobot.settleUntil(() -> {
            int requests = robot.sent().size();
            robot.serve();
            return ready.getAsBoolean() && robot.sent().size() == requests;
        });
    }

    /**
     * Draws the page as the screen would. Robolectric lays views out but does not draw them; the map
     * views fit the map to their size when drawn.
     */
    static void drawScreen(Activity page) {
        View root = page.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the item of the open popup menu whose title (without its icon) is the given text. */
    static void tapMenuItem(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().trim().equals(title)) {
                list.performItemClick(null, i, i);
                VacuumRobot.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Presses and releases a view. */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A finger put down on the view at (x, y), moved by (dx, dy) and lifted. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        VacuumRobot.settle();
    }

    /** A tap on the map view at the centre of cell (x, y) of the map, confirmed as a single tap. */
    static void tapCell(Legee7DrawMapView view, int x, int y) {
        float scale = PublicDef.getInstance().Config_Scale * view.fRatio;
        float viewX = (x + 0.5f) * scale - view.offset.x;
        float viewY = (y + 0.5f) * scale - view.offset.y;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        VacuumRobot.settle();
    }

    /** Taps "OK" on the dialog shown last. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
    }

    /** The message of the dialog shown last, null if none. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.err_message);
        return message == null ? null : message.getText().toString();
    }
}
