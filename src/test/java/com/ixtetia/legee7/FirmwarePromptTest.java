package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "firmware upgrade prompt": the control page of a robot whose firmware (DP 107) is older
 * than the version the app's downloaded info publishes for its model (EltadorApplication hands
 * the versions to the robot object when the row is tapped) asks to upgrade; accepting opens the
 * model's settings page with AutoOTA=Y, which starts the upgrade. Rules: declining a required
 * upgrade leaves the page, a suggested one does not; no prompt for current firmware nor after
 * three suggestions; a robot left in boot firmware ("B") must upgrade; one upgrading ("C") from
 * elsewhere is shown and left.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (robot != null) {
            robot.close();
        }
    }

    /** The versions the app-info download (MainActivity.DownloadAppInfoTask) stores. */
    private void publish(String required, String suggested) {
        app.sFWVersion = app.sLegee7FWVersion = app.sLegeeD7FWVersion = app.sLegeeD8FWVersion = required;
        app.sFWSuggestVersion = app.sLegee7SuggestFWVersion = app.sLegeeD7SuggestFWVersion
                = app.sLegeeD8SuggestFWVersion = suggested;
        app.sTestFWVersion = app.sLegee7TestFWVersion = app.sLegeeD7TestFWVersion = app.sLegeeD8TestFWVersion = required;
    }

    private Activity open(String model, String firmware) {
        robot = VacuumRobot.pair(model, "Den");
        robot.bean().getDps().put("107", model + "," + firmware + ",MCU_V2.0,SN0001");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> prompt(app.getString("A5-300A31")) != null);
        return page;
    }

    /** Accepts the prompt; returns the page it opens, started with AutoOTA=Y. */
    private Activity acceptUpgrade(Activity page) {
        prompt(app.getString("A5-300A31")).findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        Activity settings = robot.next(page);
        assertEquals("Y", settings.getIntent().getStringExtra("AutoOTA"));
        // it starts the upgrade itself: it asks the server for the robot's upgrade file, which
        // this machine cannot reach
        robot.serveUntil(() -> prompt(app.getString("A5-300A27")) != null);
        return settings;
    }

    @Test
    public void legee7WithOlderFirmwareIsOfferedTheUpgrade() {
        publish("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE7, "V1.0.0");
        assertTrue(page instanceof MainControl7Activity);
        assertEquals(DeviceSetting7Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void legeeD7WithOlderFirmwareIsOfferedTheUpgrade() {
        publish("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D7, "V1.0.0");
        assertTrue(page instanceof MainControlD7Activity);
        assertEquals(DeviceSetting7Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void legeeD8WithOlderFirmwareIsOfferedTheUpgrade() {
        publish("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D8, "V1.0.0");
        assertTrue(page instanceof MainMapD8Activity);
        assertEquals(DeviceSettingD8Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void decliningClosesThePageOnlyWhenTheUpgradeIsRequired() {
        publish("V1.0.1", "V1.0.1");
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Den");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        MainActivity main = robot.startMain();
        Activity page = robot.tapRow(main);
        robot.serveUntil(() -> prompt(app.getString("A5-300A31")) != null);
        prompt(app.getString("A5-300A31")).findViewById(R.id.llNo).performClick();
        assertTrue("a required upgrade declined closes the page", page.isFinishing());

        // only a suggested version is newer: declining keeps the page and opens nothing
        publish("V1.0.0", "V1.0.1");
        page = robot.tapRow(main);
        robot.serveUntil(() -> prompt(app.getString("A5-300A31")) != null);
        prompt(app.getString("A5-300A31")).findViewById(R.id.llNo).performClick();
        VacuumRobot.settle();
        assertFalse(page.isFinishing());
        assertNull(robot.next(page));
    }

    @Test
    public void noPromptForCurrentFirmwareNorAfterThreeSuggestions() {
        publish("V1.0.0", "V1.0.1");
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Den");
        for (int i = 0; i < 3; i++) {
            app.addHitUpgradeFWCount(robot.devId);
        }
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(page.findViewById(R.id.im_startclean)::isEnabled);
        assertNull(prompt(app.getString("A5-300A31")));
    }

    @Test
    public void robotLeftInItsBootFirmwareMustUpgrade() {
        publish("V1.0.1", "V1.0.1");
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Den");
        robot.bean().getDps().put("107", "LEGEE_D7,B1.0.0,MCU_V2.0,SN0001");
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> prompt(app.getString("A5-300A48")) != null);
        assertFalse("controls stay off", page.findViewById(R.id.im_startclean).isEnabled());
        prompt(app.getString("A5-300A48")).findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        Activity settings = robot.next(page);
        assertEquals(DeviceSetting7Activity.class, settings.getClass());
        assertEquals("Y", settings.getIntent().getStringExtra("AutoOTA"));
    }

    @Test
    public void robotUpgradingFromElsewhereIsShownAndLeft() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Den");
        robot.bean().getDps().put("107", "LEGEE_D8,C1.0.0,MCU_V2.0,SN0001");
        robot.bean().getDps().put("116", MainControlD7ActivityTest.MAP_CONFIG);
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(() -> prompt(app.getString("A5-300T62")) != null);
        prompt(app.getString("A5-300T62")).findViewById(R.id.llSure).performClick();
        VacuumRobot.settle();
        assertTrue("back to the robot list", page.isFinishing());
    }

    /** The showing dialog with this message, or null. */
    static Dialog prompt(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? dialog.findViewById(R.id.err_message) : null;
            if (text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }
}
