/*
 * Decodes a fixed little-endian byte frame into IR, switch and cliff readings, a 250-point lidar
 * scan, RTC and network clock values, wheel encoders, currents and status values, motor values and
 * a lidar-cover switch. The constructor creates every Point once, and each parserData call
 * rewrites those points and the other fields in place. Parsing moves one cursor from offset 0
 * through 1108 bytes. The layout matches EnginerringData7 up to offset 1083; after that each motor
 * value takes two bytes, and two more bytes follow for the cover switch.
 */
package com.ixtetia.legee7;

import android.graphics.Point;

public class EnginerringDataD7 {

    int uLeftIR; //左防跌
    int uCentralIR; //中防跌
    int uRightIR; //右防跌
    int uSwitchTrashCan; //尘盒微动开关
    int leftSideSwitch; //左侧碰撞
    int leftFrontSwitch; //左前碰撞
    int rightFrontSwitch; //右前碰撞
    int rightSideSwitch; //右侧碰撞
    int uCliffLeftBack; //左后防跌
    int uCliffLeftFront; //左前防跌
    int uCliffRightFront; //右前防跌
    int uCliffRightBack; //右后防跌
    int uSwitchLidarCover; //雷达盖开关
    /**
     * Sets the length of motorResult and the number of two-byte motor values read near the end of
     * the frame.
     */
    final int nMaxMotor = 11;
    /**
     * Drives both the allocation loop and the scan loop. points is sized with a literal 250, so
     * raising this value alone makes the loops index past the array.
     */
    final int MaLaserPoints = 250; // 250个点
    Point[] points = new Point[250]; // 250个雷达点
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
    int rssi; //场强
    int temperature; //温度
    int WorkHours;// 工作时间
    int iTest1;
    int iTest2;
    int sweepCurrent; //扫地电机电流
    int SideBrushCurrent; //侧刷电机电流
    int pumpCurrent; //水泵电流
    int vacuumCurrent; //吸尘电机电流

    /**
     * After parsing, each entry holds an unsigned 16-bit value, 0..65535.
     */
    int motorResult[] = new int[nMaxMotor]; // 马达测试结果
    //初始化实体类 和 雷达点
    EnginerringDataD7() {
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i] = new Point();
        }
    }

    /**
     * @param data 值的矩阵
     */ //解析出结果
    public void parserData(byte[] data) {
        // n is the single read cursor. Each 16-bit field is the low byte plus the high byte times
        // 256; for example, 0x34 then 0x12 gives 4660. Masking both bytes with 0xFF keeps these
        // fields in 0..65535.
        int n = 0;
        uLeftIR = data[n] & 0xFF; //位与,前面补佷多位0
        n++;
        uLeftIR += ((data[n] & 0xFF) << 8); //<<8其实是*256
        n++;

        uCentralIR = data[n] & 0xFF;
        n++;
        uCentralIR += ((data[n] & 0xFF) << 8);
        n++;

        uRightIR = data[n] & 0xFF;
        n++;
        uRightIR += ((data[n] & 0xFF) << 8);
        n++;

        uSwitchTrashCan = data[n] & 0xFF;
        n++;
        uSwitchTrashCan += ((data[n] & 0xFF) << 8);
        n++;
        leftSideSwitch = data[n] & 0xFF;
        n++;
        leftSideSwitch += ((data[n] & 0xFF) << 8);
        n++;

        leftFrontSwitch = data[n] & 0xFF;
        n++;
        leftFrontSwitch += ((data[n] & 0xFF) << 8);
        n++;

        rightFrontSwitch = data[n] & 0xFF;
        n++;
        rightFrontSwitch += ((data[n] & 0xFF) << 8);
        n++;

        rightSideSwitch = data[n] & 0xFF;
        n++;
        rightSideSwitch += ((data[n] & 0xFF) << 8);
        n++;
        uCliffLeftBack = data[n] & 0xFF;
        n++;
        uCliffLeftBack += ((data[n] & 0xFF) << 8);
        n++;

        uCliffLeftFront = data[n] & 0xFF;
        n++;
        uCliffLeftFront += ((data[n] & 0xFF) << 8);
        n++;
        uCliffRightFront = data[n] & 0xFF;
        n++;
        uCliffRightFront += ((data[n] & 0xFF) << 8);
        n++;
        uCliffRightBack = data[n] & 0xFF;
        n++;
        uCliffRightBack += ((data[n] & 0xFF) << 8);
        n++;

        // 显示雷达
        for (int i = 0; i < MaLaserPoints; i++) {
            points[i].x = data[n] & 0xFF;
            n++;
            points[i].x += ((data[n] & 0xFF) << 8);
            n++;
            points[i].y = data[n] & 0xFF;
            n++;
            points[i].y += ((data[n] & 0xFF) << 8);
            n++;
            if (points[i].x > 32767) {
                points[i].x = points[i].x - 65536;
            }
            if (points[i].y > 32767) {
                points[i].y = points[i].y - 65536;
            }
        }
        // 显示返回rtc时钟
        rtcYear = data[n] & 0xFF;
        n++;
        rtcYear += ((data[n] & 0xFF) << 8);
        n++;

        rtcMonth = data[n] & 0xFF;
        n++;
        rtcMonth += ((data[n] & 0xFF) << 8);
        n++;

        rtcDay = data[n] & 0xFF;
        n++;
        rtcDay += ((data[n] & 0xFF) << 8);
        n++;

        rtcHour = data[n] & 0xFF;
        n++;
        rtcHour += ((data[n] & 0xFF) << 8);
        n++;

        rtcMinute = data[n] & 0xFF;
        n++;
        rtcMinute += ((data[n] & 0xFF) << 8);
        n++;

        rtcsecond = data[n] & 0xFF;
        n++;
        rtcsecond += ((data[n] & 0xFF) << 8);
        n++;

        // 显示返回的网络时钟
        ntpYear = data[n] & 0xFF;
        n++;
        ntpYear += ((data[n] & 0xFF) << 8);
        n++;

        ntpMonth = data[n] & 0xFF;
        n++;
        ntpMonth += ((data[n] & 0xFF) << 8);
        n++;

        ntpDay = data[n] & 0xFF;
        n++;
        ntpDay += ((data[n] & 0xFF) << 8);
        n++;

        ntpHour = data[n] & 0xFF;
        n++;
        ntpHour += ((data[n] & 0xFF) << 8);
        n++;

        ntpMinute = data[n] & 0xFF;
        n++;
        ntpMinute += ((data[n] & 0xFF) << 8);
        n++;

        ntpsecond = data[n] & 0xFF;
        n++;
        ntpsecond += ((data[n] & 0xFF) << 8);
        n++;

        // Four bytes, least significant first. The top byte is left unmasked, but Java
        // sign-extends it before the 24-bit shift, so the result is the same signed 32-bit value:
        // 0xFF, 0xFF, 0xFF, 0xFF gives 255 + 65280 + 16711680 - 16777216 = -1.
        leftWheelEncoder = data[n] & 0xFF;
        n++;
        leftWheelEncoder += ((data[n] & 0xFF) << 8);
        n++;
        leftWheelEncoder += ((data[n] & 0xFF) << 16);
        n++;
        leftWheelEncoder += (data[n] << 24);
        n++;

        rightWheelEncoder = data[n] & 0xFF;
        n++;
        rightWheelEncoder += ((data[n] & 0xFF) << 8);
        n++;
        rightWheelEncoder += ((data[n] & 0xFF) << 16);
        n++;
        rightWheelEncoder += (data[n] << 24);
        n++;

        // Only the low byte is masked, so the high byte keeps its sign and the reading is signed
        // 16-bit: 0x10, 0xFF gives 16 - 256 = -240. rightWheelCurrent, absAngle, batteryLevel and
        // the four motor currents follow the same rule, while rssi, temperature and the test
        // values stay unsigned.
        leftWheelCurrent = data[n] & 0xFF;
        n++;
        leftWheelCurrent += (data[n] << 8);
        n++;

        rightWheelCurrent = data[n] & 0xFF;
        n++;
        rightWheelCurrent += (data[n] << 8);
        n++;

        GS1 = data[n] & 0xFF;
        n++;
        GS1 += ((data[n] & 0xFF) << 8);
        n++;

        absAngle = data[n] & 0xFF;
        n++;
        absAngle += (data[n] << 8);
        n++;

        // 显示返回的电池电量
        batteryLevel = data[n] & 0xFF;
        n++;
        batteryLevel += (data[n] << 8);
        n++;

        // 显示协调器场强
        rssi = data[n] & 0xFF;
        n++;
        rssi += ((data[n] & 0xFF) << 8);
        n++;

        // 显示工控版温度
        temperature = data[n] & 0xFF;
        n++;
        temperature += ((data[n] & 0xFF) << 8);
        n++;

        iTest1 = data[n] & 0xFF;
        n++;
        iTest1 += ((data[n] & 0xFF) << 8);
        n++;

        //工作时间
        WorkHours = data[n] & 0xFF;
        // WorkHours is read between iTest1 and iTest2, at offsets 1072..1073. This read order, not
        // the declaration order, fixes the layout.
        n++;
        WorkHours += ((data [n] & 0xFF) << 8);
        n++;

        iTest2 = data[n] & 0xFF;
        n++;
        iTest2 += ((data[n] & 0xFF) << 8);
        n++;

        // The four signed motor currents occupy offsets 1076..1083.
        sweepCurrent = data[n] & 0xFF;
        n++;
        sweepCurrent += (data[n]) << 8;// 扫盘电机,有符号short
        n++;

        SideBrushCurrent = data[n] & 0xFF;
        n++;
        SideBrushCurrent += (data[n] << 8);// 侧刷电机,有符号short
        n++;

        pumpCurrent = data[n] & 0xFF;
        n++;
        pumpCurrent += (data[n] << 8);// 水泵,有符号short,mA
        n++;

        vacuumCurrent = data[n] & 0xFF;
        n++;
        vacuumCurrent += (data[n] << 8);// 尘盒风机,有符号short,mA
        n++;

        // 马达数值
        for (int i = 0; i < nMaxMotor; i++) {
            motorResult[i] = data[n] & 0xFF;
            n++;
            motorResult[i] += ((data[n] & 0xFF) << 8);
            n++;
        }

        // 雷达盖开关
        uSwitchLidarCover = data[n] & 0xFF;
        n++;
        uSwitchLidarCover += ((data[n] & 0xFF) << 8);
        n++;

    }
}
