/*
 * Each test pairs a VacuumRobot, opens its main page from the list and waits until the page is
 * ready. It then taps the pad centre, types a word into the password dialog and takes the activity
 * that starts. Telemetry frames are zero-filled byte arrays with chosen words written by put16.
 * They are streamed as engineering data and checked in the page's labels. Commands are checked as
 * the last value sent on data point 119.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Job "engineering mode" (NewEngineering7/D7/D8Activity): five quick taps on the centre of the
 * clean-mode pad, the password, then the engineering page asks the robot for telemetry ("02") and
 * shows the frame the robot streams (data type 4) in the layout EnginerringData7/D7/D8 read
 * (16-bit little-endian words; D8 with its LuLu block). Rules: a wrong password opens nothing,
 * the super word shows the extra panels, and once entered the taps open the page directly.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineeringModeTest {
    /**
     * Closed in tearDown when a test paired one.
     */
    private VacuumRobot robot;

    @After
    public void tearDown() {
        if (robot != null) {
            robot.close();
        }
    }

    /** Five taps on the pad's centre within two seconds; returns the password dialog (after 2 s). */
    private Dialog tapPadCentre(View pad) {
        tapFive(pad);
        // The dialog is not shown at once, so settling continues until a showing password dialog
        // exists.
        VacuumRobot.settleUntil(() -> passwordDialog() != null);
        return passwordDialog();
    }

    private static void tapFive(View pad) {
        // The tap point 534,536 is given for a pad 1080 high and scaled to the real height; on a
        // pad 540 high the taps land at 267,268.
        float scale = pad.getHeight() / 1080f;
        for (int i = 0; i < 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 534 * scale, 536 * scale, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 534 * scale, 536 * scale, 0));
        }
    }

    private static Dialog passwordDialog() {
        // Returns the first showing dialog with a password field, or null, so dialogs that were
        // shown earlier and closed are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.pwd_edit) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Types the password and confirms; returns the page opened, or null. */
    private Activity enter(Activity page, Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.pwd_edit)).setText(password);
        dialog.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // Returns null when confirming started nothing; the wrong-password check relies on that.
        return robot.next(page);
    }

    /**
     * Low byte first: 291 becomes 0x23, 0x01, and -200 becomes 0x38, 0xFF, which the pages show as
     * signed.
     */
    private static void put16(byte[] frame, int offset, int value) {
        frame[offset] = (byte) value;
        frame[offset + 1] = (byte) (value >> 8);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void legeeD7EngineeringPageShowsTheTelemetryFrame() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Lab");
        // The map configuration on 116 is set before the page opens; the D7 and D8 tests do this,
        // the LEGEE7 test does not.
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        View pad = page.findViewById(R.id.im_startclean);
        // The taps are only made once the pad is enabled.
        robot.serveUntil(pad::isEnabled);
        Activity eng = enter(page, tapPadCentre(pad), "LEGEE");
        assertTrue(eng instanceof NewEngineeringD7Activity);
        assertEquals("no super panels", View.INVISIBLE, eng.findViewById(R.id.layout_super1).getVisibility());
        // The page sends its telemetry request on its own; the frame is streamed only after it.
        robot.serveUntil(() -> "02".equals(robot.lastSent("119")));

        byte[] frame = new byte[1108];
        put16(frame, 0, 291);            // left cliff IR
        // The date is five consecutive words (year, month, day, hour, minute), shown with
        // two-digit fields.
        put16(frame, 1024, 2024);        // RTC 2024/03/05 07:09
        put16(frame, 1026, 3);
        put16(frame, 1028, 5);
        put16(frame, 1030, 7);
        put16(frame, 1032, 9);
        put16(frame, 1056, -200);        // left wheel current, signed
        put16(frame, 1064, 87);          // battery
        put16(frame, 1106, 1);           // lidar cover switch
        robot.stream(VacuumRobot.ENGINEERING, frame);
        assertEquals("291", text(eng, R.id.irl_label));
        assertEquals("2024/03/05 07:09", text(eng, R.id.rtc_label));
        assertEquals("-200", text(eng, R.id.lw_cur_label));
        assertEquals("87", text(eng, R.id.battery_label));
        assertEquals("1", text(eng, R.id.swl_label));

        // a drive test: "forward" sends 027701; leaving sends 03
        View forward = eng.findViewById(R.id.forward_btn);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The forward press has gone out when the touch ends, and the back key then sends the
        // leave command.
        assertEquals("027701", robot.lastSent("119"));
        eng.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("03", robot.lastSent("119"));
    }

    @Test
    public void legee7EngineeringPageShowsTheTelemetryFrame() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Lab");
        Activity page = robot.tapRow(robot.startMain());
        View pad = page.findViewById(R.id.im_startclean);
        robot.serveUntil(pad::isEnabled);
        // The LEGEE7 and D8 tests type the word in lower case and the D7 tests in capitals; both
        // open the page.
        Activity eng = enter(page, tapPadCentre(pad), "legee");
        assertTrue(eng instanceof NewEngineering7Activity);
        robot.serveUntil(() -> "02".equals(robot.lastSent("119")));

        byte[] frame = new byte[1095];
        put16(frame, 4, 77);             // right cliff IR
        // In this layout the clock words sit at 1036 to 1044 instead of the 1024 offset used on
        // D7.
        put16(frame, 1036, 2025);        // network clock 2025/12/31 23:59
        put16(frame, 1038, 12);
        put16(frame, 1040, 31);
        put16(frame, 1042, 23);
        put16(frame, 1044, 59);
        put16(frame, 1076, -5);          // sweep motor current, signed
        robot.stream(VacuumRobot.ENGINEERING, frame);
        assertEquals("77", text(eng, R.id.irr_label));
        assertEquals("2025/12/31 23:59", text(eng, R.id.sqt_label));
        assertEquals("-5", text(eng, R.id.sweep_value));
    }

    @Test
    public void legeeD8EngineeringPageShowsTheTelemetryFrame() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Lab");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        // For D8 the wait is on the map page's view state reaching Init_Done rather than on the
        // pad being enabled.
        robot.serveUntil(() -> ((MainMapD8Activity) page).view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done);
        View modes = page.findViewById(R.id.layout_cleanmode);
        modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Activity eng = enter(page, tapPadCentre(page.findViewById(R.id.im_startclean)), "legee");
        assertTrue(eng instanceof NewEngineeringD8Activity);
        robot.serveUntil(() -> "02".equals(robot.lastSent("119")));

        byte[] frame = new byte[1140];
        put16(frame, 24, 1);             // lidar cover switch
        put16(frame, 26, -3);            // first front IR, signed
        put16(frame, 1040, 2024);        // RTC 2024/01/02 03:04
        put16(frame, 1042, 1);
        put16(frame, 1044, 2);
        put16(frame, 1046, 3);
        put16(frame, 1048, 4);
        put16(frame, 1080, 95);          // battery
        put16(frame, 1086, 6);           // lidar revolutions
        robot.stream(VacuumRobot.ENGINEERING, frame);
        assertEquals("1", text(eng, R.id.swl_label));
        assertEquals("-3", text(eng, R.id.ir1_label));
        assertEquals("2024/01/02 03:04", text(eng, R.id.rtc_label));
        assertEquals("95", text(eng, R.id.battery_label));
        assertEquals("6", text(eng, R.id.lidar_rps_label));

        // the LuLu page: enter (0299c801, acked); the frame then carries the LuLu block at 1141
        eng.findViewById(R.id.lulu_btn).performClick();
        VacuumRobot.settle();
        assertEquals("0299c801", robot.lastSent("119"));
        robot.reply119("0499c80101");
        // copyOf keeps the earlier words and pads with zeros to 1201 bytes; the 12 serial bytes
        // written at 1189 end exactly at the frame's end.
        frame = Arrays.copyOf(frame, 1201);
        put16(frame, 1141, 2);           // dirty water tank
        // The two single bytes 3 and 7 are shown joined as 3.7.
        frame[1187] = 3;                 // LuLu firmware 3.7
        frame[1188] = 7;
        System.arraycopy("LL0000000042".getBytes(), 0, frame, 1189, 12);
        robot.stream(VacuumRobot.ENGINEERING, frame);
        assertEquals("2", text(eng, R.id.dwt_label));
        assertEquals("3.7", text(eng, R.id.fw_version_label));
        assertEquals("LL0000000042", text(eng, R.id.tvLuLuSN));
    }

    @Test
    public void passwordIsCheckedOnceAndTheSuperWordShowsTheExtraPanels() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Lab");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        View pad = page.findViewById(R.id.im_startclean);
        robot.serveUntil(pad::isEnabled);
        Dialog dialog = tapPadCentre(pad);
        // A wrong word returns no page and shows the incorrect-password line, and the same dialog
        // takes the next try.
        assertNull("a wrong password opens nothing", enter(page, dialog, "legee7"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.incorrectpwd).getVisibility());
        Activity eng = enter(page, dialog, "LegeeSuper");
        assertEquals(View.VISIBLE, eng.findViewById(R.id.layout_super1).getVisibility());
        eng.onKeyDown(KeyEvent.KEYCODE_BACK, null);

        // the next time the taps open the page at once
        tapFive(pad);
        // awaitNext waits for the page that the taps now open without any dialog.
        Activity again = robot.awaitNext(page);
        assertTrue(again instanceof NewEngineeringD7Activity);
        assertNull("no password asked", passwordDialog());
    }
}
