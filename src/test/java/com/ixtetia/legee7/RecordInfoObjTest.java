package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordInfoObjTest {
    /** A 45-byte history entry as the robot sends it: 2 bytes before the fields, little-endian. */
    @Test
    public void longRecordGivesTimeAreaDateAndMapSn() {
        byte[] d = new byte[47];
        d[2 + 2] = (byte) 0x8D; d[2 + 3] = 0x0E;            // 3725 s
        d[2 + 8] = 2;                                         // clean mode
        d[2 + 10] = (byte) 0xFE; d[2 + 11] = (byte) 0xFF;   // dock x = -2
        d[2 + 20] = (byte) 0x80; d[2 + 21] = 0x3F;          // 1.0 m2
        d[2 + 22] = (byte) 0xEA; d[2 + 23] = 0x07;          // 2026
        d[2 + 24] = 12; d[2 + 25] = 17; d[2 + 26] = 9; d[2 + 27] = 5;
        d[2 + 38] = 0x01; d[2 + 39] = 0x02;                 // map SN 0x0201
        RecordInfoObj r = new RecordInfoObj(d);
        assertEquals(62, r.nWorkMin);
        assertEquals(5, r.nWorkSec);
        assertEquals(2, r.getCleanMode());
        assertEquals(-2, r.nDockerX);
        assertEquals(1.0f, r.fCleanArea, 0f);
        assertEquals(0x0201, r.nMapSN);
        assertEquals("2026-12-17 09:05", r.getWorkDateTimeString());
        assertEquals("202612170905", r.getSaveNameString());
    }
}
