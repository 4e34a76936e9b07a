package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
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

    /** Opens the control page and serves the session until the schedule button is usable. */
    private Activity controlPage() {
        Activity page = robot.tapRow(robot.startMain());
        View schedule = page.findViewById(R.id.schedule);
        robot.serveUntil(schedule::isEnabled);
        return page;
    }

    @Test
    public void legee7NewScheduleListEditAndReload() {
        pair(VacuumRobot.LEGEE7);
        Activity control = controlPage();
        control.findViewById(R.id.schedule).performClick();
        VacuumRobot.settle();
        Activity list = robot.next(control);
        assertTrue(list instanceof NewScheduleActivity);
        robot.serveUntil(() -> robot.sentOn("119").contains("9aAA"));

        // the robot lists two slots (hour, min, enabled, exists, zone<<3|mode, weekdays) and
        // an end mark; do-not-disturb 22:00-07:00 is on (DP 106)
        Map<String, Object> reply = new HashMap<>();
        reply.put("106", "0116000700");
        reply.put("119", "9b9900" + "081e0101010a" + "16050001" + "0a80" + "00000000");
        robot.report(reply);
        ListView listView = list.findViewById(R.id.schedule_list_view);
        assertEquals("08:30 Mon Wed|22:05 Once", rowTexts(listView, R.id.timeTx, R.id.weekdayName));
        assertEquals(app.getString("A5-200T10") + "22:00-07:00", dialogText());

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

    /** Lays the list out and joins each row's texts ("a b|c d"). */
    static String rowTexts(ListView list, int... ids) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(i > 0 ? "|" : "");
            for (int j = 0; j < ids.length; j++) {
                sb.append(j > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(ids[j])).getText());
            }
        }
        return sb.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.err_message);
        return message == null ? null : message.getText().toString();
    }
}
