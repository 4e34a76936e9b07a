package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Job "schedules": the schedule list of each family, editing a slot (time, weekdays) and the
 * command sent, the list reloaded after each change, the do-not-disturb notice (DP 106).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    /** DP 116 map config (MapInitConfig): not cleaning, no saved map, 400 x 400, pitch 5. */
    static final String MAP_CONFIG = "00000000" + "9001" + "9001" + "0500" + "000000000000";

    private void pair(String model) {
        robot = VacuumRobot.pair(model, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // a region outside the US: the schedule button is hidden there (isUSArea)
        app.nCurrentRegionIndex = 0;
        app.saveRegionSelect();
    }

    @After
    public void tearDown() {
        if (robot != null) {
            robot.close();
        }
    }

    /** Opens the LEGEE7/D7 control page and serves the session until its buttons take a tap. */
    static Activity controlPage(VacuumRobot robot) {
        Nice7ControlModuleBaseActivity page = (Nice7ControlModuleBaseActivity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> page.findViewById(R.id.schedule).isEnabled() && !page.isProgress());
        return page;
    }

    @Test
    public void legee7NewScheduleListEditAndReload() {
        pair(VacuumRobot.LEGEE7);
        Activity control = controlPage(robot);
        control.findViewById(R.id.schedule).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof NewScheduleActivity);
        robot.serveUntil(() -> robot.sentOn("119").contains("9aAA"));

        // the robot lists two slots (hour, min, enabled, exists, zone<<3|mode, weekdays) and
        // an end mark; do-not-disturb 22:00-07:00 is on (DP 106)
        Map<String, Object> reply = new HashMap<>();
        reply.put("106", "0116000700");
        reply.put("119", "9b9900" + "081e0101010a" + "160500010a80" + "00000000");
        robot.report(reply);
        ListView listView = list.findViewById(R.id.schedule_list_view);
        assertEquals("08:30 Mon Wed|22:05 Once", rowTexts(listView, R.id.timeTx, R.id.weekdayName));
        assertEquals(app.getString("A5-200T10") + "22:00-07:00", MapFixtures.dialogText());

        // the user opens the first slot: the picker asks the robot for its detail
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        VacuumRobot.settle();
        Activity picker = robot.next(list);
        assertTrue(picker instanceof NewTimePicker7Activity);
        robot.serveUntil(() -> "9c990000".equals(robot.lastSent("119")));
        robot.reply119("9d990000" + "081e0101010a" + "00" + "0001");

        // sets 07:45 and adds Friday to Monday and Wednesday
        TimePicker time = picker.findViewById(R.id.simpleTimePicker);
        time.setHour(7);
        time.setMinute(45);
        picker.findViewById(R.id.tvWeekday).performClick();
        VacuumRobot.settle();
        Activity weekdays = robot.next(picker);
        assertTrue(weekdays instanceof SelectWeekdayActivity);
        ListView days = weekdays.findViewById(R.id.weekday_list_view);
        rowTexts(days, R.id.item_name);
        days.performItemClick(days.getChildAt(6), 6, 0);
        weekdays.findViewById(R.id.btnok).performClick();
        assertTrue(weekdays.isFinishing());
        robot.back(picker);
        assertEquals("Mon Wed Fri", ((TextView) picker.findViewById(R.id.tvWeekday)).getText().toString());
        picker.findViewById(R.id.btnok).performClick();
        VacuumRobot.settle();
        // slot 0: 07:45, on, exists, strong (whole home), days 0x2a; rooms "00"+mode
        assertEquals("9c990100" + "072d0101012a" + "0001", robot.lastSent("119"));
        robot.reply119("9d9901");
        assertTrue(picker.isFinishing());

        // back on the list, it is asked for again
        robot.back(list);
        robot.serveUntil(() -> robot.sentOn("119").lastIndexOf("9aAA") > 0);
    }

    @Test
    public void legee7OldFirmwareWeeklyScheduleOnDp105() {
        pair(VacuumRobot.LEGEE7);
        // firmware features 1.1 (before the new schedule, 1.2): 8 entries of 8 bytes on DP 105
        // (on, hour, min, mode, zone, zone modes), Sunday..Saturday then "once"
        robot.bean().getDps().put("107", "LEGEE7,V1.0.0,MCU_V1.1,SN0001");
        String off = "0000000000000000";
        robot.bean().getDps().put("105", off + "01081e0100000000" + off + off + off + off + off + "0109000200000000");
        Activity control = controlPage(robot);
        control.findViewById(R.id.schedule).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof Schedule7Activity);
        robot.serveUntil(() -> ((Schedule7Activity) list).view_state == Nice7ControlModuleBaseActivity.Control_View_State.Do_Main_Job);
        ListView listView = list.findViewById(R.id.list_view_inside_nav);
        assertEquals("09:00 Once|00:00 Sun|08:30 Mon|00:00 Tue|00:00 Wed|00:00 Thu|00:00 Fri|00:00 Sat",
                rowTexts(listView, R.id.timeTx, R.id.weekdayName));

        // Monday: 06:15, eco
        listView.performItemClick(listView.getChildAt(2), 2, 0);
        VacuumRobot.settle();
        Activity picker = robot.next(list);
        assertTrue(picker instanceof TimePicker7Activity);
        TimePicker time = picker.findViewById(R.id.simpleTimePicker);
        time.setHour(6);
        time.setMinute(15);
        picker.findViewById(R.id.layout_silent).performClick();
        picker.findViewById(R.id.btnok).performClick();
        assertTrue(picker.isFinishing());
        robot.back(list);
        robot.serveUntil(() -> robot.lastSent("105") != null);
        String week = off + "01060f0200000000" + off + off + off + off + off + "0109000200000000";
        assertEquals(week, robot.lastSent("105"));
        robot.report("105", week);
        assertEquals("06:15 Mon", rowTexts(listView, R.id.timeTx, R.id.weekdayName).split("\\|")[2]);
    }

    @Test
    public void legeeD7AddSlotWithNoRoomChosenStaysOnWholeHome() {
        pair(VacuumRobot.LEGEE_D7);
        robot.bean().getDps().put("116", MAP_CONFIG);
        Activity control = controlPage(robot);
        assertTrue(control instanceof MainControlD7Activity);
        control.findViewById(R.id.schedule).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof D7NewScheduleActivity);
        robot.serveUntil(() -> robot.sentOn("119").contains("9aAA"));
        robot.reply119("9b9900" + "081e0101010a" + "00000000");
        ListView listView = list.findViewById(R.id.schedule_list_view);
        assertEquals("08:30 Mon Wed", rowTexts(listView, R.id.timeTx, R.id.weekdayName));

        // a new slot (the next free one, 1) starts as "once"; nothing is asked of the robot
        list.findViewById(R.id.iv_add).performClick();
        VacuumRobot.settle();
        Activity picker = robot.next(list);
        assertTrue(picker instanceof NewTimePickerD7Activity);
        robot.serve();
        assertEquals(app.getString("A5-200T09"), ((TextView) picker.findViewById(R.id.tvWeekday)).getText().toString());
        // "select rooms": the map page opens on the robot's (empty) map; saving with no room
        // chosen leaves the slot on the whole home
        int asked = robot.sent().size();
        picker.findViewById(R.id.layoutSelectZone).performClick();
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.layoutMode).getVisibility());
        VacuumRobot.settle();
        Activity rooms = robot.next(picker);
        assertTrue(rooms instanceof D7ScheduleRegionSelectActivity);
        robot.serveUntil(() -> ((Nice7ControlModuleBaseActivity) rooms).view_state
                == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done
                && robot.sent().subList(asked, robot.sent().size()).toString().contains("6a99"));
        rooms.findViewById(R.id.btnok).performClick();
        assertTrue(rooms.isFinishing());
        robot.back(picker);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layoutMode).getVisibility());

        TimePicker time = picker.findViewById(R.id.simpleTimePicker);
        time.setHour(21);
        time.setMinute(0);
        picker.findViewById(R.id.layout_pet).performClick();
        picker.findViewById(R.id.btnok).performClick();
        VacuumRobot.settle();
        // slot 1: 21:00, on, exists, pet (whole home), once; rooms "00"+mode
        assertEquals("9c990101" + "150001010380" + "0003", robot.lastSent("119"));
        robot.reply119("9d9901");
        assertTrue(picker.isFinishing());
        robot.back(list);
        robot.serveUntil(() -> robot.sentOn("119").lastIndexOf("9aAA") > 0);
        robot.reply119("9b9900" + "081e0101010a" + "150001010380" + "00000000");
        assertEquals("08:30 Mon Wed|21:00 Once", rowTexts(listView, R.id.timeTx, R.id.weekdayName));
    }

    @Test
    public void legeeD8RoomSlotKeepsItsRoomsWhenItsDaysChange() {
        pair(VacuumRobot.LEGEE_D8);
        Activity map = robot.tapRow(robot.startMain());
        assertTrue(map instanceof MainMapD8Activity);
        Activity list = menu(robot, map, app.getString("A5-200C01"));
        assertTrue(list instanceof D8NewScheduleActivity);
        robot.serveUntil(() -> robot.sentOn("119").contains("9aAA"));
        // 10:00, rooms (zone 1) in eco, Sunday and Saturday
        robot.reply119("9b9900" + "0a00010109" + "41" + "00000000");
        ListView listView = list.findViewById(R.id.schedule_list_view);
        assertEquals("10:00 Sun Sat", rowTexts(listView, R.id.timeTx, R.id.weekdayName));

        listView.performItemClick(listView.getChildAt(0), 0, 0);
        VacuumRobot.settle();
        Activity picker = robot.next(list);
        assertTrue(picker instanceof NewTimePickerD8Activity);
        robot.serveUntil(() -> "9c990000".equals(robot.lastSent("119")));
        // the slot's rooms: room 3 and room 5, eco
        robot.reply119("9d990000" + "0a0001010941" + "00" + "0302" + "0502" + "0000");
        picker.findViewById(R.id.tvWeekday).performClick();
        VacuumRobot.settle();
        Activity weekdays = robot.next(picker);
        assertTrue(weekdays instanceof D8SelectWeekdayActivity);
        ListView days = weekdays.findViewById(R.id.weekday_list_view);
        rowTexts(days, R.id.item_name);
        days.performItemClick(days.getChildAt(0), 0, 0); // once
        weekdays.findViewById(R.id.llSure).performClick();
        robot.back(picker);
        assertEquals(app.getString("A5-200T09"), ((TextView) picker.findViewById(R.id.tvWeekday)).getText().toString());
        picker.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // area flag 0x08 | eco, once; the rooms the robot gave
        assertEquals("9c990100" + "0a00010109" + "80" + "03020502", robot.lastSent("119"));
        // refused: the page says so and stays for another try
        robot.reply119("9d9900");
        assertEquals(app.getString("A5-4-3-300A07"), MapFixtures.dialogText());
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        robot.reply119("9d9901");
        assertTrue(picker.isFinishing());
        robot.back(list);
        robot.serveUntil(() -> robot.sentOn("119").lastIndexOf("9aAA") > 0);
    }

    @Test
    public void fullListSwitchAndDeleteFollowTheRobot() {
        pair(VacuumRobot.LEGEE7);
        // 20 slots, all the robot holds; slot 1 is off
        StringBuilder twenty = new StringBuilder("081e0101010a" + "160500010a80");
        for (int i = 2; i < 20; i++) {
            twenty.append(String.format(java.util.Locale.ENGLISH, "%02x00010100%02x", i, 1 << (i % 7)));
        }
        Activity list = newScheduleList(twenty.toString());
        ListView listView = list.findViewById(R.id.schedule_list_view);
        rowTexts(listView, R.id.timeTx);
        list.findViewById(R.id.iv_add).performClick();
        VacuumRobot.settle();
        assertEquals(app.getString("A5-200A19"), MapFixtures.dialogText());
        assertNull(robot.next(list));

        // switching slot 1 on: "6e99" 01 <slot>; the robot's ack (6f99 01) reloads the list
        ((Switch) listView.getChildAt(1).findViewById(R.id.jobEnableSwitch)).setChecked(true);
        VacuumRobot.settle();
        assertEquals("6e990101", robot.lastSent("119"));
        robot.reply119("6f9901");
        assertEquals("9aAA", robot.lastSent("119"));
        robot.reply119("9b9900" + twenty.toString().replace("160500010a80", "160501010a80"));

        // deleting slot 0 after confirming: "6e99" 00 <slot>; a refused delete is reported and the
        // list is not asked for again
        View delete = listView.getChildAt(0).findViewById(R.id.del_btn);
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(app.getString("A5-202T02"), MapFixtures.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("6e990000", robot.lastSent("119"));
        int sent = robot.sent().size();
        robot.reply119("6f9900");
        assertEquals(app.getString("A5-301A22"), MapFixtures.dialogText());
        assertEquals(sent, robot.sent().size());
    }

    @Test
    public void refusedSwitchIsUndoneByTheRobotsList() {
        pair(VacuumRobot.LEGEE7);
        String slots = "081e0101010a" + "160500010a80";
        Activity list = newScheduleList(slots);
        ListView listView = list.findViewById(R.id.schedule_list_view);
        rowTexts(listView, R.id.timeTx);
        ((Switch) listView.getChildAt(1).findViewById(R.id.jobEnableSwitch)).setChecked(true);
        VacuumRobot.settle();
        assertEquals("6e990101", robot.lastSent("119"));
        // the robot refuses: the list is asked for again and shows the slot still off
        robot.reply119("6f9900");
        assertEquals("9aAA", robot.lastSent("119"));
        robot.reply119("9b9900" + slots + "00000000");
        rowTexts(listView, R.id.timeTx);
        assertFalse(((Switch) listView.getChildAt(1).findViewById(R.id.jobEnableSwitch)).isChecked());
    }

    /** LEGEE7 control page → NewScheduleActivity, listing the given slots (6 bytes each). */
    private Activity newScheduleList(String slots) {
        Activity control = controlPage(robot);
        control.findViewById(R.id.schedule).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        robot.serveUntil(() -> robot.sentOn("119").contains("9aAA"));
        robot.reply119("9b9900" + slots + (slots.length() < 20 * 12 ? "00000000" : ""));
        return list;
    }

    /** Opens the D8 map page's menu once the robot is ready and taps an item; returns the page it opened. */
    static Activity menu(VacuumRobot robot, Activity map, String title) {
        MainMapD8Activity page = (MainMapD8Activity) map;
        robot.serveUntil(() -> page.bBtnEnable && page.bGetStatusOK && !page.isProgress());
        map.findViewById(R.id.ivMenu).performClick();
        VacuumRobot.settle();
        assertTrue(title + " in the menu", VacuumRobot.tapMenuItem(title));
        return robot.next(map);
    }

    /** Lays the list out and joins each row's texts ("a b|c d"); with no ids each row is a text. */
    static String rowTexts(ListView list, int... ids) {
        VacuumRobot.layOut(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(i > 0 ? "|" : "");
            View row = list.getChildAt(i);
            if (ids.length == 0) {
                sb.append(((TextView) row).getText());
            }
            for (int j = 0; j < ids.length; j++) {
                sb.append(j > 0 ? " " : "").append(((TextView) row.findViewById(ids[j])).getText());
            }
        }
        return sb.toString();
    }
}
