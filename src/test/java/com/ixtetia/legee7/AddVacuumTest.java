package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.home.sdk.CloudStandIn;
import com.calverex.smart.sdk.api.IResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Job "add a vacuum": from the robot list's add row through the model pages, the Bluetooth scan
 * and the pairing (multi-mode activator) to naming the robot and seeing it listed; the home Wi-Fi
 * page; the robot's own access point (soft-AP) path.
 */
@RunWith(RobolectricTestRunner.class)
public class AddVacuumTest {
    private VacuumRobot robot;
    private final ScanDeviceBean study = new ScanDeviceBean("6c1f2a9e33d4", "6C:1F:2A:9E:33:D4", "6C:1F:2A:9E:33:D4", 1);

    @Before
    public void setUp() {
        // the user already has a D8; the phone has location on and Bluetooth on, both allowed
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void newD7IsFoundOverBluetoothPairedNamedAndListed() {
        MainActivity main = robot.startMain();
        main.findViewById(R.id.layoutAdd).performClick();
        Activity kind = robot.awaitNext(main);
        kind.findViewById(R.id.ivLegee).performClick();
        Activity models = robot.next(kind);
        // the model page lists the models it offers; the user taps the D7 picture
        VacuumRobot.settleUntil(() -> pictureOf(models, R.drawable.add_legeed7) != null);
        pictureOf(models, R.drawable.add_legeed7).performClick();
        Activity intro = robot.awaitNext(models);
        ((CheckBox) intro.findViewById(R.id.checkBox_read)).setChecked(true);
        intro.findViewById(R.id.btnnext).performClick();
        // a new user gets the phone-hotspot page (see the report on bUseWifiAdd)
        Activity hotspot = robot.next(intro);
        assertTrue(hotspot instanceof AddLegee7MachineHotspotActivity);
        ((EditText) hotspot.findViewById(R.id.edit_wifi)).setText("PhoneAP");
        ((EditText) hotspot.findViewById(R.id.edit_wifipwd)).setText("appass12");
        hotspot.findViewById(R.id.btnnext).performClick();
        Activity open = robot.next(hotspot);
        assertTrue(open instanceof OpenLegee7Activity);
        open.findViewById(R.id.btnnext).performClick();
        Activity ready = robot.next(open);
        ready.findViewById(R.id.btnnext).performClick();
        Activity search = robot.next(ready);
        assertTrue(search instanceof SearchBluetoothActivity);

        // the new robot comes into Bluetooth range; the list shows once the 10 s scan is over
        CloudStandIn.placeInRange(study);
        VacuumRobot.settleUntil(() -> search.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE, 20);
        ListView found = search.findViewById(R.id.list_view);
        View row = VacuumRobot.rowWithText(found, "HBT_LEGEE-33d4");
        found.performItemClick(row, found.indexOfChild(row), 0);
        Activity connect = robot.next(search);
        assertTrue(connect instanceof ConnectLegee7Activity);
        VacuumRobot.settleUntil(() -> shadowOf(connect).peekNextStartedActivity() != null);
        EltadorApplication app = (EltadorApplication) connect.getApplication();
        assertTrue("the robot joined the Wi-Fi it was given", app.bindDeviceBean.isCloudOnline());
        VacuumRobot added = VacuumRobot.paired(VacuumRobot.LEGEE_D7, CloudStandIn.device(app.bindDeviceBean.getDevId()));

        // name it: the page checks the robot (owner check, room name), offers "LEGEE", the user types a name
        Activity naming = robot.next(connect);
        assertTrue(naming instanceof ConnectedLegee7Activity);
        EditText name = naming.findViewById(R.id.edit_namine);
        added.serveUntil(() -> "LEGEE".equals(name.getText().toString()));
        name.setText("Study");
        naming.findViewById(R.id.next_btn).performClick();
        VacuumRobot.settleUntil(() -> shadowOf(naming).peekNextStartedActivity() != null);
        assertEquals("Study   ", added.bean().getName());
        assertEquals("2,0,PhoneAP,appass12", added.property("Info"));

        // back on the robot list, the new robot is listed
        Activity list = robot.next(naming);
        assertTrue(list instanceof MainActivity);
        VacuumRobot.settleUntil(() -> ((MainActivity) list).main_view_state == MainActivity.Main_View_State.Main_State_Init_Done);
        assertNotNull(VacuumRobot.rowWithText(list.findViewById(R.id.list_view_legee7), "Study"));
    }

    @Test
    public void homeWifiPageThenPairingThroughTheRobotsAccessPoint() {
        MainActivity main = robot.startMain();
        EltadorApplication app = (EltadorApplication) main.getApplication();
        main.findViewById(R.id.layoutAdd).performClick();
        Activity kind = robot.awaitNext(main);
        kind.findViewById(R.id.ivLegee).performClick();
        Activity models = robot.next(kind);
        VacuumRobot.settleUntil(() -> pictureOf(models, R.drawable.add_legee7) != null);
        pictureOf(models, R.drawable.add_legee7).performClick();
        Activity intro = robot.awaitNext(models);
        ((CheckBox) intro.findViewById(R.id.checkBox_read)).setChecked(true);
        app.bUseWifiAdd = true; // "use Wi-Fi", as the connection-mode page (Legee7WifiModeActivity) sets it
        intro.findViewById(R.id.btnnext).performClick();
        Activity wifi = robot.next(intro);
        assertTrue(wifi instanceof AddLegee7MachineActivity);
        while (shadowOf(wifi).getNextStartedActivity() != null) continue; // the page's permission request

        // the home Wi-Fi: an empty password is confirmed first ("No" stays), then the password is given
        ((EditText) wifi.findViewById(R.id.edit_wifi)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.edit_wifipwd)).setText("");
        wifi.findViewById(R.id.btnnext).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString("A603A04"), ((TextView) confirm.findViewById(R.id.err_message)).getText().toString());
        confirm.findViewById(R.id.llNo).performClick();
        assertNull(shadowOf(wifi).peekNextStartedActivity());
        // the list button opens the scanned networks (after the location permission is granted)
        VacuumRobot.settleUntil(() -> { wifi.findViewById(R.id.ivWifiList).performClick(); return shadowOf(wifi).peekNextStartedActivity() != null; });
        assertEquals(WIFIListActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        ((EditText) wifi.findViewById(R.id.edit_wifipwd)).setText("homepass");
        VacuumRobot.settleUntil(() -> { wifi.findViewById(R.id.btnnext).performClick(); return shadowOf(wifi).peekNextStartedActivity() != null; });
        Activity open = robot.next(wifi);
        open.findViewById(R.id.btnnext).performClick();
        Activity ready = robot.next(open);
        ready.findViewById(R.id.btnnext).performClick();

        // Bluetooth is off and the user declines to turn it on: pairing goes through the robot's access point
        BluetoothAdapter.getDefaultAdapter().disable();
        Activity search = robot.next(ready);
        ShadowDialog.getLatestDialog().findViewById(R.id.llNo).performClick();
        VacuumRobot.settle();
        Activity joinAp = robot.next(search);
        assertTrue(joinAp instanceof ConnectLegee7WifiActivity);
        VacuumRobot.settleUntil(() -> app.sToken != null);
        // in the phone's Wi-Fi settings the user joins the robot's network, then comes back
        CloudStandIn.placeInRange(study);
        joinAp.findViewById(R.id.btnnext).performClick();
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("HBT-LEGEE7-33D4");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        robot.leaveAndReturn(joinAp);
        Activity connect = robot.awaitNext(joinAp);
        assertTrue(connect instanceof ConnectLegee7Activity);
        VacuumRobot.settleUntil(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertTrue("the robot joined the home Wi-Fi", app.bindDeviceBean.isCloudOnline());
        VacuumRobot added = VacuumRobot.paired(VacuumRobot.LEGEE7, CloudStandIn.device(app.bindDeviceBean.getDevId()));

        Activity naming = robot.next(connect);
        EditText name = naming.findViewById(R.id.edit_namine);
        added.serveUntil(() -> "LEGEE".equals(name.getText().toString()));
        name.setText("Porch");
        naming.findViewById(R.id.next_btn).performClick();
        VacuumRobot.settleUntil(() -> shadowOf(naming).peekNextStartedActivity() != null);
        assertEquals("a Wi-Fi robot's name carries no hotspot mark", "Porch", added.bean().getName());
        assertEquals("1,1,HomeNet,homepass", added.property("Info"));
    }

    @Test
    public void theOnlyRobotInRangeOpensItsConnectPageWithoutAList() {
        Activity search = robot.start(SearchBluetoothActivity.class, null);
        // only the D8 "Hall" is near the phone; once the 10 s scan is over there is nothing to choose
        VacuumRobot.settleUntil(() -> search.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE
                || shadowOf(search).peekNextStartedActivity() != null, 20);
        Intent connect = shadowOf(search).getNextStartedActivity();
        assertNotNull("the connect page opens directly, not a list of one", connect);
        assertEquals(ConnectLegee7Activity.class.getName(), connect.getComponent().getClassName());
        assertEquals("uuid-Hall", connect.getStringExtra("devUuid"));
    }

    @Test
    public void nextOnTheSwitchOnPageWorksAgainAfterComingBack() {
        Activity open = robot.start(OpenLegee7Activity.class, null);
        open.findViewById(R.id.btnnext).performClick();
        assertNotNull(shadowOf(open).getNextStartedActivity());
        // the user steps back from the next page and taps Next again
        robot.back(open);
        open.findViewById(R.id.btnnext).performClick();
        Intent again = shadowOf(open).getNextStartedActivity();
        assertNotNull("Next opens the page again", again);
        assertEquals(DeviceLegee7ReadyActivity.class.getName(), again.getComponent().getClassName());
    }

    private static View pictureOf(Activity page, int drawable) {
        for (int id : new int[]{R.id.ivLegeed8, R.id.ivLegee688, R.id.ivLegee7}) {
            ImageView view = page.findViewById(id);
            if (view.getVisibility() == View.VISIBLE && view.getDrawable() != null
                    && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        return null;
    }
}
