/*
 * Decodes a 60-byte block that starts at an offset given by the caller, filling the
 * package-visible fields of one reusable object. parserData reads 23 unsigned little-endian 16-bit
 * values, then two single version bytes, then a 12-byte serial number, which it also turns into a
 * UTF-8 string. Each read advances one local offset, so every field's position depends on the
 * fields before it. The whole block must lie inside rMsg, or an IndexOutOfBoundsException is
 * thrown after earlier fields have been overwritten.
 */
package com.ixtetia.legee7;

import java.io.UnsupportedEncodingException;

public class EnginerringDataLuLuD8 {


    int uDirtyWaterTank;
    int uCleanWaterTank;
    int uHomeSwitch;
    int uWashingSwitch;
    int iPosition;
    int uWashingStatus;

    int uValue1;
    int iValue2;
    int iValue3;

    int uPositionCurrent;

    int uLuLuRollerCurrent;
    int uLuLuSprayPump;

    int uFillPump;
    int uHeater;
    int uDirtyPump;
    int uLuLuFanCurrent;

    int uPositionMotorResult;
    int uLuLuRollerMotorResult;
    int uLuLuSprayPumpResult;

    int uFillPumpResult;
    int uHeaterResult;
    int uDirtyPumpResult;
    int uLuLuFanMotorResult;

    int uLuLuFWVersion1;
    int uLuLuFWVersion2;


    /**
     * Reused across calls; parserData overwrites all 12 bytes each time.
     */
    byte[] uLuLuSerialNumber = new byte[12];
    String sLuLuSN = "";

    EnginerringDataLuLuD8() {

    }

    /**
     * startPosition is the index of the block's first byte; bytes startPosition through
     * startPosition + 59 must exist.
     */
    public void parserData(byte[] rMsg, int startPosition) {
        int position = startPosition;
        // Values are low byte first and masked, so all 23 two-byte fields stay in 0..65535 with no
        // sign conversion, iPosition, iValue2 and iValue3 included.
        uDirtyWaterTank = rMsg[position++] & 0xff;
        uDirtyWaterTank += (rMsg[position++] & 0xff) << 8;

        uCleanWaterTank = rMsg[position++] & 0xff;
        uCleanWaterTank += (rMsg[position++] & 0xff) << 8;

        uHomeSwitch = rMsg[position++] & 0xff;
        uHomeSwitch += (rMsg[position++] & 0xff) << 8;

        uWashingSwitch = rMsg[position++] & 0xff;
        uWashingSwitch += (rMsg[position++] & 0xff) << 8;

        iPosition = rMsg[position++] & 0xff;
        iPosition += (rMsg[position++] & 0xff) << 8;

        uWashingStatus = rMsg[position++] & 0xff;
        uWashingStatus += (rMsg[position++] & 0xff) << 8;

        uValue1 = rMsg[position++] & 0xff;
        uValue1 += (rMsg[position++] & 0xff) << 8;


        iValue2 = rMsg[position++] & 0xff;
        iValue2 += (rMsg[position++] & 0xff) << 8;


        iValue3 = rMsg[position++] & 0xff;
        iValue3 += (rMsg[position++] & 0xff) << 8;


        uPositionCurrent = rMsg[position++] & 0xff;
        uPositionCurrent += (rMsg[position++] & 0xff) << 8;

        uLuLuRollerCurrent = rMsg[position++] & 0xff;
        uLuLuRollerCurrent += (rMsg[position++] & 0xff) << 8;

        uLuLuSprayPump = rMsg[position++] & 0xff;
        uLuLuSprayPump += (rMsg[position++] & 0xff) << 8;


        uFillPump = rMsg[position++] & 0xff;
        uFillPump += (rMsg[position++] & 0xff) << 8;

        uHeater = rMsg[position++] & 0xff;
        uHeater += (rMsg[position++] & 0xff) << 8;

        uDirtyPump = rMsg[position++] & 0xff;
        uDirtyPump += (rMsg[position++] & 0xff) << 8;

        uLuLuFanCurrent = rMsg[position++] & 0xff;
        uLuLuFanCurrent += (rMsg[position++] & 0xff) << 8;

        uPositionMotorResult = rMsg[position++] & 0xff;
        uPositionMotorResult += (rMsg[position++] & 0xff) << 8;

        uLuLuRollerMotorResult = rMsg[position++] & 0xff;
        uLuLuRollerMotorResult += (rMsg[position++] & 0xff) << 8;

        uLuLuSprayPumpResult = rMsg[position++] & 0xff;
        uLuLuSprayPumpResult += (rMsg[position++] & 0xff) << 8;


        uFillPumpResult = rMsg[position++] & 0xff;
        uFillPumpResult += (rMsg[position++] & 0xff) << 8;

        uHeaterResult = rMsg[position++] & 0xff;
        uHeaterResult += (rMsg[position++] & 0xff) << 8;

        uDirtyPumpResult = rMsg[position++] & 0xff;
        uDirtyPumpResult += (rMsg[position++] & 0xff) << 8;

        uLuLuFanMotorResult = rMsg[position++] & 0xff;
        uLuLuFanMotorResult += (rMsg[position++] & 0xff) << 8;

        // The version parts are one byte each, at offsets 46 and 47 of the block.
        uLuLuFWVersion1 = rMsg[position++] & 0xff;
        uLuLuFWVersion2 = rMsg[position++] & 0xff;

        // Copies block bytes 48 to 59, the end of the block.
        System.arraycopy(rMsg, position++, uLuLuSerialNumber, 0, 12);
        try {
            // All 12 bytes are decoded, so any padding bytes stay in the string as characters. If
            // decoding threw, sLuLuSN would keep its previous value.
            sLuLuSN = new String(uLuLuSerialNumber, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

}
