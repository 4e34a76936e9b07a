/*
 * Robolectric tests drive the screen that gives an offline robot a new Wi-Fi network. setUp pairs
 * a D7 that is offline in the cloud with its Wi-Fi disabled, and puts the phone on "HomeNet" with
 * location enabled and permitted. tearDown closes the robot. Each test taps the robot's row in the
 * main list, enters a password, and taps next again and again until a new dialog appears. It then
 * checks whether the robot is back online, what its WifiList property holds, or the text of the
 * result dialog.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Job "re-set a robot's Wi-Fi": a D7 whose Wi-Fi is off opens WifiReConfigActivity from the robot
 * list; the new network is given to the robot over Bluetooth and kept in its Wi-Fi backup list.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiReConfigTest {
    private VacuumRobot robot;

    @Before
    public void setUp() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D7, "Hall");
        // the robot lost its Wi-Fi: offline in the cloud, reachable over Bluetooth; it keeps Wi-Fi backups
        robot.bean().setCloudOnline(false);
        // Every test expects the row tap to land on WifiReConfigActivity, and that depends on this
        // Wi-Fi flag being false.
        robot.bean().getMeta().put("wifiEnable", false);
        // The third test overwrites this attribute with 0 to cover the other case.
        robot.bean().setDevAttribute(0x1000);
        // the phone: location on and allowed, on the home Wi-Fi
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo home = ShadowWifiInfo.newInstance();
        // The network-name field is pre-filled from this SSID: the first test asserts it, and the
        // second relies on it because it types only a password.
        shadowOf(home).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
    }

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void robotWithWifiOffGetsTheNewNetworkOverBluetooth() {
        Activity page = robot.tapRow(robot.startMain());
        assertTrue(page instanceof WifiReConfigActivity);
        EditText ssid = page.findViewById(R.id.edit_wifi);
        assertEquals("the phone's network is offered", "HomeNet", ssid.getText().toString());
        EltadorApplication app = (EltadorApplication) page.getApplication();

        // an empty network name is refused
        ssid.setText("");
        page.findViewById(R.id.btnnext).performClick();
        // A refused empty name shows a toast and leaves the robot offline.
        assertEquals(app.getString("A603T01"), ShadowToast.getTextOfLatestToast());
        assertFalse(robot.bean().isCloudOnline());

        ssid.setText("HomeNet");
        ((EditText) page.findViewById(R.id.edit_wifipwd)).setText("homepass");
        // Taking the latest dialog now lets the loop below detect the result dialog that appears
        // only when the flow completes.
        Dialog before = ShadowDialog.getLatestDialog();
        VacuumRobot.settleUntil(() -> {
            page.findViewById(R.id.btnnext).performClick(); // taps less than a second apart are ignored
            return ShadowDialog.getLatestDialog() != before;
        });
        assertTrue("the robot is back on Wi-Fi", robot.bean().isCloudOnline());
        // Networks are stored as "ssid/password", one per line.
        assertEquals("HomeNet/homepass", robot.property("WifiList"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(app.getString("A607T01"), ((TextView) done.findViewById(R.id.err_message)).getText().toString());
        // Confirming the result dialog must start MainActivity.
        done.findViewById(R.id.llSure).performClick();
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void theNewNetworkJoinsTheNetworksTheRobotKept() {
        // The robot starts with two saved networks, and the seeding result is ignored. The new
        // "HomeNet/homepass" replaces the stale "HomeNet" line where it stands rather than being
        // appended, so the list keeps its order: "OldNet/oldpass\nHomeNet/homepass".
        ThingHomeSdk.newDeviceInstance(robot.devId).saveDeviceProperty("WifiList", "OldNet/oldpass\nHomeNet/stale",
                new IResultCallback() {
                    @Override public void onSuccess() { }
                    @Override public void onError(String code, String error) { }
                });
        Activity page = robot.tapRow(robot.startMain());
        ((EditText) page.findViewById(R.id.edit_wifipwd)).setText("homepass");
        Dialog before = ShadowDialog.getLatestDialog();
        VacuumRobot.settleUntil(() -> {
            page.findViewById(R.id.btnnext).performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        assertEquals("OldNet/oldpass\nHomeNet/homepass", robot.property("WifiList"));
    }

    @Test
    public void robotWithoutWifiBackupAlsoReportsSuccess() {
        // With this attribute cleared, the robot comes back online and the same success message is
        // still shown. The saved network list is not checked here.
        robot.bean().setDevAttribute(0);
        Activity page = robot.tapRow(robot.startMain());
        EltadorApplication app = (EltadorApplication) page.getApplication();
        ((EditText) page.findViewById(R.id.edit_wifipwd)).setText("homepass");
        Dialog before = ShadowDialog.getLatestDialog();
        VacuumRobot.settleUntil(() -> {
            page.findViewById(R.id.btnnext).performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        assertTrue("the robot is back on Wi-Fi", robot.bean().isCloudOnline());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(app.getString("A607T01"), ((TextView) done.findViewById(R.id.err_message)).getText().toString());
    }
}
