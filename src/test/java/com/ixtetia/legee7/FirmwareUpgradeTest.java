package com.ixtetia.legee7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job "firmware upgrade" (vacuum): on the settings page of a LEGEE7 at older firmware the user
 * taps "Update Firmware"; the app reads the model's upgrade info from the maker's server, shows
 * the release note of the published version and, on OK, downloads the firmware, checks its length
 * and CRC32 against the info and sends it to the robot (DeviceSetting7Activity): boot mode on
 * DP 120 (2, the robot answers 3), ping (4, answer 5), the image in packets of 522 bytes on
 * DPs 121.. and a closing packet with the image checksum; the robot acknowledges (0x80), restarts
 * with the new version, and the app says the upgrade is complete.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /** The model's upgrade folder on the maker's server (the stand-in's default documents). */
    private static final File FW_OTA = new File("stubs/webserver/documents/legee_document/LEGEE7/FW_OTA");
    private VacuumRobot robot;

    @After
    public void tearDown() {
        if (robot != null) robot.close();
    }

    @Test
    public void legee7AtOlderFirmwareIsUpgradedToThePublishedOne() throws Exception {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        robot.bean().getDps().put("107", "LEGEE7,V0.9.0,MCU_V2.0,SN0001");
        DeviceSetting7Activity page = DeviceSettingTest.openSettings(robot);
        EltadorApplication app = (EltadorApplication) page.getApplication();
        webserver.DocumentServer.start(); // the maker's server answers from here on

        // the user taps "Update Firmware": the release note of V1.0.0 asks to upgrade
        page.findViewById(R.id.update).performClick();
        String note = document("ReleaseNoteV100.txt").getString(app.getCurrentLanguageExt());
        robot.serveUntil(() -> FirmwarePromptTest.prompt(note) != null);
        FirmwarePromptTest.prompt(note).findViewById(R.id.llSure).performClick();

        // downloaded and checked, the firmware goes to the robot in boot mode
        robot.serveUntil(() -> "2".equals(robot.lastSent("120")));
        robot.report("120", 3);
        assertEquals("4", robot.lastSent("120"));
        robot.report("120", 5);
        List<byte[]> packets = packets();
        JSONObject info = document("legee7_ota_info.txt");
        byte[] image = Files.readAllBytes(new File(FW_OTA, info.getString("Filename")).toPath());
        assertArrayEquals(image, payloads(packets.subList(0, packets.size() - 1)));
        int checksum = ByteBuffer.wrap(packets.get(packets.size() - 1)).order(ByteOrder.LITTLE_ENDIAN).getInt(14);
        assertEquals(Long.parseLong(info.getString("Chksum"), 16), Integer.toUnsignedLong(checksum));

        // the robot takes it (the app connects to it anew) and restarts: new version, OTA state
        // idle; the app says it is done
        robot.report("120", 0x80);
        robot.serveUntil(() -> page.view_state == Nice7ControlModuleBaseActivity.Control_View_State.Do_Main_Job);
        robot.report(Map.of("107", "LEGEE7,V1.0.0,MCU_V2.0,SN0001", "120", 0));
        robot.serveUntil(() -> FirmwarePromptTest.shown(R.id.message, app.getString("A5-300A36")) != null);
        assertEquals("V1.0.0", ((TextView) page.findViewById(R.id.versionNum)).getText().toString());
    }

    /** A document of the model's upgrade folder, as JSON. */
    private static JSONObject document(String name) throws Exception {
        return JSONObject.parseObject(new String(Files.readAllBytes(new File(FW_OTA, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The upgrade packets the app published on DPs 121 to 128, in order. */
    private List<byte[]> packets() {
        List<byte[]> packets = new ArrayList<>();
        for (String json : robot.sent()) {
            JSONObject dps = JSONObject.parseObject(json);
            for (int dp = 121; dp <= 128; dp++) {
                String hex = dps.getString(String.valueOf(dp));
                if (hex != null) packets.add(HexStrUtils.hexStringToBytes(hex));
            }
        }
        return packets;
    }

    /** The data of the packets joined: each is 0x7C, its index, its data length (2 bytes, low first), the data. */
    private static byte[] payloads(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            assertEquals(0x7C, packet[0] & 0xff);
            assertEquals(i, packet[1] & 0xff);
            out.write(packet, 4, (packet[2] & 0xff) | (packet[3] & 0xff) << 8);
        }
        return out.toByteArray();
    }
}
