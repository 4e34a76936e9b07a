/*
 * Decodes one fixed-layout binary telemetry frame into the package-visible fields of a single
 * mutable object, so readers see the latest frame. The constructor must run first, because
 * parserData writes into preallocated Point objects and does not create new ones. parserData reads
 * the buffer once, front to back, mostly as little-endian 16-bit pairs. After the fixed block a
 * running offset starts at 26, so each field's offset depends on the sizes of all fields before
 * it. A frame needs at least 1140 bytes. A shorter one throws ArrayIndexOutOfBoundsException after
 * some fields have already been overwritten.
 */
package com.ixtetia.legee7;

import android.graphics.Point;

public class EnginerringDataD8 {

    int rtcYear;
    int rtcMonth;
    int rtcDay;
    int rtcHour;
    int rtcMinute;
    int rtcsecond;

    int ntpYear;
    int ntpMonth;
    int ntpDay;
    int ntpHour;
    int ntpMinute;
    int ntpsecond;


    int uLeftIR;
    int uCentralIR;
    int uRightIR;
    int uSwitchTrashCan;
    int leftSideSwitch;
    int leftFrontSwitch;
    int rightFrontSwitch;
    int rightSideSwitch;
    int uCliffLeftBack;
    int uCliffLeftFront;
    int uCliffRightFront;
    int uCliffRightBack;
    int uSwitchLidarCover;
    /**
     * Six signed readings, filled from bytes 26 to 37 of the frame.
     */
    int iFrontIrNorm[] = new int[6];
    int iCoastNorm;
    int leftWheelEncoder;
    int rightWheelEncoder;
    int leftWheelCurrent;
    int rightWheelCurrent;
    int GS1;
    int absAngle;
    int batteryLevel;
    int rssi;
    int temperature;
    int u8LidarSpeed;
    int WorkHours;
    int giTotalCurrent;
    int iTest1;
    int iTest2;
    int sweepCurrent;
    int SideBrushCurrent;
    int pumpCurrent;
    int vacuumCurrent;
    int iSweepCurrent;
    int iLiftCurrent;
    int iZipCurrent;


    /**
     * Number of two-byte entries read into motorResult, at bytes 1110 to 1135.
     */
    final int nMaxMotor = 13;

    int[] motorResult = new int[nMaxMotor];


    int uEnableCleanDemo;
    int bAudioOTA;

    /**
     * Count of x,y pairs decoded per frame; at four bytes each they take 1000 bytes, from offset
     * 40 to 1039.
     */
    final int MaLaserPoints = 250;

    Point points[] = new Point[MaLaserPoints];

    EnginerringDataD8() {
        // The slots are filled here because parserData only sets x and y on existing Points, so an
        // empty slot would make it throw NullPointerException. Every later frame reuses these same
        // Point objects.
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i] = new Point();
        }
    }

    /**
     * Expects rMsg to hold at least 1140 bytes. It checks nothing and returns nothing; it
     * overwrites the fields in place.
     */
    public void parserData(byte[] rMsg) {
        // Each 16-bit value is low byte first, and masking with 0xff stops Java's signed byte from
        // sign-extending. For example, bytes 0x34, 0x12 give 0x34 + 0x1200 = 4660.
        uLeftIR = rMsg[0] & 0xff;
        uLeftIR += (rMsg[1] & 0xff) << 8;
        uCentralIR = rMsg[2] & 0xff;
        uCentralIR += (rMsg[3] & 0xff) << 8;

        uRightIR = rMsg[4] & 0xff;
        uRightIR += (rMsg[5] & 0xff) << 8;
        uSwitchTrashCan = rMsg[6] & 0xff;
        uSwitchTrashCan += (rMsg[7] & 0xff) << 8;
        leftSideSwitch = rMsg[8] & 0xff;
        leftSideSwitch += (rMsg[9] & 0xff) << 8;
        leftFrontSwitch = rMsg[10] & 0xff;
        leftFrontSwitch += (rMsg[11] & 0xff) << 8;
        rightFrontSwitch = rMsg[12] & 0xff;
        rightFrontSwitch += (rMsg[13] & 0xff) << 8;
        rightSideSwitch = rMsg[14] & 0xff;
        rightSideSwitch += (rMsg[15] & 0xff) << 8;
        uCliffLeftBack = rMsg[16] & 0xff;
        uCliffLeftBack += (rMsg[17] & 0xff) << 8;
        uCliffLeftFront = rMsg[18] & 0xff;
        uCliffLeftFront += (rMsg[19] & 0xff) << 8;
        uCliffRightFront = rMsg[20] & 0xff;
        uCliffRightFront += (rMsg[21] & 0xff) << 8;
        uCliffRightBack = rMsg[22] & 0xff;
        uCliffRightBack += (rMsg[23] & 0xff) << 8;
        uSwitchLidarCover = rMsg[24] & 0xff;
        uSwitchLidarCover += (rMsg[25] & 0xff) << 8;

        // From here on the layout is sequential, so inserting or resizing a field shifts every
        // later offset.
        int position = 26;
        for (int i = 0; i < 6; i++) {
            iFrontIrNorm[i] = rMsg[position++] & 0xff;
            iFrontIrNorm[i] += (rMsg[position++] & 0xff) << 8;
            // Converts the unsigned 0..65535 value to a signed 16-bit one: bytes 0xFE, 0xFF give
            // 65534, then 65534 - 65536 = -2.
            if (iFrontIrNorm[i] > 32767) {
                iFrontIrNorm[i] = iFrontIrNorm[i] - 65536;
            }
        }
        iCoastNorm = rMsg[position++] & 0xff;
        iCoastNorm += (rMsg[position++] & 0xff) << 8;
        if (iCoastNorm > 32767) {
            iCoastNorm = iCoastNorm - 65536;
        }
        // Each point is x then y, both signed 16-bit; the loop leaves the offset at 1040.
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i].x = rMsg[position++] & 0xff;
            points[i].x += (rMsg[position++] & 0xff) << 8;
            points[i].y = rMsg[position++] & 0xff;
            points[i].y += (rMsg[position++] & 0xff) << 8;
            if (points[i].x > 32767) {
                points[i].x = points[i].x - 65536;
            }
            if (points[i].y > 32767) {
                points[i].y = points[i].y - 65536;
            }
        }


        // Each clock has six unsigned 16-bit fields, 12 bytes in all, with the RTC block first and
        // the NTP block right after it.
        rtcYear = rMsg[position++] & 0xff;
        rtcYear += (rMsg[position++] & 0xff) << 8;
        rtcMonth = rMsg[position++] & 0xff;
        rtcMonth += (rMsg[position++] & 0xff) << 8;
        rtcDay = rMsg[position++] & 0xff;
        rtcDay += (rMsg[position++] & 0xff) << 8;
        rtcHour = rMsg[position++] & 0xff;
        rtcHour += (rMsg[position++] & 0xff) << 8;
        rtcMinute = rMsg[position++] & 0xff;
        rtcMinute += (rMsg[position++] & 0xff) << 8;
        rtcsecond = rMsg[position++] & 0xff;
        rtcsecond += (rMsg[position++] & 0xff) << 8;


        ntpYear = rMsg[position++] & 0xff;
        ntpYear += (rMsg[position++] & 0xff) << 8;
        ntpMonth = rMsg[position++] & 0xff;
        ntpMonth += (rMsg[position++] & 0xff) << 8;
        ntpDay = rMsg[position++] & 0xff;
        ntpDay += (rMsg[position++] & 0xff) << 8;
        ntpHour = rMsg[position++] & 0xff;
        ntpHour += (rMsg[position++] & 0xff) << 8;
        ntpMinute = rMsg[position++] & 0xff;
        ntpMinute += (rMsg[position++] & 0xff) << 8;
        ntpsecond = rMsg[position++] & 0xff;
        ntpsecond += (rMsg[position++] & 0xff) << 8;


        // Encoders are 32-bit little-endian with the top byte unmasked, and shifting it by 24
        // fills the sign bit anyway, so the result is the two's-complement int. For example, bytes
        // 0xFF,0xFF,0xFF,0xFF give -1.
        leftWheelEncoder = rMsg[position++] & 0xff;
        leftWheelEncoder += (rMsg[position++] & 0xff) << 8;
        leftWheelEncoder += (rMsg[position++] & 0xff) << 16;
        leftWheelEncoder += (rMsg[position++]) << 24;
        rightWheelEncoder = rMsg[position++] & 0xff;
        rightWheelEncoder += (rMsg[position++] & 0xff) << 8;
        rightWheelEncoder += (rMsg[position++] & 0xff) << 16;
        rightWheelEncoder += (rMsg[position++]) << 24;
        // The high byte here is not masked, so it sign-extends and the value comes out signed at
        // once: bytes 0x10, 0xFF give 16 + (-256) = -240.
        leftWheelCurrent = rMsg[position++] & 0xff;
        leftWheelCurrent += (rMsg[position++]) << 8;
        rightWheelCurrent = rMsg[position++] & 0xff;
        rightWheelCurrent += (rMsg[position++]) << 8;

        GS1 = rMsg[position++] & 0xff;
        GS1 += (rMsg[position++] & 0xff) << 8;

        absAngle = rMsg[position++] & 0xff;
        absAngle += (rMsg[position++]) << 8;

        batteryLevel = rMsg[position++] & 0xff;
        batteryLevel += (rMsg[position++]) << 8;

        rssi = rMsg[position++] & 0xff;
        rssi += (rMsg[position++] & 0xff) << 8;
        // rssi is masked, so it needs the explicit 65536 adjustment to become negative.
        if (rssi > 32767) {
            rssi = rssi - 65536;
        }

        temperature = rMsg[position++] & 0xff;
        temperature += (rMsg[position++] & 0xff) << 8;


        u8LidarSpeed = rMsg[position++] & 0xff;
        u8LidarSpeed += (rMsg[position++] & 0xff) << 8;

        WorkHours = rMsg[position++] & 0xff;
        WorkHours += (rMsg[position++] & 0xff) << 8;

        giTotalCurrent = rMsg[position++] & 0xff;
        giTotalCurrent += (rMsg[position++] & 0xff) << 8;

        iTest1 = rMsg[position++] & 0xff;
        iTest1 += (rMsg[position++] & 0xff) << 8;
        if (iTest1 > 32767) {
            iTest1 = iTest1 - 65536;
        }

        iTest2 = rMsg[position++] & 0xff;
        iTest2 += (rMsg[position++] & 0xff) << 8;
        if (iTest2 > 32767) {
            iTest2 = iTest2 - 65536;
        }

        sweepCurrent = rMsg[position++] & 0xff;
        sweepCurrent += (rMsg[position++]) << 8;

        SideBrushCurrent = rMsg[position++] & 0xff;
        SideBrushCurrent += (rMsg[position++]) << 8;

        pumpCurrent = rMsg[position++] & 0xff;
        pumpCurrent += (rMsg[position++]) << 8;

        vacuumCurrent = rMsg[position++] & 0xff;
        vacuumCurrent += (rMsg[position++]) << 8;

        iSweepCurrent = rMsg[position++] & 0xff;
        iSweepCurrent += (rMsg[position++]) << 8;
        if (iSweepCurrent > 32767) {
            iSweepCurrent = iSweepCurrent - 65536;
        }

        iLiftCurrent = rMsg[position++] & 0xff;
        iLiftCurrent += (rMsg[position++]) << 8;
        if (iLiftCurrent > 32767) {
            iLiftCurrent = iLiftCurrent - 65536;
        }

        iZipCurrent = rMsg[position++] & 0xff;
        iZipCurrent += (rMsg[position++]) << 8;
        if (iZipCurrent > 32767) {
            iZipCurrent = iZipCurrent - 65536;
        }


        // Thirteen unsigned 16-bit entries in array order.
        for (int i = 0; i < nMaxMotor; i++) {
            motorResult[i] = rMsg[position++] & 0xff;
            motorResult[i] += (rMsg[position++] & 0xff) << 8;
        }


        uEnableCleanDemo = rMsg[position++] & 0xff;
        uEnableCleanDemo += (rMsg[position++]) << 8;


        // This is the last field read, at bytes 1138 and 1139, so 1140 is the smallest buffer that
        // parses fully.
        bAudioOTA = rMsg[position++] & 0xff;
        bAudioOTA += (rMsg[position++]) << 8;


    }

}
