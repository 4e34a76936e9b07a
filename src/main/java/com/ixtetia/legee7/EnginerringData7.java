/*
 * Decodes one fixed-layout little-endian byte frame into IR, switch and cliff readings, a
 * 250-point lidar scan, two clock readings, wheel and motor data, and motor test results. The
 * constructor allocates every Point once. Each parserData call then overwrites the fields and
 * those same Point objects in place, so anyone holding the points array sees the latest scan.
 * parserData moves a single cursor from offset 0 through 1095 bytes in a fixed order. Changing any
 * field's width or position shifts every field read after it.
 */
package com.ixtetia.legee7;

import android.graphics.Point;

public class EnginerringData7 {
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
     * Sets both the motorResult length and the number of single-byte test results read at the end
     * of the frame.
     */
    final int nMaxMotor = 11;
    /**
     * Bounds both the constructor's allocation loop and the parser's scan loop. points is sized
     * with a literal 250, so raising this value alone makes both loops index past the array.
     */
    final int MaLaserPoints = 250; // 250个点
    Point points[] = new Point[250]; // 250个点雷达数据
    int rtcYear; // rtc时钟年
    int rtcMonth; // rtc时钟月
    int rtcDay; // rtc时钟日
    int rtcHour; // rtc时钟小时
    int rtcMinute; // rtc时钟分钟
    int rtcsecond; // rtc时钟秒钟
    int ntpYear; // 网络时钟年
    int ntpMonth; // 网络时钟月
    int ntpDay; // 网络时钟日
    int ntpHour; // 网络时钟小时
    int ntpMinute; // 网络时钟分钟
    int ntpsecond; // 网络时钟秒钟
    int leftWheelEncoder; // 左轮码零速度积分值
    int rightWheelEncoder; // 右轮码零速度积分值
    int leftWheelCurrent;
    int rightWheelCurrent;
    int GS1;
    int absAngle; // 陀螺仪的夹加速度角
    int batteryLevel;
    int rssi;
    int temperature;
    int WorkHours;//工作时间
    int iTest1;
    int iTest2;
    int sweepCurrent;
    int SideBrushCurrent;
    int pumpCurrent;
    int vacuumCurrent;

    /**
     * After parsing, each entry holds one unsigned byte, 0..255.
     */
    int motorResult[] = new int[nMaxMotor]; // 马达测试结果

    /**
     * Without this loop every points slot would be null, and the parser's first write to
     * points[i].x would throw NullPointerException.
     */
    EnginerringData7() {
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i] = new Point();
        }
    }

    /**
     *
     * @param data 值的矩阵
     */
    public void parserData(byte[] data) {
        // n is the read cursor. Each two-byte field takes the low byte first, then adds the high
        // byte shifted left 8; for example, 0x34 then 0x12 gives 0x1234 = 4660. The & 0xFF turns
        // Java's signed byte into 0..255, so a byte of 0x80 adds 128 rather than -128. These first
        // twelve fields fill offsets 0..23.
        int n = 0;
        uLeftIR = (int) (data[n] & 0xFF);
        n++;
        uLeftIR += ((int) (data[n] & 0xFF) << 8);
        n++;

        uCentralIR = (int) (data[n] & 0xFF);
        n++;
        uCentralIR += ((int) (data[n] & 0xFF) << 8);
        n++;

        uRightIR = (int) (data[n] & 0xFF);
        n++;
        uRightIR += ((int) (data[n] & 0xFF) << 8);
        n++;

        uSwitchTrashCan = (int) (data[n] & 0xFF);
        n++;
        uSwitchTrashCan += ((int) (data[n] & 0xFF) << 8);
        n++;
        leftSideSwitch = (int) (data[n] & 0xFF);
        n++;
        leftSideSwitch += ((int) (data[n] & 0xFF) << 8);
        n++;

        leftFrontSwitch = (int) (data[n] & 0xFF);
        n++;
        leftFrontSwitch += ((int) (data[n] & 0xFF) << 8);
        n++;

        rightFrontSwitch = (int) (data[n] & 0xFF);
        n++;
        rightFrontSwitch += ((int) (data[n] & 0xFF) << 8);
        n++;

        rightSideSwitch = (int) (data[n] & 0xFF);
        n++;
        rightSideSwitch += ((int) (data[n] & 0xFF) << 8);
        n++;
        uCliffLeftBack = (int) (data[n] & 0xFF);
        n++;
        uCliffLeftBack += ((int) (data[n] & 0xFF) << 8);
        n++;

        uCliffLeftFront = (int) (data[n] & 0xFF);
        n++;
        uCliffLeftFront += ((int) (data[n] & 0xFF) << 8);
        n++;
        uCliffRightFront = (int) (data[n] & 0xFF);
        n++;
        uCliffRightFront += ((int) (data[n] & 0xFF) << 8);
        n++;
        uCliffRightBack = (int) (data[n] & 0xFF);
        n++;
        uCliffRightBack += ((int) (data[n] & 0xFF) << 8);
        n++;

        // 显示雷达
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i].x = (int) (data[n] & 0xFF);
            n++;
            points[i].x += ((int) (data[n] & 0xFF) << 8);
            n++;
            points[i].y = (int) (data[n] & 0xFF);
            n++;
            points[i].y += ((int) (data[n] & 0xFF) << 8);
            n++;
            if (points[i].x > 32767) {
                points[i].x = points[i].x - 65536;
            }
            if (points[i].y > 32767) {
                points[i].y = points[i].y - 65536;
            }
        }
        // 显示返回rtc时钟
        rtcYear = (int) (data[n] & 0xFF);
        n++;
        rtcYear += ((int) (data[n] & 0xFF) << 8);
        n++;

        rtcMonth = (int) (data[n] & 0xFF);
        n++;
        rtcMonth += ((int) (data[n] & 0xFF) << 8);
        n++;

        rtcDay = (int) (data[n] & 0xFF);
        n++;
        rtcDay += ((int) (data[n] & 0xFF) << 8);
        n++;

        rtcHour = (int) (data[n] & 0xFF);
        n++;
        rtcHour += ((int) (data[n] & 0xFF) << 8);
        n++;

        rtcMinute = (int) (data[n] & 0xFF);
        n++;
        rtcMinute += ((int) (data[n] & 0xFF) << 8);
        n++;

        rtcsecond = (int) (data[n] & 0xFF);
        n++;
        rtcsecond += ((int) (data[n] & 0xFF) << 8);
        n++;

        // 显示返回的网络时钟
        ntpYear = (int) (data[n] & 0xFF);
        n++;
        ntpYear += ((int) (data[n] & 0xFF) << 8);
        n++;

        ntpMonth = (int) (data[n] & 0xFF);
        n++;
        ntpMonth += ((int) (data[n] & 0xFF) << 8);
        n++;

        ntpDay = (int) (data[n] & 0xFF);
        n++;
        ntpDay += ((int) (data[n] & 0xFF) << 8);
        n++;

        ntpHour = (int) (data[n] & 0xFF);
        n++;
        ntpHour += ((int) (data[n] & 0xFF) << 8);
        n++;

        ntpMinute = (int) (data[n] & 0xFF);
        n++;
        ntpMinute += ((int) (data[n] & 0xFF) << 8);
        n++;

        ntpsecond = (int) (data[n] & 0xFF);
        n++;
        ntpsecond += ((int) (data[n] & 0xFF) << 8);
        n++;

        // Four bytes, least significant first, at offsets 1048..1051. Shifting the top byte by 24
        // overflows int, so the sum reads as signed 32-bit; four 0xFF bytes give 255 + 65280 +
        // 16711680 - 16777216 = -1.
        leftWheelEncoder = (int) (data[n] & 0xFF);
        n++;
        leftWheelEncoder += ((int) (data[n] & 0xFF) << 8);
        n++;
        leftWheelEncoder += ((int) (data[n] & 0xFF) << 16);
        n++;
        leftWheelEncoder += ((int) (data[n] & 0xFF) << 24);
        n++;

        rightWheelEncoder = (int) (data[n] & 0xFF);
        n++;
        rightWheelEncoder += ((int) (data[n] & 0xFF) << 8);
        n++;
        rightWheelEncoder += ((int) (data[n] & 0xFF) << 16);
        n++;
        rightWheelEncoder += ((int) (data[n] & 0xFF) << 24);
        n++;

        // The high byte here is not masked, so Java sign-extends it before the shift and the
        // result is signed 16-bit: low 0x10 with high 0xFF gives 16 - 256 = -240.
        // rightWheelCurrent, absAngle, batteryLevel and the four motor currents follow the same
        // rule. GS1, rssi, temperature and the test values stay in 0..65535.
        leftWheelCurrent = (int) (data[n] & 0xFF);
        n++;
        leftWheelCurrent += ((int) (data[n]) << 8);
        n++;

        rightWheelCurrent = (int) (data[n] & 0xFF);
        n++;
        rightWheelCurrent += ((int) (data[n]) << 8);
        n++;

        GS1 = (int) (data[n] & 0xFF);
        n++;
        GS1 += ((int) (data[n] & 0xFF) << 8);
        n++;

        absAngle = (int) (data[n] & 0xFF);
        n++;
        absAngle += ((int) (data[n]) << 8);
        n++;

        // 显示返回的电池电量
        batteryLevel = (int) (data[n] & 0xFF);
        n++;
        batteryLevel += ((int) (data[n]) << 8);
        n++;

        // 显示协调器场强
        rssi = (int) (data[n] & 0xFF);
        n++;
        rssi += ((int) (data[n] & 0xFF) << 8);
        n++;

        // 显示工控版温度
        temperature = (int) (data[n] & 0xFF);
        n++;
        temperature += ((int) (data[n] & 0xFF) << 8);
        n++;

        iTest1 = (int) (data[n] & 0xFF);
        n++;
        iTest1 += ((int) (data[n] & 0xFF) << 8);
        n++;

        //工作时间
        WorkHours = (int) (data[n] & 0xFF);
        n++;
        WorkHours += ((int) (data[n] & 0xFF) << 8);
        n++;

        iTest2 = (int) (data[n] & 0xFF);
        n++;
        iTest2 += ((int) (data[n] & 0xFF) << 8);
        n++;

        // The four motor currents occupy offsets 1076..1083.
        sweepCurrent = (int) (data[n] & 0xFF);
        n++;
        sweepCurrent += ((int) (data[n]) << 8);// 扫盘电机,有符号short
        n++;

        SideBrushCurrent = (int) (data[n] & 0xFF);
        n++;
        SideBrushCurrent += ((int) (data[n]) << 8);// 侧刷电机,有符号short
        n++;

        pumpCurrent = (int) (data[n] & 0xFF);
        n++;
        pumpCurrent += ((int) (data[n]) << 8);// 水泵,有符号short,mA
        n++;

        vacuumCurrent = (int) (data[n] & 0xFF);
        n++;
        vacuumCurrent += ((int) (data[n]) << 8);// 尘盒风机,有符号short,mA
        n++;

        // 马达测试
        for (int i = 0; i < nMaxMotor; i++) {
            motorResult[i] = (int) (data[n] & 0xFF);
            n++;
        }
    }
}
