package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webserver.DocumentServer;

/**
 * Job "firmware upgrade prompt": the control page of a robot whose firmware (DP 107) is older
 * than the version the app-info file on the maker's server publishes for its model (the start
 * downloads it, MainActivity.DownloadAppInfoTask; EltadorApplication hands the versions to the
 * robot object when the row is tapped) asks to upgrade; accepting opens the model's settings
 * page with AutoOTA=Y, which starts the upgrade. Rules: declining a required upgrade leaves the
 * page, a suggested one does not; no prompt for current firmware nor after three suggestions; a
 * robot left in boot firmware ("B") must upgrade; one upgrading ("C") from elsewhere is shown and
 * left. The same file's app version: a newer one stops the start at the app-upgrade prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {
    /** The app-info file the start fetches (MainActivity.getAppInfoFileName), by its path on the server. */
    static final String APP_INFO =
            URI.create(MainActivity.UPGRADE_URL + MainActivity.APP_UPGRADE_FILE_DEVELOP).getPath();

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private VacuumRobot robot;
    private EltadorApplication app;

    @Before
    public void setUp() throws Exception {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
        DocumentServer.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(DocumentServer.FOLDER);
        if (robot != null) {
            robot.close();
        }
    }

    /** From now on the server holds the default app-info file with these keys changed (key, value, ...). */
    private void publish(String... keysAndValues) throws IOException {
        JSONObject info = JSONObject.parseObject(new String(Files.readAllBytes(
                new File("stubs/webserver/documents", APP_INFO).toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            info.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = new File(server.getRoot(), APP_INFO);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), info.toJSONString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(DocumentServer.FOLDER, server.getRoot().getPath());
    }

    /** The firmware versions published for every model: required (test alike) and suggested. */
    private void publishFirmware(String required, String suggested) throws IOException {
        List<String> keys = new ArrayList<>();
        for (String model : new String[]{"", "LEGEE7-", "LEGEED7-", "LEGEED8-"}) {
            keys.addAll(Arrays.asList(model + "FW-Version", required, model + "FW-Version-Test", required,
                    model + "FW-Version-S", suggested));
        }
        publish(keys.toArray(new String[0]));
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
        // the test's server does not hold
        robot.serveUntil(() -> prompt(app.getString("A5-300A27")) != null);
        return settings;
    }

    @Test
    public void legee7WithOlderFirmwareIsOfferedTheUpgrade() throws IOException {
        publishFirmware("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE7, "V1.0.0");
        assertTrue(page instanceof MainControl7Activity);
        assertEquals(DeviceSetting7Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void legeeD7WithOlderFirmwareIsOfferedTheUpgrade() throws IOException {
        publishFirmware("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D7, "V1.0.0");
        assertTrue(page instanceof MainControlD7Activity);
        assertEquals(DeviceSetting7Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void legeeD8WithOlderFirmwareIsOfferedTheUpgrade() throws IOException {
        publishFirmware("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D8, "V1.0.0");
        assertTrue(page instanceof MainMapD8Activity);
        assertEquals(DeviceSettingD8Activity.class, acceptUpgrade(page).getClass());
    }

    @Test
    public void decliningARequiredUpgradeClosesThePage() throws IOException {
        publishFirmware("V1.0.1", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D8, "V1.0.0");
        prompt(app.getString("A5-300A31")).findViewById(R.id.llNo).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void decliningASuggestedUpgradeKeepsThePage() throws IOException {
        publishFirmware("V1.0.0", "V1.0.1");
        Activity page = open(VacuumRobot.LEGEE_D8, "V1.0.0");
        prompt(app.getString("A5-300A31")).findViewById(R.id.llNo).performClick();
        VacuumRobot.settle();
        assertFalse(page.isFinishing());
        assertNull("opens nothing", robot.next(page));
    }

    @Test
    public void noPromptForCurrentFirmwareNorAfterThreeSuggestions() throws IOException {
        publishFirmware("V1.0.0", "V1.0.1");
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Den");
        for (int i = 0; i < 3; i++) {
            app.addHitUpgradeFWCount(robot.devId);
        }
        Activity page = robot.tapRow(robot.startMain());
        robot.serveUntil(page.findViewById(R.id.im_startclean)::isEnabled);
        assertNull(prompt(app.getString("A5-300A31")));
    }

    @Test
    public void robotLeftInItsBootFirmwareMustUpgrade() throws IOException {
        publishFirmware("V1.0.1", "V1.0.1");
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

    /**
     * The default file publishes the app's own version: the start goes on to the robot list. A
     * newer one stops the start at the upgrade prompt, which sends the user to the store.
     */
    @Test
    public void newerAppIsAskedForAtStart() throws IOException {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Den");
        robot.startMain();
        assertNull(prompt(app.getString("A206A02")));

        publish("Android-Version", "2.030");
        MainActivity main = robot.start(MainActivity.class, null);
        VacuumRobot.settleUntil(() -> prompt(app.getString("A206A02")) != null);
        prompt(app.getString("A206A02")).findViewById(R.id.llSure).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The showing dialog with this message, or null. */
    static Dialog prompt(String message) {
        return shown(R.id.err_message, message);
    }

    /** The showing dialog whose view textId reads this text, or null. */
    static Dialog shown(int textId, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.isShowing() ? dialog.findViewById(textId) : null;
            if (view != null && text.contentEquals(view.getText())) {
                return dialog;
            }
        }
        return null;
    }
}
