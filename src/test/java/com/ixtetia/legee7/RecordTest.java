/*
 * Drives the record list and record pages of three robot models against a simulated robot. Each
 * test waits for the history request 1A88 under key 119, streams a history reply built by history
 * and record, confirms the download dialog, and answers each 12AA request with the map from
 * staticMap. It then checks the list rows and, depending on the test, the RecordDB row, the saved
 * PNG and the record page image. Each record's map length, map.length - 10, is 23, the same value
 * as the length field that staticMap writes.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job "cleaning records": the record list asks the robot for its history ({@code 1A88}), fetches
 * the static map of each new record ({@code 12AA<index>0101}), keeps it as a PNG and a RecordDB
 * row, lists it, and opens it on the record page.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    /**
     * Runs after every test; the null check skips closing when a test ended before a robot was
     * paired.
     */
    @After
    public void tearDown() {
        if (robot != null) {
            robot.close();
        }
    }

    @Test
    public void legee7HistoryIsDownloadedListedAndOpened() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        Activity control = ScheduleTest.controlPage(robot);
        control.findViewById(R.id.history).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof RecordList7Activity);
        // Serves the robot until the last command under key 119 is the history request 1A88, so
        // the history reply streamed below answers it.
        robot.serveUntil(() -> "1A88".equals(robot.lastSent("119")));

        // one record: map 1, 12 min 5 s, finished, strong, 23.5 m², 2024-03-09 14:30
        byte[] map = staticMap();
        // Map index 1, 725 s, result 1, mode 1, area 23.5 and map serial 0x1234; the map length 23
        // matches the length field in the streamed map.
        robot.stream(VacuumRobot.RECORD_LIST, history(record(map.length - 10, 1, 725, 1, 1, 23.5f, 0x1234)));
        // the app asks whether to download the new record
        assertEquals(app.getString("A5-100A03"), MapFixtures.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // The requested index 01 comes from the record's map index 1.
        assertEquals("12AA010101", robot.lastSent("119"));
        robot.stream(VacuumRobot.RECORD, map);

        ListView listView = list.findViewById(R.id.recordlist);
        // 725 s splits into 12 minutes and 5 seconds, each followed by its unit string.
        assertEquals("2024-03-09 14:30 12" + list.getString(R.string.time_min_unit) + "5" + list.getString(R.string.time_sec_unit),
                ScheduleTest.rowTexts(listView, R.id.dateTx, R.id.spentTx));
        RecordDB db = new RecordDB(list);
        CleanRecord saved = db.getAllData(db).get(0);
        assertEquals("1", saved.getSTATUS());
        assertEquals(app.getScanAreaString(23.5f), saved.getAREA());
        // The map serial 0x1234 is stored as its decimal text, 4660.
        assertEquals("4660", saved.getMAPCODE());
        // A non-empty file exists at the path kept in LOCATION.
        assertTrue(new File(saved.getLOCATION()).length() > 0);
        db.close();

        listView.performItemClick(listView.getChildAt(0), 0, 0);
        VacuumRobot.settle();
        Activity record = robot.next(list);
        assertTrue(record instanceof RecordActivity);
        ImageView image = record.findViewById(R.id.im_cleaning);
        assertEquals(1080, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void legeeD8HistoryIsDownloadedListedAndOpened() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity map = robot.tapRow(robot.startMain());
        Activity list = ScheduleTest.menu(robot, map, app.getString("A5-100C01"));
        assertTrue(list instanceof RecordListD8Activity);
        robot.serveUntil(() -> "1A88".equals(robot.lastSent("119")));

        // map 2, 45 s, stopped before the end (0), eco
        byte[] staticMap = staticMap();
        // Map index 2, 45 s, result 0, mode 2, area 8.25 and serial 77, with the same map length
        // 23.
        robot.stream(VacuumRobot.RECORD_LIST, history(record(staticMap.length - 10, 2, 45, 0, 2, 8.25f, 77)));
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("12AA020101", robot.lastSent("119"));
        robot.stream(VacuumRobot.RECORD, staticMap);

        ListView listView = list.findViewById(R.id.recordlist);
        // Under a minute the row shows only the seconds and the seconds unit, with no minutes
        // part.
        assertEquals("2024-03-09 14:30 45" + list.getString(R.string.time_sec_unit),
                ScheduleTest.rowTexts(listView, R.id.dateTx, R.id.spentTx));
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        VacuumRobot.settle();
        Activity record = robot.next(list);
        assertTrue(record instanceof RecordD8Activity);
        ImageView image = record.findViewById(R.id.im_cleaning);
        assertEquals(1080, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void legeeD7BadMapIsAskedAgainDeletedRecordsAreNotFetchedAgain() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity control = ScheduleTest.controlPage(robot);
        control.findViewById(R.id.history).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof RecordListD7Activity);
        robot.serveUntil(() -> "1A88".equals(robot.lastSent("119")));
        byte[] map = staticMap();
        // Two records with map indexes 1 and 2 and the same map length, so both downloads can be
        // answered with one map.
        byte[] history = history(record(map.length - 10, 1, 600, 1, 0, 30f, 11), record(map.length - 10, 2, 300, 1, 0, 12f, 12));
        robot.stream(VacuumRobot.RECORD_LIST, history);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();

        // a map that fails its checksum is asked for again
        byte[] bad = map.clone();
        // Raising the last byte, the checksum, makes it differ from the sum computed in staticMap.
        bad[bad.length - 1]++;
        robot.stream(VacuumRobot.RECORD, bad);
        // The bad map brings a second, identical request for index 1 instead of a request for the
        // next record.
        assertEquals(Arrays.asList("12AA010101", "12AA010101"), mapRequests());
        robot.stream(VacuumRobot.RECORD, map);
        // then the next record's map
        VacuumRobot.settleUntil(() -> mapRequests().size() == 3);
        assertEquals("12AA020101", robot.lastSent("119"));
        robot.stream(VacuumRobot.RECORD, map);
        ListView listView = list.findViewById(R.id.recordlist);
        VacuumRobot.settleUntil(() -> listView.getAdapter().getCount() == 2);

        // the user deletes a record: its row and its picture go
        ScheduleTest.rowTexts(listView, R.id.dateTx);
        RecordDB db = new RecordDB(list);
        String picture = db.getAllData(db).get(0).getLOCATION();
        View delete = listView.getChildAt(0).findViewById(R.id.delete_device);
        // The delete view is driven with a raw down and up touch pair at (1, 1); this brings up
        // the confirmation dialog checked next.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(app.getString("A5-100A02"), MapFixtures.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(1, db.getAllData(db).size());
        // Deleting the row also removed the PNG whose path was read before the delete.
        assertFalse(new File(picture).exists());
        db.close();

        // the records page opened again: the robot's history holds only records already fetched
        Activity again = robot.start(RecordListD7Activity.class, null);
        // Waits for the second history request, one for each time the list page opened.
        robot.serveUntil(() -> Collections.frequency(robot.sentOn("119"), "1A88") == 2);
        int sent = robot.sent().size();
        Dialog before = ShadowDialog.getLatestDialog();
        robot.stream(VacuumRobot.RECORD_LIST, history);
        // Streaming the same two-record history again shows no new dialog, sends nothing and
        // leaves one row, so the deleted record is not fetched again.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(sent, robot.sent().size());
        assertEquals(1, ((ListView) again.findViewById(R.id.recordlist)).getAdapter().getCount());
    }

    /**
     * Collects the map requests (commands beginning 12AA) among the commands sent under key 119,
     * in the order they were sent.
     */
    private List<String> mapRequests() {
        List<String> requests = new ArrayList<>();
        for (String command : robot.sentOn("119")) {
            if (command.startsWith("12AA")) {
                requests.add(command);
            }
        }
        return requests;
    }

    /** A history reply: 0x1b, 0, the count, 0, then 45-byte records. */
    static byte[] history(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1b);
        out.write(0);
        // The count is a single byte; ByteArrayOutputStream.write keeps only its low 8 bits, so
        // counts above 255 wrap.
        out.write(records.length);
        out.write(0);
        for (byte[] r : records) {
            out.write(r, 0, r.length);
        }
        return out.toByteArray();
    }

    /**
     * One 45-byte record (RecordInfoObj, fields from byte 2, little-endian) dated 2024-03-09
     * 14:30: a 40 x 40 map of pitch 5 at offset 0.
     */
    static byte[] record(int mapLength, int mapIndex, int seconds, int result, int mode, float area, int mapSN) {
        ByteBuffer b = ByteBuffer.allocate(45).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0 and 1 stay zero; the fields start at byte 2.
        b.position(2);
        // Bytes 2 to 10 hold the map length (2 bytes), the seconds (4 bytes), then the map index,
        // result and mode as one byte each.
        b.putShort((short) mapLength).putInt(seconds).put((byte) mapIndex).put((byte) result).put((byte) mode);
        b.put((byte) 0).putShort((short) 20).putShort((short) 20).putShort((short) 20).putShort((short) 20);
        // The area is a 4-byte float, then the year 2024 as a short and month, day, hour and
        // minute as bytes: the 2024-03-09 14:30 that every row shows.
        b.putFloat(area).putShort((short) 2024).put((byte) 3).put((byte) 9).put((byte) 14).put((byte) 30);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 40).putShort((short) 40).putShort((short) 5);
        // The map serial and a final zero byte fill the buffer exactly: 2 + 9 + 9 + 10 + 10 + 5 =
        // 45.
        b.putInt(mapSN).put((byte) 0);
        return b.array();
    }

    /**
     * A static map reply: 55 AA, the map length, no zone data, then a 10 x 10 run-length map
     * (header, runs of floor and wall, checksum of the bytes before it).
     */
    static byte[] staticMap() {
        // 33 bytes: the 10-byte reply header, then 23 map bytes made of eight bytes of shorts,
        // twelve zero bytes, two run bytes and the checksum.
        ByteBuffer b = ByteBuffer.allocate(10 + 20 + 3).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).put((byte) 0xAA).putInt(20 + 3).putInt(0);
        b.putShort((short) 15).putShort((short) 15).putShort((short) 10).putShort((short) 10);
        b.position(b.position() + 12);
        // Two runs of 50 cells cover the 10 x 10 = 100 cells; the high bits 0x40 and 0xC0 mark
        // floor and wall.
        b.put((byte) (0x40 | 50)).put((byte) (0xC0 | 50));
        int sum = 0;
        // Sums the signed bytes from offset 10 up to the runs; the byte cast below keeps only the
        // low 8 bits of that sum.
        for (int i = 10; i < b.position(); i++) {
            sum += b.get(i);
        }
        b.put((byte) sum);
        return b.array();
    }
}
