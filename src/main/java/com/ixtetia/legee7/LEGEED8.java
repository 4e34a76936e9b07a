/*
 * Specializes the parent robot model for one device type. The constructor sets the firmware, help,
 * manual and audio download locations. The other methods gate features on firmware feature numbers
 * and map status fields to drawable and string ids. Binary data arrives as a series of packets:
 * procesSingleTrans checks each one and copies its payload into total_binary_data. When the last
 * packet arrives, finishSinglePackage keys the buffer by data type and passes it on. Between
 * packets, checkStopLoadMap drops a map transfer once view_state no longer expects it. These
 * methods share firstHeaderSingle, currentPackage, totalPackage, nReceiveStaticMapData and the
 * buffer, and they read view_state under mapStateLock.
 */
package com.ixtetia.legee7;

import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.calverex.smart.sdk.api.IDevListener;

import java.util.concurrent.ConcurrentHashMap;

public class LEGEED8 extends LEGEE7 implements IDevListener {
	/**
	 * Package-private constructor that picks the model enum and the remote locations. The alpha
	 * info file name equals the release one, so alpha and release lookups differ only by folder.
	 */
	LEGEED8 () {
		legeeModel = LEGEE.LegeeModel.Model_LEGEED8;
		sFWUpgradeURL = "https://www.robotdocs.example/legee_document/LEGEED8/FW_OTA/";
		sFWUpgradeURLTest = "https://www.robotdocs.example/legee_document/LEGEED8/FW_OTA/TEST/";
		sFWUpgradeInfoFileName = "legeed8_ota_info.txt";
		sFWUpgradeInfoFileNameTest = "legeed8_ota_info_test.txt";
		sAlphaFWUpgradeURL = "https://www.robotdocs.example/legee_document/LEGEED8/FW_OTA/RemoteD8_V_test/";
		sFWUpgradeInfoFileNameAlpha = "legeed8_ota_info.txt";
		sHelpURL = "http://www.robotdocs.example/legee_document/LEGEED8/help/";
        sPDFURL = "http://robotdocs.example/legee_document/LEGEED8/UM/";
		sAUDIOURL = "https://www.robotdocs.example/legee_document/LEGEED8/AUDIO_OTA/";
		sAudioOTAFileName = "legeed8_ota_info.txt";
		sListFileName="LEGEED8_Voice_List2.txt";
		sListFileNameTest="LEGEED8_Voice_List_Test2.txt";
	}

	@Override
	public Boolean isSupportCurtain(int nVersion) {
		return true;
	}

	@Override
	public Boolean isSupportChildLock(int nVersion) {
		return true;
	}

	@Override
	public Boolean isSupportRestoreAreaSelect(int nVersion) {
		// Feature gates compare a firmware feature number against a threshold: 0x10 is 16, so
		// version 15 returns false and 16 returns true.
		return (nVersion >= 0x10);
	}

	@Override
	public Boolean isSupportWifiOTA(int nVersion) {
		return (nVersion >= 0x10);
	}

	@Override
	public int getWaterBoxStatusIcon() {
		// Three-way mapping: any tank value other than full or empty shows the stuck icon.
		int id = 0;
		if(data_status_water_tank == WATER_TANK_FULL) {
			id = R.drawable.remind_water_ok;
		}else if(data_status_water_tank == WATER_TANK_EMPTY)
		{
			id = R.drawable.remind_water_empty;
		}else
		{
			id = R.drawable.remind_water_sstuck;
		}
		return id;
	}

	@Override
	public int getDustBoxStatusIcon() {
		int id = 0;
		if (data_status_trash_can == TRASH_CAN_NORMAL) {
			id = R.drawable.remind_dustbox_normal;
		} else {
			id = R.drawable.remind_dustbox_full;
		}
		return id;
	}

	@Override
	public int getSensorHealthStatusIcon() {
		int id = 0;
		if (data_status_sensor_health) {
			id = R.drawable.remind_sensor_ok;
		} else {
			id = R.drawable.remind_sensor_abnormal;
		}
		return id;
	}

	@Override
	public int getChildLockStatusIcon() {
		int id = 0;
		if (data_mode_child_lock==1) {
			id = R.drawable.remind_child_lock_locked;
		} else {
			id = R.drawable.remind_child_lock_unlocked;
		}
		return id;
	}

	@Override
	public int getLowCrossStatusIcon() {
		int id = 0;
		if (data_mode_low_cross==1) {
			id = R.drawable.remind_low_climbing_on;
		} else {
			id = R.drawable.remind_low_climbing_off;
		}
		return id;
	}

	@Override
	public String getWaterBoxStatusString() {
		// The initial value is overwritten in every branch; the split matches
		// getWaterBoxStatusIcon case for case.
		String s = "A5-300A04";
		if(data_status_water_tank == WATER_TANK_FULL) {
			s = "A5-300A04";
		}else if(data_status_water_tank == WATER_TANK_EMPTY)
		{
			s = "A5-300A05";
		}else
		{
			s = "A5-300A06";
		}
		return s;
	}

	@Override
	public String getDustBoxStatusString() {
		if (data_status_trash_can == TRASH_CAN_NORMAL) {
			return "A5-300A09";
		} else {
			return "A5-300A10";
		}
	}

	@Override
	public String getSensorHealthStatusString() {
		if (data_status_sensor_health) {
			return "A5-300A14";
		} else {
			return "A5-300A18";
		}
	}

	@Override
	public String getChildLockStatusString() {
		if (data_mode_child_lock==1) {
			return "A5-300A78";
		} else {
			return "A5-300A81";
		}
	}

	@Override
	public String getLowCrossStatusString() {
		if (data_mode_low_cross==1) {
			return "A5-300T07-1";
		} else {
			return "A5-300T07-2";
		}
	}

	@Override
	public void sendQueryCombineData () {
		// "%02x" renders 0x6A as "6a", then the literal "99", then the version plus one as two
		// decimal digits. With command version 4 this gives "6a9905", and with 7 it gives
		// "6a9908".
		sendUserCommand(String.format("%02x99%02d",0x6A,getCombineDataCommandVer() + 1));
	}

    @Override
    public void sendQueryCleaningCombineData () {
        // Same layout with an offset of two: "6a9906" for version 4, "6a9909" for version 7.
        sendUserCommand(String.format("%02x99%02d",0x6A,getCombineDataCommandVer() + 2));
    }

	@Override
	public void readTuyaDataPoint (LEGEE.TuyaDeviceDataPoint dp, ConcurrentHashMap<String, Object> data, String valueKey) {
		switch (dp) {
			case Key_TUYA_KEY_status_robot_status:
				// The robot status point is not decoded here; the scheduling point below carries
				// the status bytes.
				break;
			case Key_TUYA_KEY_mode_scheduling: {
				// Reads eight consecutive bytes in fixed order, so the array needs at least eight
				// entries. Masking with 0xff turns a byte such as 0xF0 into 240 rather than -16.
				byte[] robotStatus = (byte[]) data.get(valueKey);
				int index = 0;
				data_status_robot_status = robotStatus[index++] & 0xff;
				data_status_lulu_docker = robotStatus[index++] & 0xff;
				data_status_lulu_left_working_hour = robotStatus[index++] & 0xff;
				data_status_lulu_left_working_min = robotStatus[index++] & 0xff;
				data_status_lulu_left_working_percent = robotStatus[index++] & 0xff;
				data_status_lulu_clean_water_tank = robotStatus[index++] & 0xff;
				data_status_lulu_dirty_water_tank = robotStatus[index++] & 0xff;
				data_status_lulu_clean_state = robotStatus[index++] & 0xff;
				break;
			}
			case Key_TUYA_KEY_mode_device_info:
				// Comma-separated device info. With four or five fields, index 0 is the model, 1
				// the version, 2 a feature token and 3 the serial. With three fields there is no
				// serial and the feature version defaults to V1.0. Any other count leaves every
				// field unchanged.
				String d = (String) data.get(valueKey);
				if(d != null) {
					// model,version,lulu_future[,sn...]
					String[] strs = d.split(",");
					if(strs.length == 5) {
						sdata_status_version = strs[1];
						sdata_status_model = strs[0];
						sdata_status_sn = strs[3];
						String future = strs[2];
						if(future != null) {
							// The feature token is split on "_": a token "A_V1.4" gives lulu
							// version "A" and feature version "V1.4". A token without exactly one
							// underscore falls back to V1.0.
							String[] future_strs = future.split("_");
							if(future_strs.length == 2) {
								sdata_lulu_version = future_strs[0];
								sdata_future_version = future_strs[1];
							}else {
								sdata_future_version = "V1.0";
							}
						}else {
							sdata_future_version = "V1.0";
						}
					}else if(strs.length == 4) {
						sdata_status_version = strs[1];
						sdata_status_model = strs[0];
						sdata_status_sn = strs[3];
						String future = strs[2];
						if(future != null) {
							String[] future_strs = future.split("_");
							if(future_strs.length == 2) {
								sdata_lulu_version = future_strs[0];
								sdata_future_version = future_strs[1];
							}else {
								sdata_future_version = "V1.0";
							}
						}else {
							sdata_future_version = "V1.0";
						}
					}else if(strs.length == 3) {
						sdata_status_version = strs[1];
						sdata_status_model = strs[0];
						sdata_future_version = "V1.0";
					}

					// A LEGEE_D7 model reporting V1.0 is promoted to V1.3 before the number is
					// parsed.
					if(sdata_status_model.compareToIgnoreCase("LEGEE_D7") == 0 && sdata_future_version.compareToIgnoreCase("V1.0") == 0) {
						sdata_future_version = "V1.3";
					}

					// This parsed number is what addStaticMapData passes to isSupportDockerAngle.
					nDeviceFutureVersion = parserFutureVersion();
				}

				break;
            default:
                super.readTuyaDataPoint(dp,data,valueKey);
                break;
		}
	}

	@Override
	public Boolean isSupportDockerAngle(int nVersion) {
		// 0x12 is 18, so firmware below feature version 18 uses the parent's map decoder.
		return (nVersion >= 0x12);
	}
	@Override
	public void addStaticMapData(byte[] data) {
		Log.d("LEGEE7"," D8處理靜態地圖資料addStaticMapData ");

		// 判斷 support DOCKER ANGLE FEATURE
		if (isSupportDockerAngle(nDeviceFutureVersion)) {
			// The D8 decoder is used only when the device reports docker angle support.
			addStaticMapDataD8(data);
		} else {
			super.addStaticMapData(data);
		}
	}
	public void addStaticMapDataD8(byte[] data) {
		Log.d("LEGEE7"," 處理靜態地圖資料addStaticMapData ");
		// Data that arrives while the screen is not waiting for a static map is ignored.
		if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
			if (m_app.eltador.addStaticMapDataD8(data)) {
				getStaticMapSuccess();
			} else {
				// Each failed decode asks again. The counter is not reset here, so the fourth
				// failure (count 4 > 3) reports the error instead of retrying.
				nGetMapRetry++;
				if (nGetMapRetry > 3) {
					Log.d("LEGEE7"," 取得靜態地圖資料失敗3次 ");
					getStaticMapError();
				} else {
					askStaticMapData();
				}
			}
		}
	}

	@Override
	public boolean isStatusRobotStatusUpdate() {
		// Either data point counts as a status update, because the scheduling point also carries
		// the robot status bytes.
		return bTuyaDataUpdate[LEGEE.TuyaDeviceDataPoint.Key_TUYA_KEY_status_robot_status.ordinal()]
				|| bTuyaDataUpdate[LEGEE.TuyaDeviceDataPoint.Key_TUYA_KEY_mode_scheduling.ordinal()];
	}

	@Override
	public boolean isUpgradeAlphaFW() {
		boolean Upgrade = false;
		if (sAlphaFWVersion == null) {
			Upgrade = false;
		} else {
			// Drops the first character and all dots: "V1.2.3" becomes "123" and parses to 123. An
			// upgrade is offered only when the alpha number is strictly larger. A null alpha
			// version always returns false.
			String sfwv = sFWVersion.substring(1).replace(".","");
			String sAlphafwv = sAlphaFWVersion.substring(1).replace(".", "");
			int nVersion = Integer.parseInt(sfwv);
			int nAlphaVersion = Integer.parseInt(sAlphafwv);
			Log.d("LEGEE7", "OTA version " + sfwv + "nAlphaVersion=" + sAlphafwv);
			if (nAlphaVersion > nVersion) {
				Upgrade = true;
			} else {
				Upgrade = false;
			}
		}

		return Upgrade;
	}
	@Override
	public boolean isSupportLuLu () {
		// 0x14 is 20.
		return getFutureVersion() >= 0x14;
	}
	@Override
	public boolean isLuLuWashNoneTask() {
		// Work state 0x0d and 0x0f count as washing and 0x0e as drying. isLuLuIdle treats every
		// other state as idle.
		return (data_status_work_state == 0x0d);
	}

	@Override
	public boolean isLuLuWashAndHasTask() {
		return (data_status_work_state == 0x0f);
	}

	@Override
	public boolean isLuLuWashing() {
		return isLuLuWashNoneTask() || isLuLuWashAndHasTask();
	}

	@Override
	public boolean isLuLuWDrying() {
		return (data_status_work_state == 0x0e);
	}

	@Override
	public boolean isLuLuIdle() {
		return !isLuLuWashing() && !isLuLuWDrying();
	}

	public void checkStopLoadMap(SingleTransHeder currentHeaderSingle)
	{
		// Called after each non-final packet. A static map (type 0x03) or a zone map (type 0x07,
		// only while bStartGetZoneMap is set) is abandoned once view_state has left the matching
		// state. The check runs under mapStateLock, so it sees the same view_state as
		// finishSinglePackage.
		if(currentHeaderSingle.nDataType == 0x03)
		{
			synchronized (mapStateLock) {
				if(view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data )
				{
					// Resetting here makes later packets of this transfer fail the index or serial
					// checks, so they are dropped.
					resetTransSingle();
					firstHeaderSingle.nDataDirection = 0;
					return;
				}

			}
		}else if(currentHeaderSingle.nDataType == 0x07)
		{
			if (bStartGetZoneMap) {
				synchronized (mapStateLock) {
					if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
						resetTransSingle();
						firstHeaderSingle.nDataDirection = 0;
						return;
					}
				}
			}
		}
	}

	@Override
	public void finishSinglePackage(SingleTransHeder currentHeaderSingle)
	{
		Log.d("LEGEE7", "finishSinglePackage");
		// Data types without a case keep the key "binary".
		String key = "binary";
		switch (currentHeaderSingle.nDataType) {
			case 0x01://DynamicMapData
				key = "dynamic";
				break;
			case 0x02:
				key = "Robot";
				break;
			case 0x03://StaticMapData
				synchronized (mapStateLock) {
					if(view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data )
					{
						key = "static";
					}else
					{
						// A static map completed after the screen moved on is not delivered.
						firstHeaderSingle.nDataDirection = 0;
						return;
					}
				}
				break;
			case 0x04:
				key = "Enginerring";
				break;
			// Type 0x06 also uses the "static" key, but without the view_state check.
			case 0x06:
				key = "static";
				break;
			case 0x07://ZoneMapData
				synchronized (mapStateLock) {
					// A zone map is filtered by view_state only when bStartGetZoneMap is set;
					// otherwise it is always delivered.
					if (bStartGetZoneMap) {
						if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
							firstHeaderSingle.nDataDirection = 0;
							return;
						} else {
							key = "ZoneMap";
						}
					} else {
						key = "ZoneMap";
					}
				}
				break;
			case 0x08:
				key = "LogData";
				break;
			case 0x09:
				key = "VoiceData";
				break;
			case 0x0A:
				key = "RoomData";
				break;
			case 0x0B:
				key = "CombineData";
				break;
			case 0x0C:
				key = "ScheduleVoiceData";
				break;
			case 0x0d:
			key = "ZoneMapThumbData";
			break;
		}
		SDKLog.c("finishSinglePackage key=" + key);
		firstHeaderSingle.nDataDirection = 0;
		// A new map per transfer means the consumer receives only this transfer's entry.
		ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
		dataMap.put(key, total_binary_data);
		getDataFromReceiveDataMap(dataMap);
		didReceiveBinaryData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, dataMap, 10);
	}

	@Override
	public void procesSingleTrans(byte[] data) {
		Log.i("LEGEE7","procesSingleTrans" );
		// Packet layout: a 13-byte prefix, then a header of SingleTransHeder.size bytes, then
		// nPackgeSize payload bytes. A packet too short to hold the header resets the transfer.
		if (data == null || data.length < SingleTransHeder.size + 13) {
			resetTransSingle();
			return;
		}
		SingleTransHeder header = new SingleTransHeder();
		header.processData(data, 13);

		// Index 0 starts a new transfer. Its header becomes firstHeaderSingle, the write offset
		// returns to 0 and the buffer is sized from nTotalSize.
		if (header.nCurrentPackgeIndex == 0x00) {
			firstHeaderSingle.processData(data, 13);
			SDKLog.c("processFirstTrans type=" + firstHeaderSingle.nDataType + "Count=" + firstHeaderSingle.nTransCount);
			currentPackage = firstHeaderSingle.nCurrentPackgeIndex;
			nReceiveStaticMapData = 0;
			totalPackage = firstHeaderSingle.nTransCount;
			// A negative size is rejected before allocation, because new byte[] with a negative
			// length throws.
			if (firstHeaderSingle.nTotalSize < 0) {
				resetTransSingle();
				return;
			}
			total_binary_data = new byte[firstHeaderSingle.nTotalSize];
			// The check runs after allocation and reset, so it tests the payload against the fresh
			// buffer from offset 0.
			if (!isPackageInBounds(data, firstHeaderSingle.nPackgeSize)) {
				resetTransSingle();
				return;
			}
			System.arraycopy(data, SingleTransHeder.size + 13, total_binary_data, nReceiveStaticMapData, firstHeaderSingle.nPackgeSize);

			nReceiveStaticMapData = nReceiveStaticMapData + firstHeaderSingle.nPackgeSize;
			// A transfer is complete when the index plus one equals the count. With nTransCount 1,
			// the first packet finishes it at once.
			if (currentPackage + 1 == totalPackage) {

				finishSinglePackage(firstHeaderSingle);
			} else {
				checkStopLoadMap(firstHeaderSingle);
			}
		} else {
			currentHeaderSingle.processData(data, 13);
			// Later packets must carry the same serial number as the first; a packet from another
			// transfer discards the current one.
			if(currentHeaderSingle.nSN != firstHeaderSingle.nSN)
			{
				Log.i("LEGEE7","0935 currentHeaderSingle.nSN!=firstHeaderSingle.nSN" );
				resetTransSingle();
				return;
			}
			int index = currentHeaderSingle.nCurrentPackgeIndex;
			Log.i("LEGEE7","processTrans index=" + index);
			//检查顺序
			if (index == currentPackage + 1) {
				//处理包
				if (!isPackageInBounds(data, currentHeaderSingle.nPackgeSize)) {
					resetTransSingle();
					return;
				}
				// currentPackage advances only after the bounds check passes, so a rejected packet
				// never moves the sequence.
				currentPackage = index;

				System.arraycopy(data, SingleTransHeder.size + 13, total_binary_data, nReceiveStaticMapData, currentHeaderSingle.nPackgeSize);
				nReceiveStaticMapData = nReceiveStaticMapData + currentHeaderSingle.nPackgeSize;
				//判断是否完成
				if (currentPackage + 1 == totalPackage) {
					finishSinglePackage(currentHeaderSingle);
				} else {
					checkStopLoadMap(currentHeaderSingle);
				}
			} else {
				resetTransSingle();
				//传递错编号发生错误
			}
		}
	}

	private boolean isPackageInBounds(byte[] data, int packageSize) {
		int offset = SingleTransHeder.size + 13;
		// The payload must fit both in the incoming packet after the offset and in the buffer's
		// remaining space. With a 100-byte buffer and 90 bytes received, a 20-byte package fails.
		// The comparison subtracts rather than adds, so large sizes cannot overflow int.
		return packageSize >= 0
				&& packageSize <= data.length - offset
				&& total_binary_data != null
				&& nReceiveStaticMapData >= 0
				&& packageSize <= total_binary_data.length - nReceiveStaticMapData;
	}

	@Override
	public void addConfigData(byte [] data) {
		SDKLog.c(" LEGEED8 addConfigData()=>>");
		MapInitConfig newMapInitConfig = new MapInitConfig(data);
		// The first config is stored without comparison.
		if (bSetMapConfig ==false ) {
			this.mapInitConfig = newMapInitConfig;
			bSetMapConfig = true;
		} else {
			if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done) {
				// In Init_Done, a change of bCleaning stores the new config first, so
				// processRobotCleanStatus sees the new value.
				if (this.mapInitConfig.bCleaning !=  newMapInitConfig.bCleaning) {
					SDKLog.c("LEGEED8 1000000 processRobotCleanStatus  mapInitConfig.bCleaning=" + this.mapInitConfig.bCleaning +
							"newMapInitConfig.bCleaning=" + newMapInitConfig.bCleaning);
					this.mapInitConfig = newMapInitConfig;
					processRobotCleanStatus();
				} else {
					this.mapInitConfig = newMapInitConfig;
				}
			} else {
				// While another screen state is busy, a change of bCleaning can cancel a load. The
				// static map load is cancelled when cleaning turns to 0; the zone map load is
				// cancelled when it turns to 1. The new config replaces the old one in every case.
				if (this.mapInitConfig.bCleaning !=  newMapInitConfig.bCleaning) {
					SDKLog.c(" LEGEED8()  狀態變了,但是在忙view_state != Init_Done>>");
					if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data ) {
						SDKLog.c(" LEGEED8()  狀態變了,但是在忙Get_Static_Map_Data>>");
						if (newMapInitConfig.bCleaning ==  0) {
							cancelLoadStaticMap();
						}
					} else if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
						SDKLog.c(" LEGEED8()  狀態變了,但是在忙Get_Zone_Map_Data>>");
						if (newMapInitConfig.bCleaning ==  1 ) {
							cancelLoadZoneMap();
						}
					}
				}
				this.mapInitConfig = newMapInitConfig;
			}
		}
	}

	@Override
	public int getCombineDataCommandVer() {
		// Feature 23 selects combine command version 7, otherwise 4. The same feature gates carpet
		// and clean alert support.
		return isSupportFeature(23) ? 7 : 4;
	}
	@Override
	public Boolean isSupportCarpet() {
		return isSupportFeature(23);
	}
	@Override
	public Boolean isSupportLuLuCleanAlert() {
		return isSupportFeature(23);
	}
	@Override
	public String getCleanModeNameId(int mode)
	{
		// Modes 0 to 7 map to string ids; any other mode returns an empty string.
		String id = "";
		switch (mode) {
			case 0:
				id = "A500T01";
				break;
			case 1:
				id = "A500T15";
				break;
			case 2:
				id = "A500T03";
				break;
			case 3:
				id = "A500T13";
				break;
			case 4:
				id = "A500T11";
				break;
			case 5:
				id = "A500T12";
				break;
			case 6:
				id = "A500T14";
				break;
			case 7:
				id = "A500T08";
				break;
		}
		return id;
	}
	@Override
	public String getCleanModeShortNameId(int mode)
	{
		String id = "";
		switch (mode) {
			case 0:
				id = "A5-201T03";
				break;
			case 1:
				id = "A5-201T19";
				break;
			case 2:
				id = "A5-201T05";
				break;
			case 3:
				id = "A5-201T17";
				break;
			case 4:
				id = "A5-201T14";
				break;
			case 5:
				id = "A5-201T16";
				break;
			case 6:
				id = "A5-201T18";
				break;
			case 7:
				id = "A5-201T10";
				break;
		}
		return id;
	}
	@Override
	public String getDefaultName()
	{
		return "LEGEED8";
	}
	@Override
	int getDeviceSAreaStatusImageId(int clean_mode,boolean bSpiral)
	{
		// Returns -1 for modes outside 0 to 7; bSpiral picks the _n images, otherwise the _d
		// images.
		int id = -1;
		if(bSpiral)
		{
			switch (clean_mode) {
				case 0:
					id = R.drawable.d7_select_talent_mode_standard_n;
					break;
				case 1:
					id = R.drawable.d7_select_talent_mode_strong_n;
					break;
				case 2:
					id = R.drawable.d7_select_talent_mode_eco_n;
					break;
				case 3:
					id = R.drawable.d7_select_talent_mode_deep_n;
					break;
				case 4:
					id = R.drawable.d7_select_talent_mode_stain_n;
					break;
				case 5:
					id = R.drawable.d7_select_talent_mode_hair_n;
					break;
				case 6:
					id = R.drawable.d7_select_talent_mode_dry_n;
					break;
				case 7:
					id = R.drawable.d7_select_talent_mode_customer_n;
					break;
			}
		}else
		{
			switch (clean_mode) {
				case 0:
					id = R.drawable.d7_select_talent_mode_standard_d;
					break;
				case 1:
					id = R.drawable.d7_select_talent_mode_strong_d;
					break;
				case 2:
					id = R.drawable.d7_select_talent_mode_eco_d;
					break;
				case 3:
					id = R.drawable.d7_select_talent_mode_deep_d;
					break;
				case 4:
					id = R.drawable.d7_select_talent_mode_stain_d;
					break;
				case 5:
					id = R.drawable.d7_select_talent_mode_hair_d;
					break;
				case 6:
					id = R.drawable.d7_select_talent_mode_dry_d;
					break;
				case 7:
					id = R.drawable.d7_select_talent_mode_customer_d;
					break;
			}
		}
		return id;
	}
	@Override
	int getDeviceStatusImageId(int clean_mode,boolean bSpiral)
	{
		// Same range and -1 fallback as above. Modes 3 and 5 use d7-prefixed images and mode 4 the
		// legee7 kitchen image in both branches.
		int id = -1;
		if(bSpiral)
		{
			switch (clean_mode) {
				case 0:
					id = R.drawable.talent_mode_standard_n;
					break;
				case 1:
					id = R.drawable.talent_mode_strong_n;
					break;
				case 2:
					id = R.drawable.talent_mode_eco_n;
					break;
				case 3:
					id = R.drawable.d7_talent_mode_deep_n;
					break;
				case 4:
					id = R.drawable.legee7_talent_mode_kitchen_n;
					break;
				case 5:
					id = R.drawable.d7_talent_mode_hair_n;
					break;
				case 6:
					id = R.drawable.talent_mode_dry_clean_n;
					break;
				case 7:
					id = R.drawable.talent_mode_customer_n;
					break;
			}
		}else
		{
			switch (clean_mode) {
				case 0:
					id = R.drawable.talent_mode_standard_p;
					break;
				case 1:
					id = R.drawable.talent_mode_strong_p;
					break;
				case 2:
					id = R.drawable.talent_mode_eco_p;
					break;
				case 3:
					id = R.drawable.d7_talent_mode_deep_d;
					break;
				case 4:
					id = R.drawable.legee7_talent_mode_kitchen_d;
					break;
				case 5:
					id = R.drawable.d7_talent_mode_hair_d;
					break;
				case 6:
					id = R.drawable.talent_mode_dry_clean_p;
					break;
				case 7:
					id = R.drawable.talent_mode_customer_p;
					break;
			}
		}
		return id;
	}

	@Override
	public int getMainControlCleanModeImageId(int clean_mode)
	{
		// Returns -1 for modes outside 0 to 7.
		int id = -1;
		switch (clean_mode) {
			case 0:
				id = R.drawable.d8_talent_press_standard;
				break;
			case 1:
				id = R.drawable.d8_talent_press_strong;
				break;
			case 2:
				id = R.drawable.d8_talent_press_eco;
				break;
			case 3:
				id = R.drawable.d8_talent_press_deep;
				break;
			case 4:
				id = R.drawable.d8_talent_press_stain;
				break;
			case 5:
				id = R.drawable.d8_talent_press_hair;
				break;
			case 6:
				id = R.drawable.d8_talent_press_dry;
				break;
			case 7:
				id = R.drawable.d8_talent_press_custom;
				break;
		}
		return id;
	}
	@Override
	public int getMapCleanModeImageId(int clean_mode) {
		// Unlike the other mappings, the default branch returns the custom image for any mode not
		// listed, including 7 and negative values.
		int buttonResId = R.drawable.map_select_mode_standard_p;
		switch (clean_mode) {
			case 0:
				buttonResId = R.drawable.map_select_mode_standard_p;
				break;
			case 1:
				buttonResId = R.drawable.map_select_mode_strong_p;
				break;
			case 2:
				buttonResId = R.drawable.map_select_mode_eco_p;
				break;
			case 3:
				buttonResId = R.drawable.d7_map_select_mode_deep_p;
				break;
			case 4:
				buttonResId = R.drawable.map_select_mode_kitchen_p;
				break;
			case 5:
				buttonResId = R.drawable.d7_map_select_mode_hair_p;
				break;
			case 6:
				buttonResId = R.drawable.map_select_mode_dry_p;
				break;
			default:
				buttonResId = R.drawable.map_select_mode_custom_p;
				break;
		}
		return buttonResId;
	}
	@Override
	public int getTalentModeImageId(int clean_mode)
	{
		// Returns -1 for modes outside 0 to 7.
		int id = -1;
		switch (clean_mode) {
			case 0:
				id = R.drawable.talent_mode_standard_n;
				break;
			case 1:
				id = R.drawable.talent_mode_strong_n;
				break;
			case 2:
				id = R.drawable.talent_mode_eco_n;
				break;
			case 3:
				id = R.drawable.talent_mode_deep_n;
				break;
			case 4:
				id = R.drawable.legee7_talent_mode_kitchen_n;
				break;
			case 5:
				id = R.drawable.talent_mode_hair_n;
				break;
			case 6:
				id = R.drawable.talent_mode_dry_clean_n;
				break;
			case 7:
				id = R.drawable.talent_mode_customer_n;
				break;
		}
		return id;
	}



}
