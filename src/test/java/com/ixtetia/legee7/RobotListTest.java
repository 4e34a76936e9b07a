/*
 * Checks MainActivity's robot list with one robot paired through the VacuumRobot fixture. The
 * robot's row shows a status icon and a name colour that follow whether the cloud has it online.
 * Deleting it through the row's delete button and the confirm dialog removes both the row and the
 * cloud's device. Each test gets a fresh robot from setUp, and tearDown closes it.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job "list robots": MainActivity lists the paired robots of the home; a robot can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class RobotListTest {
    private VacuumRobot robot;

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Kitchen");
    }

    @After
    public void tearDown() {
        // Takes down every activity the fixture built and stops the active device, so nothing
        // carries into the next test.
        robot.close();
    }

    @Test
    public void listShowsThePairedRobotAndDeletingRemovesIt() {
        Activity main = robot.startMain();
        View row = robot.robotRow((MainActivity) main);
        assertNotNull("the paired robot has a row", row);
        ImageView status = row.findViewById(R.id.device_status);
        // getCreatedFromResId compares the drawable resource the icon was set from, not its
        // pixels.
        assertEquals("online LEGEE7 icon", R.drawable.icon_legee_7_text,
                shadowOf(status.getDrawable()).getCreatedFromResId());

        // the user taps the row's delete button and confirms
        Dialog before = ShadowDialog.getLatestDialog();
        View delete = row.findViewById(R.id.delete_device);
        // A down then an up at (1, 1) makes a tap through the touch path, so a touch handler sees
        // it as well as a click listener.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Compares against the dialog seen before the tap, so an older dialog left from start-up
        // cannot end the wait.
        VacuumRobot.settleUntil(() -> ShadowDialog.getLatestDialog() != before);
        Dialog confirm = ShadowDialog.getLatestDialog();
        EltadorApplication app = (EltadorApplication) main.getApplication();
        assertEquals(String.format(app.getString("A202A05"), "Kitchen"),
                ((TextView) confirm.findViewById(R.id.err_message)).getText().toString());
        confirm.findViewById(R.id.llSure).performClick();
        // The row goes only after the app's delete call and list reload have run; settleUntil
        // fails after 10 s.
        VacuumRobot.settleUntil(() -> robot.robotRow((MainActivity) main) == null);
        assertNull("the cloud no longer has the robot", robot.bean());
    }

    @Test
    public void offlineRobotIsListedAsOffline() {
        // Set before startMain, since the list reads the online state while it loads.
        robot.bean().setCloudOnline(false);
        Activity main = robot.startMain();
        View row = robot.robotRow((MainActivity) main);
        ImageView status = row.findViewById(R.id.device_status);
        assertEquals(R.drawable.icon_legee_7_offline, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(main.getColor(R.color.d8disable), ((TextView) row.findViewById(R.id.device_name)).getCurrentTextColor());
    }
}
