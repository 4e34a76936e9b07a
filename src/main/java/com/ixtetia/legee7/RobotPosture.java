/*
 * Holds a robot's x, y, posture index and charging status, either zeroed or parsed from a message
 * body.
 */
package com.ixtetia.legee7;

public class RobotPosture {
    public int robotX = 0;
    public int robotY = 0;
    public int nRobotPostureIndex = 0;
    public int bChargingStatus = 0;

    public RobotPosture ()
    {
        robotX = 0;
        robotY = 0;
        this.nRobotPostureIndex = 0;
        this.bChargingStatus = 0;
    }

    /**
     * Needs at least six bytes. x and y are 16-bit values stored low byte first.
     */
    public RobotPosture (byte body[])
    {
        robotX = ((body[0]) & 0xff);
        robotX = robotX + (((body[1]) & 0xff) << 8);
        robotY = (body[2]) & 0xff;
        robotY = robotY + (((body[3]) & 0xff) << 8);
        // Makes the coordinates signed: bytes 0xFE, 0xFF give 65534, and subtracting 65536 gives
        // -2.
        if (robotX >= 32768) {
            robotX = robotX - 65536;
        }
        if (robotY >= 32768) {
            robotY = robotY - 65536;
        }

        this.nRobotPostureIndex = (body[4]) & 0xff;
        this.bChargingStatus = (body[5]) & 0xff;
    }
}
