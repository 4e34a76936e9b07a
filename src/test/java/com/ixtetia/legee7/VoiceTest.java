package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Jobs "voice reminders" (ScheduleVoiceActivity for LEGEE7/D7, D8ScheduleVoiceActivity: the list
 * the robot reports, a reminder recorded with the microphone and sent in rounds of eight packets,
 * each round acknowledged, then its time saved) and "voice packs" (AudioSettingActivity: the
 * robot's voices and those of the model's voice list from the maker's web server; a held voice is
 * selected, a listed one asked for by its code).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private VacuumRobot robot;
    /** What the microphone hears: 6000 bytes of 16-bit PCM, then silence of no length. */
    private final byte[] spoken = new byte[6000];
    private int heard;

    @Before
    public void setUp() {
        for (int i = 0; i < spoken.length; i++) spoken[i] = (byte) (i * 7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (spoken) {
                    int n = Math.min(size, spoken.length - heard);
                    System.arraycopy(spoken, heard, data, offset, n);
                    heard += n;
                    return n;
                }
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (robot != null) robot.close();
    }

    /** One 97-byte list entry: exists, flags, repeat, interval, date stamp, schedule, name. */
    static String entry(boolean exists, int year, int month, int day, int hour, int min, String name) {
        byte[] e = new byte[97];
        e[0] = (byte) (exists ? 1 : 0);
        e[1] = (byte) (exists ? 1 : 0);
        e[2] = 1;
        e[3] = 10;
        e[11] = (byte) year;
        e[12] = (byte) (year >> 8);
        e[13] = (byte) month;
        e[14] = (byte) day;
        e[15] = (byte) hour;
        e[16] = (byte) min;
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, e, 17, n.length);
        return HexStrUtils.bytesToHexString(e);
    }

    @Test
    public void legee7ReminderIsRecordedSentInAckedRoundsAndScheduled() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        recordSendAndSchedule(openLegee7Reminders(), R.id.btnok);
    }

    @Test
    public void reminderWithoutVoiceRefusedSaveRefusedAndUploadRefusedAreShown() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        Activity page = openLegee7Reminders();
        robot.reply119("979902" + entry(false, 0, 0, 0, 0, 0, "Empty") + entry(true, 2030, 1, 15, 7, 30, "Held"));
        ListView list = page.findViewById(R.id.voice_list_view);
        // a slot with no voice cannot be scheduled
        openDetail(list, 0);
        page.findViewById(R.id.llSure).performClick();
        assertEquals(app().getString("A5-304T08"), dialogText());
        assertEquals("nothing sent", "96aa00", robot.lastSent("119").toLowerCase());
        page.findViewById(R.id.llNo).performClick();
        // the robot refuses to save a held reminder's new time: the page says so and stays
        openDetail(list, 1);
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertTrue(robot.lastSent("119").startsWith("98990201"));
        robot.reply119("999903");
        assertEquals(app().getString("A5-4-3-300A07"), dialogText());
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailView).getVisibility());
        // a recorded voice the robot refuses to take
        page.findViewById(R.id.llNo).performClick();
        openDetail(list, 0);
        record(page, R.id.btnok);
        assertTrue(robot.lastSent("119").startsWith("98990000"));
        robot.reply119("999900");
        assertEquals(app().getString("A5-301A12"), dialogText());
    }

    @Test
    public void reminderRenamedPastItsNameFieldIsSavedCut() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        Activity page = openLegee7Reminders();
        robot.reply119("979901" + entry(true, 2030, 1, 15, 7, 30, "Held"));
        openDetail(page.findViewById(R.id.voice_list_view), 0);
        // the user renames it to 89 letters; the robot's name field holds 80 bytes
        page.findViewById(R.id.ivRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        String name = "Take the medicine with a glass of water after breakfast and then walk the dog in the park";
        ((EditText) rename.findViewById(R.id.name_edit)).setText(name);
        rename.findViewById(R.id.llSure).performClick();
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        String save = robot.lastSent("119");
        assertEquals(94 * 2, save.length());
        assertEquals(HexStrUtils.bytesToHexString(name.substring(0, 80).getBytes(StandardCharsets.UTF_8)), save.substring(28));
    }

    /** MainControl7 → settings → "timed voice reminders", list asked for (96AA00). */
    private Activity openLegee7Reminders() {
        DeviceSetting7Activity settings = DeviceSettingTest.openSettings(robot);
        settings.findViewById(R.id.scheduleVoice).performClick();
        VacuumRobot.settle();
        Activity page = robot.next(settings);
        assertTrue(page instanceof ScheduleVoiceActivity);
        robot.serveUntil(() -> "96aa00".equalsIgnoreCase(robot.lastSent("119")));
        return page;
    }

    /** The user taps a reminder's edit icon. */
    private static void openDetail(ListView list, int index) {
        VacuumRobot.layOut(list);
        View edit = list.getChildAt(index).findViewById(R.id.delete_voice);
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The user records a second with the microphone and sends it (the recorder's OK). */
    private static void record(Activity page, int recorderOk) {
        page.findViewById(R.id.tvMic).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.ivRecord).performClick();
        // stop after 1.1 s (the bar counts 0.2 s steps; taps under a second apart are ignored)
        VacuumRobot.settleUntil(() -> ((ProgressBar) recorder.findViewById(R.id.progressBarRecord)).getProgress() >= 6);
        recorder.findViewById(R.id.ivRecord).performClick();
        VacuumRobot.settle();
        assertTrue("a take of a second can be sent", recorder.findViewById(recorderOk).isEnabled());
        recorder.findViewById(recorderOk).performClick();
        VacuumRobot.settle();
    }

    private static String dialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.err_message);
        return message.getText().toString();
    }

    @Test
    public void d8ReminderIsRecordedSentInAckedRoundsAndScheduled() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        Activity settings = DeviceSettingTest.openFromD8Menu(robot, "A5-300C01");
        settings.findViewById(R.id.scheduleVoice).performClick();
        VacuumRobot.settle();
        Activity page = robot.next(settings);
        assertTrue(page instanceof D8ScheduleVoiceActivity);
        robot.serveUntil(() -> "96aa00".equalsIgnoreCase(robot.lastSent("119")));
        recordSendAndSchedule(page, R.id.llSure);
    }

    @Test
    public void voicePackListShowsTheRobotsAndTheDownloadedVoicesAndSendsThePickedOnes() throws Exception {
        webserver.DocumentServer.start();
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        DeviceSetting7Activity settings = DeviceSettingTest.openSettings(robot);
        // the model's voice list (LEGEE7_Voice_List2.txt: voice 0311) came with the control page
        VacuumRobot.settleUntil(() -> app().activeLEGEEDevice.bDownloadAudio);
        // the robot holds voices 0101 (selected) and 0201, its download slot is empty; volume 5
        robot.report("102", "aa05000103" + "0101" + "0201" + "ffff");
        assertVoiceName("A5-3030101", settings.findViewById(R.id.tvAudioLanguage));
        settings.findViewById(R.id.tvAudioLanguageL).performClick();
        VacuumRobot.settle();
        AudioSettingActivity page = (AudioSettingActivity) robot.next(settings);
        robot.serveUntil(() -> page.bGetStatusOK);
        ListView list = page.findViewById(R.id.voice_list_view);
        VacuumRobot.layOut(list);
        assertEquals(3, list.getChildCount());
        assertVoiceName("A5-3030201", list.getChildAt(1).findViewById(R.id.tvName));
        assertVoiceName("A5-3030301", list.getChildAt(2).findViewById(R.id.tvName));
        assertEquals("V1", ((TextView) list.getChildAt(2).findViewById(R.id.versionNum)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.select_status).getVisibility());

        // the user picks the second voice: 55, volume 5, not muted, voice 2 on DP 102
        list.performItemClick(list.getChildAt(1), 1, 1);
        VacuumRobot.settle();
        assertEquals("55050002", robot.lastSent("102"));
        robot.report("102", "aa05000203" + "0101" + "0201" + "ffff");
        VacuumRobot.layOut(list);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.select_status).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.select_status).getVisibility());

        // then the downloaded voice (taps less than a second apart are ignored): 45 99 and its code on DP 119
        page.lastClickTime = 0;
        list.performItemClick(list.getChildAt(2), 2, 2);
        VacuumRobot.settle();
        assertEquals("45990311", robot.lastSent("119"));
    }

    @Test
    public void aVoiceReportWithNoVoiceSelectedIsSkippedAndTheNextOneShown() throws Exception {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        DeviceSetting7Activity settings = DeviceSettingTest.openSettings(robot);
        // voices 0101 and 0201 and an empty download slot, none selected yet; then 0101 selected
        robot.report("102", "aa05000003" + "0101" + "0201" + "ffff");
        robot.report("102", "aa05000103" + "0101" + "0201" + "ffff");
        assertVoiceName("A5-3030101", settings.findViewById(R.id.tvAudioLanguage));
    }

    /** The shipped string table, read once. */
    private static JSONObject contentTable;

    /** A voice shows its name from the shipped string table in the app's language, not its key. */
    private static void assertVoiceName(String key, TextView shown) throws Exception {
        if (contentTable == null) {
            contentTable = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("src/main/assets/EltadorContent.txt")), StandardCharsets.UTF_8));
        }
        assertNotEquals(key, shown.getText().toString());
        assertEquals(contentTable.getJSONObject("String").getJSONObject(key).getString(app().getCurrentLanguageExt()), shown.getText().toString());
    }

    /** The reminder job through the page's views: list, detail, record, upload, schedule. */
    private void recordSendAndSchedule(Activity page, int recorderOk) {
        robot.reply119("979901" + entry(false, 0, 0, 0, 0, 0, "Reminder"));
        ListView list = page.findViewById(R.id.voice_list_view);
        VacuumRobot.layOut(list);
        View row = list.getChildAt(0);
        assertEquals("Reminder", ((TextView) row.findViewById(R.id.voice_name)).getText().toString());

        // the user opens the reminder and records one second with the microphone
        openDetail(list, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailView).getVisibility());
        record(page, recorderOk);

        // announce: 98 99 00, slot 0, length 6000 (LE); the robot asks for round 1 from packet 0
        assertEquals("98990000" + "70170000", robot.lastSent("119"));
        int before = robot.sent().size();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int packet = 0;
        while (true) {
            robot.reply119("999902" + String.format("%02x", packet));
            List<String> round = robot.sent().subList(before, robot.sent().size());
            before = robot.sent().size();
            assertEquals("989901" + String.format("%02x", packet), JSONObject.parseObject(round.get(0)).getString("119"));
            assertEquals("a round is eight packets on DPs 121..128", 9, round.size());
            for (int i = 0; i < 8; i++) {
                byte[] frame = HexStrUtils.hexStringToBytes(JSONObject.parseObject(round.get(1 + i)).getString(String.valueOf(121 + i)));
                assertEquals((byte) 0xaa, frame[0]);
                assertEquals((byte) (packet + i), frame[1]);
                int length = (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
                int sum = 0;
                for (int k = 0; k < length; k++) sum += frame[4 + k];
                if (length > 0) assertEquals("checksum", (byte) sum, frame[4 + 512]);
                received.write(frame, 4, length);
            }
            packet += 8;
            if (received.size() >= spoken.length) break;
        }
        assertEquals(HexStrUtils.bytesToHexString(spoken), HexStrUtils.bytesToHexString(received.toByteArray()));
        // the robot has it all: done, with its time stamp
        robot.reply119("999901" + "ea07" + "0a0b0c0d");
        assertEquals(app().getString("A5-301A11"), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();

        // schedule: 15 Jan 2030 07:30, then OK; the robot saves it and the list is read again
        ((DatePicker) page.findViewById(R.id.date_picker)).updateDate(2030, 0, 15);
        ((TimePicker) page.findViewById(R.id.time_picker)).setHour(7);
        ((TimePicker) page.findViewById(R.id.time_picker)).setMinute(30);
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        String name = HexStrUtils.bytesToHexString("Reminder".getBytes(StandardCharsets.UTF_8));
        String save = robot.lastSent("119");
        assertEquals("989902" + "00" + "21" + "01" + "0a00" + "ee07" + "01" + "0f" + "07" + "1e" + name,
                save.substring(0, 28 + name.length()));
        assertEquals(94 * 2, save.length());
        robot.reply119("999904");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.detailView).getVisibility());
        VacuumRobot.settleUntil(() -> "96aa00".equalsIgnoreCase(robot.lastSent("119")));
        robot.reply119("979901" + entry(true, 2030, 1, 15, 7, 30, "Reminder"));
        list.layout(0, 0, 1080, 1920);
        assertEquals("2030/01/15 07:30", ((TextView) list.getChildAt(0).findViewById(R.id.voice_time)).getText().toString());
    }

    private static EltadorApplication app() {
        return (EltadorApplication) RuntimeEnvironment.getApplication();
    }
}
