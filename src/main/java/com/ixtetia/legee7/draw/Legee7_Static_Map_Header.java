/*
 * Parses a static map header from a byte array, laid out as nine unsigned 16-bit little-endian
 * values, two raw bytes and a 32-bit little-endian length at indexes 20 to 23. Indexes 0 to 23 are
 * read directly, so an array shorter than 24 throws ArrayIndexOutOfBoundsException. The
 * no-argument constructor leaves every field 0.
 */
package com.ixtetia.legee7.draw;

public class Legee7_Static_Map_Header {

    public int nReceiveStaticMapRow = 0;
    public int nReceiveStaticMapCol = 0;
    public int nReceiveStaticMapPinch = 0;
    public int nStaticMapRowOffset = 0;
    public int nStaticMapColOffset = 0;
    public int nDockerX = 0;
    public int nDockerY = 0;
    public int nRobotX = 0;
    public int nRobotY = 0;
    public byte RobotPoseIndex = 0;
    public byte Map_lock_Count = 0;

    public int nDataLength = 0;
    public Legee7_Static_Map_Header(byte[] nDateP ) {

        // Each pair is the low byte plus the high byte shifted by 8, both masked with 0xFF, giving
        // 0 to 65535; for example, 2C 01 gives 300.
        nReceiveStaticMapRow = nDateP[0] & 0xFF;
        nReceiveStaticMapRow += ((nDateP[1]) & 0xFF) << 0x08;
        nReceiveStaticMapCol = nDateP[2] & 0xFF;
        nReceiveStaticMapCol += ((nDateP[3]) & 0xFF) << 0x08;
        nReceiveStaticMapPinch = nDateP[4] & 0xFF;
        nReceiveStaticMapPinch += ((nDateP[5]) & 0xFF) << 0x08;
        nStaticMapRowOffset = nDateP[6] & 0xFF;
        nStaticMapRowOffset += ((nDateP[7]) & 0xFF) << 0x08;
        nStaticMapColOffset = nDateP[8] & 0xFF;
        nStaticMapColOffset += ((nDateP[9]) & 0xFF) << 0x08;

        nDockerX = nDateP[10] & 0xFF;
        nDockerX += ((nDateP[11]) & 0xFF) << 0x08;
        nDockerY = nDateP[12] & 0xFF;
        nDockerY += ((nDateP[13]) & 0xFF) << 0x08;
        nRobotX = nDateP[14] & 0xFF;
        nRobotX += ((nDateP[15]) & 0xFF) << 0x08;
        nRobotY = nDateP[16] & 0xFF;
        nRobotY += ((nDateP[17]) & 0xFF) << 0x08;

        // These two are copied unmasked, so a byte 0xFF reads as -1.
        RobotPoseIndex = nDateP[18];
        Map_lock_Count = nDateP[19];

        nDataLength = nDateP[20] & 0xFF;
        nDataLength += ((nDateP[21]) & 0xFF) << 0x08;
        nDataLength += ((nDateP[22]) & 0xFF) << 0x10;
        // If the top byte is 0x80 or more, the sum passes Integer.MAX_VALUE and the int becomes
        // negative.
        nDataLength += ((nDateP[23]) & 0xFF) << 0x18;

    }


    public Legee7_Static_Map_Header() {

    }

}
