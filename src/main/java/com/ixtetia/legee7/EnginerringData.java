package com.ixtetia.legee7;

/**
 * Holds one decoded LEGEE688 engineering frame. parserData overwrites every field it reads.
 * This robot has short and long range lasers and two cliff sensors instead of a lidar, so the
 * frame carries no points. The word order follows EnginerringData7, with the battery percentage
 * and the work minutes in the two test words around WorkHours.
 */
public class EnginerringData {
    int leftSideSwitch; //左侧碰撞
    int leftFrontSwitch; //左前碰撞
    int rightFrontSwitch; //右前碰撞
    int rightSideSwitch; //右侧碰撞
    int leftShortLaser; //左前短距雷射
    int rightShortLaser; //右前短距雷射
    int sideShortLaser; //侧边短距雷射
    int leftLongLaser; //左长距雷射
    int centralLongLaser; //中长距雷射
    int rightLongLaser; //右长距雷射
    int leftCliff; //左防跌
    int rightCliff; //右防跌
    int rtcYear; // rtc时钟年
    int rtcMonth; // rtc时钟月
    int rtcDay; // rtc时钟日
    int rtcHour; // rtc时钟小时
    int rtcMinute; // rtc时钟分钟
    int ntpYear; // 网络时钟年
    int ntpMonth; // 网络时钟月
    int ntpDay; // 网络时钟日
    int ntpHour; // 网络时钟小时
    int ntpMinute; // 网络时钟分钟
    int leftWheelEncoder; // 左轮码零速度积分值
    int rightWheelEncoder; // 右轮码零速度积分值
    int leftWheelCurrent;
    int rightWheelCurrent;
    int GS1;
    int absAngle; // 陀螺仪的夹加速度角
    int batteryLevel;
    int rssi; //场强
    int temperature; //温度
    int BatPct; //电量百分比
    int WorkHours; //工作时间(小时)
    int WorkMins; //工作时间(分钟)
    int sweepCurrent; //扫地电机电流
    int SideBrushCurrent; //侧刷电机电流
    int pumpCurrent; //水泵电流
    int vacuumCurrent; //吸尘电机电流

    /**
     * Reads a fixed little-endian layout, with n as the running offset: 24 bytes of switch,
     * laser and cliff words, the rtc and network clocks (six words each, seconds not kept) up to
     * 48, two 32-bit wheel encoders up to 56, then fourteen 16-bit words, 84 bytes in all. A
     * shorter array throws ArrayIndexOutOfBoundsException after earlier fields are already
     * overwritten.
     *
     * @param data 值的矩阵
     */
    public void parserData(byte[] data) {
        int n = 0;
        // 16-bit fields are low byte first and unsigned, 0..65535.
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

        // 短距雷射
        leftShortLaser = (int) (data[n] & 0xFF);
        n++;
        leftShortLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        rightShortLaser = (int) (data[n] & 0xFF);
        n++;
        rightShortLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        sideShortLaser = (int) (data[n] & 0xFF);
        n++;
        sideShortLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        // 长距雷射
        leftLongLaser = (int) (data[n] & 0xFF);
        n++;
        leftLongLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        centralLongLaser = (int) (data[n] & 0xFF);
        n++;
        centralLongLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        rightLongLaser = (int) (data[n] & 0xFF);
        n++;
        rightLongLaser += ((int) (data[n] & 0xFF) << 8);
        n++;

        // 防跌
        leftCliff = (int) (data[n] & 0xFF);
        n++;
        leftCliff += ((int) (data[n] & 0xFF) << 8);
        n++;

        rightCliff = (int) (data[n] & 0xFF);
        n++;
        rightCliff += ((int) (data[n] & 0xFF) << 8);
        n++;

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

        // rtc second, not shown
        n += 2;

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

        // network second, not shown
        n += 2;

        // Signed 32-bit little-endian: four 0xFF bytes give -1.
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

        // The high byte is not masked, so the word reads as signed 16-bit: 0x38 then 0xFF gives
        // -200. The same holds for absAngle, batteryLevel and the four motor currents.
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

        // 电量百分比
        BatPct = (int) (data[n] & 0xFF);
        n++;
        BatPct += ((int) (data[n] & 0xFF) << 8);
        n++;

        //工作时间
        WorkHours = (int) (data[n] & 0xFF);
        n++;
        WorkHours += ((int) (data[n] & 0xFF) << 8);
        n++;

        WorkMins = (int) (data[n] & 0xFF);
        n++;
        WorkMins += ((int) (data[n] & 0xFF) << 8);
        n++;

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
    }
}
