package com.ixtetia.legee7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.PublicDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The app's map and voice files, written and read back the way the app does. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** A saved current map (header, then cells) loads back into the robot's map object. */
    @Test
    public void savedCurrentMapLoadsBackIntoTheMapObject() {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        // startX 10, startY 20, 4 x 3 cells, posture 5, robot (-2, 7), shift (-1, 3)
        RunLengthHeader header = new RunLengthHeader(new byte[]{10, 0, 20, 0, 4, 0, 3, 0, 5, 0, 0, 0,
                (byte) 0xfe, (byte) 0xff, 7, 0, (byte) 0xff, (byte) 0xff, 3, 0});
        byte[] cells = new byte[16];
        for (int i = 0; i < cells.length; i++) cells[i] = (byte) (i + 1);
        String sFileName = EltadorApplication.getCurrentMapFileName(MAC);
        FileUtil.writeZoneMapData(app, sFileName, header, cells, 12);
        app.saveCurrentMapTimeStamp(MAC, "20261217");
        assertEquals(RunLengthHeader.size() + 12, new File(FileUtil.getFileAbsolutePath(app, sFileName)).length());

        app.currentMapObj = new CurrentMapObj(100, 100, PublicDef.getInstance().getPitch());
        app.loadCurrentMapData(MAC);

        CurrentMapObj map = app.currentMapObj;
        assertTrue(map.isSameMap("20261217"));
        assertEquals(4, map.mapRLHeader.width);
        assertEquals(5, map.mapRLHeader.nRobotPostureIndex);
        assertEquals(-2, map.mapRLHeader.robotX);
        assertEquals(-1, map.mapRLHeader.shiftX);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                assertEquals(cells[y * 4 + x], map.map[(20 + y) * 100 + 10 + x]);
            }
        }
    }

    /**
     * A voice slot's recording from the robot becomes a 16 kHz mono 16-bit WAV holding the same
     * samples, and turning that WAV back into the robot's file gives the samples again.
     */
    @Test
    public void voiceSlotWavHoldsTheRecordingAndConvertsBack() {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        TimeVoiceObj slot = new TimeVoiceObj(new byte[97], MAC, 2, app);
        byte[] pcm = samples(16000, 0);
        slot.setVoicedata(pcm);

        ByteBuffer wav = ByteBuffer.wrap(slot.getWavFileData()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        assertEquals(1, wav.getShort(20));          // PCM
        assertEquals(1, wav.getShort(22));          // mono
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(pcm.length, wav.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));

        new File(FileUtil.getFileAbsolutePath(app, slot.getNuoFilename())).delete();
        assertTrue(slot.convertWavToNuo());
        assertTrue(slot.loadNuoFile());
        assertArrayEquals(pcm, slot.pcmData);
    }

    /**
     * A picked file (already 16 kHz mono WAV) is cut to the chosen seconds for the slot, as
     * ScheduleVoiceActivity.convertRangeWavToNuo does; a range past the end stops at the end.
     */
    @Test
    public void pickedWavIsCutToTheChosenSeconds() {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        byte[] threeSeconds = new byte[3 * 32000];
        for (int s = 0; s < 3; s++) {
            System.arraycopy(samples(16000, s * 16000), 0, threeSeconds, s * 32000, 32000);
        }
        assertTrue(FileUtil.createWavFromPcmData(app, "RobotSound.wav", threeSeconds));
        TimeVoiceObj slot = new TimeVoiceObj(new byte[97], MAC, 3, app);

        FileUtil.createWavFromWavFile(app, "RobotSound.wav", slot.getWavFilename(), 1, 1);
        assertTrue(slot.convertWavToNuo());
        slot.loadNuoFile();
        assertArrayEquals(Arrays.copyOfRange(threeSeconds, 32000, 64000), slot.pcmData);

        FileUtil.createWavFromWavFile(app, "RobotSound.wav", slot.getWavFilename(), 2, 10);
        assertTrue(slot.convertWavToNuo());
        slot.loadNuoFile();
        assertArrayEquals(Arrays.copyOfRange(threeSeconds, 64000, 96000), slot.pcmData);
    }

    /** n 16-bit little-endian samples counting up from first. */
    static byte[] samples(int n, int first) {
        ByteBuffer pcm = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) pcm.putShort((short) (first + i));
        return pcm.array();
    }
}
