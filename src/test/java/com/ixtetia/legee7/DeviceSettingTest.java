/*
 * Exercises the settings pages of three robot models against a simulated VacuumRobot. Each test
 * pairs the robot, opens its control or map page from the robot list and waits until the session
 * has served that page's status. It then opens the settings page and waits again for its status.
 * Robot reports are pushed with report or reply119, and the page's views are checked. What a
 * dialog sends is checked as the last value on each data point, read through lastSent. The private
 * openers keep the pairing in the robot field so tearDown closes it; the static openers take any
 * paired robot.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job "device settings": DeviceSetting7Activity for LEGEE7 and LEGEE_D7, DeviceSettingD8Activity, D8LuLuSettingActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {
    /**
     * Set by the private openers; tearDown closes it when a test paired one.
     */
    private VacuumRobot robot;

    @After
    public void tearDown() {
        if (robot != null) robot.close();
    }

    /** MainControl7/D7 → settings icon → the settings page, with the session served. */
    private DeviceSetting7Activity openSettings(String model) {
        robot = VacuumRobot.pair(model, "Hall");
        return openSettings(robot);
    }

    /** The same for the robot given (used by the voice tests). */
    static DeviceSetting7Activity openSettings(VacuumRobot robot) {
        // Waits for both the status flag and the end of progress on the control page before
        // tapping the settings icon. settle lets the new activity start before next reads it, and
        // the page is returned only once it has its own status.
        Nice7ControlModuleBaseActivity control = (Nice7ControlModuleBaseActivity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> control.bGetStatusOK && !control.isProgress());
        control.findViewById(R.id.setting).performClick();
        VacuumRobot.settle();
        DeviceSetting7Activity page = (DeviceSetting7Activity) robot.next(control);
        robot.serveUntil(() -> page.bGetStatusOK);
        return page;
    }

    @Test
    public void legee7SettingsSendTheirCommandsAndShowTheRobotsReports() {
        DeviceSetting7Activity page = openSettings(VacuumRobot.LEGEE7);
        // the robot reports do-not-disturb 22:00-07:00 (on), a full dust box
        robot.report("106", new byte[]{1, 22, 0, 7, 0});
        // Both reports come before any check: bytes {1,22,0,7,0} on 106 show as 22:00-07:00, and 1
        // on 114 sets the dust icon to full.
        robot.report("114", 1);
        assertEquals("22:00-07:00", ((TextView) page.findViewById(R.id.tvNotDisturb)).getText().toString());
        assertEquals(R.drawable.map_remind_icon_dustbox_full,
                shadowOf(((ImageView) page.findViewById(R.id.dust)).getDrawable()).getCreatedFromResId());

        // do-not-disturb: the user opens the page; a period that ends when it starts is refused
        page.findViewById(R.id.tvNotDisturb).performClick();
        // The pickers start from the reported 22:00 start, so setting only the stop hour to 22
        // makes the period end when it starts.
        Dialog dnd = ShadowDialog.getLatestDialog();
        ((TimePicker) dnd.findViewById(R.id.stopTimePicker)).setHour(22);
        dnd.findViewById(R.id.llSure).performClick();
        assertEquals(app().getString("A5-301T09"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.err_message)).getText().toString());
        // The refusal shows the text for key A5-301T09 in an error dialog, and nothing has gone
        // out on 106.
        assertEquals(null, robot.lastSent("106"));
        // then sets 23:30 to 06:15 and confirms
        ((TimePicker) dnd.findViewById(R.id.startTimePicker)).setHour(23);
        ((TimePicker) dnd.findViewById(R.id.startTimePicker)).setMinute(30);
        ((TimePicker) dnd.findViewById(R.id.stopTimePicker)).setHour(6);
        ((TimePicker) dnd.findViewById(R.id.stopTimePicker)).setMinute(15);
        dnd.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // One byte each for on, 23, 30, 6 and 15, in hex: 01 17 1e 06 0f.
        assertEquals("01171e060f", robot.lastSent("106"));
        // The robot then reports the new period back, and the text shows it.
        robot.report("106", new byte[]{1, 23, 30, 6, 15});
        assertEquals("23:30-06:15", ((TextView) page.findViewById(R.id.tvNotDisturb)).getText().toString());

        // dust box full: the user ticks "cleaned" in its dialog, the robot is told (34bb on DP 119)
        page.findViewById(R.id.dust).performClick();
        Dialog dust = ShadowDialog.getLatestDialog();
        ((CheckBox) dust.findViewById(R.id.checkBox_dustbox_clean)).setChecked(true);
        dust.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("34bb", robot.lastSent("119"));

        // child lock on: DP 109 = 1; the robot's report turns the icon to locked
        ((Switch) page.findViewById(R.id.childLockSwitch)).setChecked(true);
        VacuumRobot.settle();
        // Turning the switch on sends 1 on 109 after settling. The icon is checked only after the
        // robot reports the lock back.
        assertEquals("1", robot.lastSent("109"));
        robot.report("109", 1);
        assertEquals(R.drawable.child_lock_locked,
                shadowOf(((ImageView) page.findViewById(R.id.iv_child_lock)).getDrawable()).getCreatedFromResId());

        // custom mode (LEGEE7: spray, suction, brush, speed on DP 103)
        robot.report("103", new byte[]{2, 3, 1, 2});
        // Reports {2,3,1,2} on 103; the dialog shows the second byte, suction, as 3.
        page.findViewById(R.id.tvCustomMode).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) custom.findViewById(R.id.suctiontx)).getText().toString());
        ((SeekBar) custom.findViewById(R.id.suctionsb)).setProgress(0);
        custom.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // Moving the suction bar to progress 0 sends suction as 01 and leaves the other three
        // bytes as reported, giving 02 01 01 02, so progress 0 goes out as level 1.
        assertEquals("02010102", robot.lastSent("103"));

        // rename: an empty name is refused, a new one reaches the cloud
        page.findViewById(R.id.tvRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.name_edit);
        name.setText("");
        rename.findViewById(R.id.llSure).performClick();
        // An empty name puts the text for key A5-300A47 in the dialog's message line. The same
        // dialog then takes the next name.
        assertEquals(app().getString("A5-300A47"), ((TextView) rename.findViewById(R.id.tvMsg)).getText().toString());
        name.setText("Study");
        rename.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // After settling, the new name is read back from the robot's device record.
        assertEquals("Study", LEGEE7.getRealDeviceName(robot.bean()));
    }

    @Test
    public void d7CustomModeSendsTheMouthSwitchAndChildLockShowsItsReport() {
        DeviceSetting7Activity page = openSettings(VacuumRobot.LEGEE_D7);
        // D7: 7 bytes on DP 103, the sixth is the mouth switch (checkbox)
        robot.report("103", new byte[]{1, 2, 3, 1, 0, 0, 0});
        // The D7 page opens its custom-mode dialog from ivCustom rather than the tvCustomMode row
        // used on LEGEE7.
        page.findViewById(R.id.ivCustom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        CheckBox month = custom.findViewById(R.id.cbMonth);
        // The reported sixth byte 0 leaves the checkbox cleared. Ticking it and confirming changes
        // only that byte: 01 02 03 01 00 01 00.
        assertFalse(month.isChecked());
        month.setChecked(true);
        custom.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("01020301000100", robot.lastSent("103"));

        // child lock reported on by the robot: switch and icon follow, and the notice shows
        robot.report("109", 1);
        assertTrue(((Switch) page.findViewById(R.id.childLockSwitch)).isChecked());
        assertEquals(R.drawable.child_lock_locked,
                shadowOf(((ImageView) page.findViewById(R.id.iv_child_lock)).getDrawable()).getCreatedFromResId());
        // A reported child lock moves the switch and the icon, yet nothing goes out on 109, so
        // setting the switch from a report sends no command back.
        assertEquals(null, robot.lastSent("109"));
    }

    /** MainMapD8 → menu item → the page it opens, with the session served. */
    private Nice7ControlModuleBaseActivity openFromD8Menu(String item) {
        // The D8 robot is reached through its map page's menu, not a settings icon.
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        return openFromD8Menu(robot, item);
    }

    static Nice7ControlModuleBaseActivity openFromD8Menu(VacuumRobot robot, String item) {
        MainMapD8Activity map = (MainMapD8Activity) robot.tapRow(robot.startMain());
        robot.serveUntil(() -> map.bGetStatusOK && !map.isProgress());
        map.findViewById(R.id.ivMenu).performClick();
        VacuumRobot.settle();
        // The menu item is tapped by its text in the current language, so the key is first looked
        // up in the string table.
        MapFixtures.tapMenuItem(app().getString(item));
        Nice7ControlModuleBaseActivity page = (Nice7ControlModuleBaseActivity) robot.next(map);
        robot.serveUntil(() -> page.bGetStatusOK);
        return page;
    }

    @Test
    public void d8CustomModeSendsFiveLevels() {
        // The item for key A5-300C01 opens DeviceSettingD8Activity, as the next check confirms.
        Nice7ControlModuleBaseActivity page = openFromD8Menu("A5-300C01");
        assertTrue(page instanceof DeviceSettingD8Activity);
        robot.report("103", new byte[]{2, 2, 2, 2, 3});
        page.findViewById(R.id.tvCustomMode).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        // Five bytes on 103 for D8. The fifth shows as 3 in the freq row, and progress 0 sends it
        // as 01 with the first four unchanged.
        assertEquals("3", ((TextView) custom.findViewById(R.id.freqtx)).getText().toString());
        ((SeekBar) custom.findViewById(R.id.freqsb)).setProgress(0);
        custom.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertEquals("0202020201", robot.lastSent("103"));
    }

    @Test
    public void d8LuLuOptionsAreReadAndWritten() {
        Nice7ControlModuleBaseActivity page = openFromD8Menu("A5-403T03");
        assertTrue(page instanceof D8LuLuSettingActivity);
        // the page asks (789900); the robot answers: auto wash, dry on, 3 h, by time, 90 min
        VacuumRobot.settleUntil(() -> "789900".equals(robot.lastSent("119")));
        // The reply is given only after the page's own query 789900 has gone out. Its last two
        // bytes 5a00 are 90 in little-endian order, the value the freq picker then shows.
        robot.reply119("7999010001010301" + "5a00");
        NumberPicker freq = page.findViewById(R.id.freqPicker);
        assertEquals(View.VISIBLE, freq.getVisibility());
        assertEquals("90", freq.getDisplayedValues()[freq.getValue()]);
        assertEquals(1, ((NumberPicker) page.findViewById(R.id.dryTimePicker)).getValue());

        // no drying, wash by area; OK writes 789901 + the options; the page closes when the robot accepts
        page.findViewById(R.id.layout_no_dry).performClick();
        page.findViewById(R.id.layout_by_area).performClick();
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // The trailing 5a00 is the 90 from the robot's answer, unchanged by the taps.
        assertEquals("789901" + "010003025a00", robot.lastSent("119"));
        assertFalse(page.isFinishing());
        // The page stays open after the write and finishes only on the robot's accepting reply.
        robot.reply119("79990100");
        assertTrue(page.isFinishing());
    }

    @Test
    public void d8LuLuWriteRefusedKeepsThePageAndSaysSo() {
        Nice7ControlModuleBaseActivity page = openFromD8Menu("A5-403T03");
        VacuumRobot.settleUntil(() -> "789900".equals(robot.lastSent("119")));
        robot.reply119("7999010001010301" + "5a00");
        page.findViewById(R.id.layout_no_wash).performClick();
        page.findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        // The reply 79990000 instead of 79990100 leaves the page open and shows the error text for
        // key A5-4-3-300A07.
        robot.reply119("79990000");
        assertFalse(page.isFinishing());
        assertEquals(app().getString("A5-4-3-300A07"), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.err_message)).getText().toString());
    }

    private static EltadorApplication app() {
        // Texts are looked up through this so the checks follow the language currently set.
        return (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }
}
