package com.ixtetia.legee7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.VirtualWallObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The outside-code stand-ins that do real work (the Gizwits app kit's HexStrUtils and NetUtils). */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    /** Hex text and bytes as the app's commands to the robot and its readings of replies use them. */
    @Test
    public void hexConversionsGiveTheCommandBytesAndTextTheAppUses() {
        // RecordListActivity asks for the static map with the command text "1A88".
        assertArrayEquals(new byte[]{0x1a, (byte) 0x88}, HexStrUtils.hexStringToBytes("1A88"));

        // A virtual wall goes to the robot as four little-endian 16-bit coordinates.
        VirtualWallObj wall = new VirtualWallObj(100, 100, 5);
        wall.setPosition(new PointF(300, -2), new PointF(-300, 5));
        assertEquals("2c01feffd4fe0500", wall.getString());

        // The LuLu settings the app writes come back behind the robot's 4-byte reply head.
        LuLuSettingObj sent = new LuLuSettingObj();
        sent.nDryHour = 3;
        sent.nWashMode = LuLuSettingObj.WASH_BY_TIME;
        sent.nAccumulativeTime = 300;
        assertEquals("010103012c01", sent.getSettingString());
        LuLuSettingObj read = new LuLuSettingObj(HexStrUtils.hexStringToBytes("78990100" + sent.getSettingString()));
        assertEquals(3, read.nDryHour);
        assertEquals(LuLuSettingObj.WASH_BY_TIME, read.getWashMode());
        assertEquals(300, read.nAccumulativeTime);

        // DeviceSetting7Activity sends the log packet index low byte first.
        byte[] index = HexStrUtils.intToByteArray(0x0102);
        assertEquals(2, index[0]);
        assertEquals(1, index[1]);

        // DeviceSettingActivity shows the model bytes the robot reports as text.
        byte[] model = Arrays.copyOf("LEGEE-688".getBytes(StandardCharsets.US_ASCII), 12);
        assertEquals("LEGEE-688", Utilities.hexToASCII(HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(model))));
    }

    /**
     * Adding a robot: the Wi-Fi field shows the network the phone is on (Android quotes its name)
     * with the password remembered for it, and the list button offers the scanned networks,
     * each once and without robots' own hotspots; the picked one fills the field.
     */
    @Test
    public void addRobotScreenTakesThePhonesWifiAndOffersTheScannedNetworks() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home Net");
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("Home Net", 2437), scanResult("HBT-LEGEE-7A01", 2412),
                scanResult("Office", 5180), scanResult("Home Net", 5745)));
        app.getSharedPreferences("set", 0).edit()
                .putString("RemeberPwd", "Y").putString("mypass", "{\"Home Net\":\"pass1234\"}").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ActivityController<AddLegee7MachineActivity> add = Robolectric.buildActivity(AddLegee7MachineActivity.class).setup();
        Activity addActivity = add.get();
        EditText editWifi = addActivity.findViewById(R.id.edit_wifi);
        EditText editWifipwd = addActivity.findViewById(R.id.edit_wifipwd);
        assertEquals("Home Net", editWifi.getText().toString());
        assertEquals("pass1234", editWifipwd.getText().toString());

        addActivity.findViewById(R.id.ivWifiList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent listIntent = shadowOf(addActivity).getNextStartedActivityForResult().intent;
        assertEquals(WIFIListActivity.class.getName(), listIntent.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(WIFIListActivity.class, listIntent).setup().get();
        ListView wifiListView = list.findViewById(R.id.wifiListView);
        shadowOf(wifiListView).populateItems();
        assertEquals(2, wifiListView.getAdapter().getCount());
        assertEquals("Office", ((TextView) wifiListView.getChildAt(1).findViewById(R.id.wifiname)).getText().toString());
        shadowOf(wifiListView).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        shadowOf(addActivity).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Office", editWifi.getText().toString());
        assertEquals("", editWifipwd.getText().toString());
    }

    static ScanResult scanResult(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        return result;
    }
}
