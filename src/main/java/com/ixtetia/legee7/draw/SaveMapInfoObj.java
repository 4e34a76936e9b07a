package com.ixtetia.legee7.draw;

public class SaveMapInfoObj {
    // 1-byte 表示地图是否存在
    // 1-byte (0-9) 表示该地图对应的序列号
    // 2-byte 表示对应的年
    // 1-byte 表示对应的月
    // 1-byte 表示对应的日
    // 1-byte 表示对应的小时（24 小时制）
    // 1-byte 表示对应的分钟
    //80-byte	地图名字，目前 UTF-8 格式中文最多显示 26 个字
	byte bMapExist;
	byte nMapID;
	short nYear;
	byte  nMonth;
	byte  nDay;
	byte  nHour;
	byte  nMin;
	byte  [] nName;
	/**
	 * Every field starts at zero, and nName is a fixed 80-byte buffer matching the name field of
	 * the record.
	 */
	SaveMapInfoObj()
	{
		bMapExist=0;
		nMapID=0;
		nYear=0;
		nMonth=0;
		nDay=0;
		nHour=0;
		nMin=0;
		nName= new byte[80];
	}
}
