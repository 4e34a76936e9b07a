/*
 * Device model that fills its inherited model tag and download locations in the constructor. It
 * then answers feature questions from a custom-mode setting value and maps clean-mode indices to
 * drawables and string keys. Two feature checks return true for any value, and two require at
 * least 0x10. Most mode lookups cover indices 0 to 7 and return -1 or an empty string otherwise.
 * getMapCleanModeImageId instead falls back to the custom image.
 */
package com.ixtetia.legee7;

import com.calverex.smart.sdk.api.IDevListener;

public class LEGEED7 extends LEGEE7 implements IDevListener {
	/**
	 * sHelpURL and sPDFURL are prefixes: the instruction screens append a document path to them
	 * with "%s%s".
	 */
	LEGEED7() {
		legeeModel = LEGEE.LegeeModel.Model_LEGEED7;
	
		sFWUpgradeURL     		 = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/";
		sFWUpgradeURLTest 		 = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/TEST/";
		sFWUpgradeInfoFileName 	 = "legeed7_ota_info.txt";
		sFWUpgradeInfoFileNameTest = "legeed7_ota_info_test.txt";
		// The alpha firmware location and info file name are the same as the release ones set
		// above.
		sAlphaFWUpgradeURL       = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/";
		sFWUpgradeInfoFileNameAlpha = "legeed7_ota_info.txt";
		sHelpURL          		 = "http://www.vendor.example/legee_document/LEGEED7/help/";
		sPDFURL           		 = "http://vendor.example/legee_document/LEGEED7/UM/";
		sAUDIOURL         		 = "https://www.vendor.example/legee_document/LEGEED7/AUDIO_OTA/";
		// This audio info file name equals the firmware one; only the base location sAUDIOURL
		// tells the two apart.
		sAudioOTAFileName 		 = "legeed7_ota_info.txt";
		sListFileName            = "LEGEED7_Voice_List2.txt";
		sListFileNameTest        = "LEGEED7_Voice_List_Test2.txt";

	}
	
	/**
	 * The setting is ignored; the answer is always true.
	 */
	public Boolean isSupportCurtain(int CustomModeSetting) {
		return true;
	}

	public Boolean isSupportChildLock(int CustomModeSetting) {
		return true;
	}

	/**
	 * Threshold check: 0x0F gives false, while 0x10 or 0x1A gives true; isSupportWifiOTA uses the
	 * same rule.
	 */
	public Boolean isSupportRestoreAreaSelect(int CustomModeSetting) {
		return CustomModeSetting>=0x10;
	}

	public Boolean isSupportWifiOTA(int CustomModeSetting) {
		return CustomModeSetting>=0x10;
	}

	public String getDefaultName() {
		return "LEGEED7";
	}

	/**
	 * Unselected-mode icon for indices 0 to 7; any other value, negative included, returns -1
	 * rather than a drawable.
	 */
	public int getTalentModeImageId(int mode) {
		switch (mode) {
			case 0: return R.drawable.talent_mode_standard_n;
			case 1: return R.drawable.talent_mode_strong_n;
			case 2: return R.drawable.talent_mode_eco_n;
			case 3: return R.drawable.talent_mode_deep_n;
			case 4: return R.drawable.legee7_talent_mode_kitchen_n;
			case 5: return R.drawable.talent_mode_hair_n;
			case 6: return R.drawable.talent_mode_dry_clean_n;
			case 7: return R.drawable.talent_mode_customer_n;
			default:
				return -1;
		}
	}

	/**
	 * There is no case 7, so mode 7 and out-of-range values such as -1 or 9 all return the custom
	 * image instead of -1.
	 */
	public int getMapCleanModeImageId(int mode) {
		switch (mode) {
			case 0: return R.drawable.map_select_mode_standard_p;
			case 1: return R.drawable.map_select_mode_strong_p;
			case 2: return R.drawable.map_select_mode_eco_p;
			case 3: return R.drawable.d7_map_select_mode_deep_p;
			case 4: return R.drawable.map_select_mode_kitchen_p;
			case 5: return R.drawable.d7_map_select_mode_hair_p;
			case 6: return R.drawable.map_select_mode_dry_p;
			default:
				return R.drawable.map_select_mode_custom_p;
		}
	}

	/**
	 * Pressed-state images for the main control screen, all D7-specific; -1 outside 0 to 7.
	 */
	public int getMainControlCleanModeImageId(int mode) {
		switch (mode) {
			case 0: return R.drawable.d7_talent_press_standard;
			case 1: return R.drawable.d7_talent_press_strong;
			case 2: return R.drawable.d7_talent_press_eco;
			case 3: return R.drawable.d7_talent_press_deep;
			case 4: return R.drawable.d7_talent_press_stain;
			case 5: return R.drawable.d7_talent_press_hair;
			case 6: return R.drawable.d7_talent_press_dry;
			case 7: return R.drawable.d7_talent_press_custom;
			default:
				return -1;
		}
	}

	/**
	 * Returns a string key, not display text; an out-of-range mode gives "".
	 */
	public String getCleanModeNameId(int mode) {
		switch (mode) {
			case 0: return "A500T01";
			case 1: return "A500T15";
			case 2: return "A500T03";
			case 3: return "A500T13";
			case 4: return "A500T11";
			case 5: return "A500T12";
			case 6: return "A500T14";
			case 7: return "A500T08";
			default:
				return "";
		}
	}

	/**
	 * Uses the same index order as getCleanModeNameId, with its own set of keys; "" outside 0 to
	 * 7.
	 */
	public String getCleanModeShortNameId(int mode) {
		switch (mode) {
			case 0: return "A5-201T03";
			case 1: return "A5-201T19";
			case 2: return "A5-201T05";
			case 3: return "A5-201T17";
			case 4: return "A5-201T14";
			case 5: return "A5-201T16";
			case 6: return "A5-201T18";
			case 7: return "A5-201T10";
			default:
				return "";
		}
	}

	/**
	 * With change true it returns the _n variants and with false the _d variants, both for indices
	 * 0 to 7; otherwise it returns -1.
	 */
	int getDeviceSAreaStatusImageId(int mode, boolean change) {
		if (change) {
			switch (mode) {
				case 0: return R.drawable.d7_select_talent_mode_standard_n;
				case 1: return R.drawable.d7_select_talent_mode_strong_n;
				case 2: return R.drawable.d7_select_talent_mode_eco_n;
				case 3: return R.drawable.d7_select_talent_mode_deep_n;
				case 4: return R.drawable.d7_select_talent_mode_stain_n;
				case 5: return R.drawable.d7_select_talent_mode_hair_n;
				case 6: return R.drawable.d7_select_talent_mode_dry_n;
				case 7: return R.drawable.d7_select_talent_mode_customer_n;
				default:
					return -1;
			}
		} else {
			switch (mode) {
				case 0: return R.drawable.d7_select_talent_mode_standard_d;
				case 1: return R.drawable.d7_select_talent_mode_strong_d;
				case 2: return R.drawable.d7_select_talent_mode_eco_d;
				case 3: return R.drawable.d7_select_talent_mode_deep_d;
				case 4: return R.drawable.d7_select_talent_mode_stain_d;
				case 5: return R.drawable.d7_select_talent_mode_hair_d;
				case 6: return R.drawable.d7_select_talent_mode_dry_d;
				case 7: return R.drawable.d7_select_talent_mode_customer_d;
				default:
					return -1;
			}
		}
	}

	/**
	 * Mixes shared and D7-specific drawables. Modes 3 and 5 use d7_ images and mode 4 the kitchen
	 * image. With change false, those three take _d variants while modes 0, 1, 2, 6 and 7 take _p
	 * variants.
	 */
	int getDeviceStatusImageId(int mode, boolean change) {
		if (change) {
			switch (mode) {
				case 0: return R.drawable.talent_mode_standard_n;
				case 1: return R.drawable.talent_mode_strong_n;
				case 2: return R.drawable.talent_mode_eco_n;
				case 3: return R.drawable.d7_talent_mode_deep_n;
				case 4: return R.drawable.legee7_talent_mode_kitchen_n;
				case 5: return R.drawable.d7_talent_mode_hair_n;
				case 6: return R.drawable.talent_mode_dry_clean_n;
				case 7: return R.drawable.talent_mode_customer_n;
				default:
					return -1;
			}
		} else {
			switch (mode) {
				case 0: return R.drawable.talent_mode_standard_p;
				case 1: return R.drawable.talent_mode_strong_p;
				case 2: return R.drawable.talent_mode_eco_p;
				case 3: return R.drawable.d7_talent_mode_deep_d;
				case 4: return R.drawable.legee7_talent_mode_kitchen_d;
				case 5: return R.drawable.d7_talent_mode_hair_d;
				case 6: return R.drawable.talent_mode_dry_clean_p;
				case 7: return R.drawable.talent_mode_customer_p;
				default:
					return -1;
			}
		}
	}
}
