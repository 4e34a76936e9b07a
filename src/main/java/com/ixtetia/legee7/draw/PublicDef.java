/*
 * Holds the app's shared constants (robot command codes with their acknowledgement codes and
 * action sub-codes, model names, download and help locations, drawing sizes) together with one
 * mutable singleton that carries the current map geometry. Callers reach the mutable part through
 * getInstance(). setMapConfig takes a row count and rescales the grid size, scale factor and
 * robot, docker, line and box sizes together. RobotObj reads Robot_Dim, LEGEE7_MAP_GRID_SIZE and
 * Config_Scale from that singleton when it draws. The bD7App flag chooses which home name and
 * WeChat app ID the getters return.
 */
package com.ixtetia.legee7.draw;

public class PublicDef {

    public static final String HOTSPOT_CONNECT = "2.0.0";
    public static final String WIFI_CONNECT = "1.0.0" ;
    public static final String HOTSPOT_TAG = "   ";
    public static final String WIFI_TAG = "j6vu04";

    public static final String NICE_LOG_FILE = "nicesoft.txt";
    public static final String NICE_LOG_FILE_OLD = "nicesoft-old.txt";

    /**
     * MAP_INFO_LEN, MAP_STRUCT_LEN and MAP_NAME_LEN are separate literals, not derived from one
     * another, so changing one leaves the others as they are; the save states below take the
     * distinct values 1 to 3.
     */
    public static final int MAP_INFO_LEN = 88;
    public static final int MAP_STRUCT_LEN = 84;
    public static final int MAP_NAME_LEN = 80;
    public static final int MAP_NO_SAVE = 1;
    public static final int MAP_SAVE_OK = 2;
    public static final int QUICK_MAP_NO_SAVE = 3;

    // ****************************************************

    public static final int START_DOWNLOAD_FILE = 0;
    /**
     * DOWNLOAD_DATA_PACKET_INDEX and SEND_DATA_BLOCK_ACTION share the value 1, so these small
     * codes only mean something next to the message they belong to.
     */
    public static final int DOWNLOAD_DATA_PACKET_INDEX = 1;
    public static final int SEND_DATA_BLOCK_ACTION = 1;

    /**
     * The login kinds form the run 0 to 6 with no gaps across both groups: None_Login is 0, and
     * Apple and Google continue the sequence at 5 and 6.
     */
    public static final int Apple_Login = 5;

    public static final int Google_Login = 6;

    public static final int None_Login = 0;
    public static final int EMail_Login = 1;
    public static final int Facebook_Login = 2;
    public static final int Wechat_Login = 3;
    public static final int QQ_Login = 4;

    public static final String THIRD_PARTY_LOGIN = "ThirdPartyLogin";

    // 繪業用公用 define
    public static enum MapType {
        /**
         * Ordinals follow declaration order from BlankMap (0) to ZoneMap (5), so inserting a
         * constant in the middle shifts the ordinal of every one after it.
         */
        BlankMap, StaticMap, DynamicMap, RobotPosition, CurrentMap, ZoneMap
    }

    public static final double MAX_ZOOM_RATIO = 4.0;
    public static final int MAX_ROOM_DATA = 200; // 房間最大支援數

    public static final int ROOM_NAME_LEN = 40;
    /**
     * ROOM_STRUCT_LEN is 3 more than ROOM_NAME_LEN, but both are plain literals, so changing the
     * name length does not move the struct length.
     */
    public static final int ROOM_STRUCT_LEN = 43;

    // Map Global
    public static final int DEFAULT_LEGEE7_MAX_MAP = 2000;
    public static final int DEFAULT_LEGEE7_MAP_ROW = 100;
    public static final int DEFAULT_LEGEE7_MAP_COL = 100;
    public static final int DEFAULT_LEGEE7_MAP_GRID_SIZE = 50;
    /**
     * Integer division gives 2000 / 100 = 20, the scale for a 100-row map; the instance field
     * Config_Scale starts at 2 instead, because its row count starts at 1000.
     */
    public static final int DEFAULT_Config_Scale = DEFAULT_LEGEE7_MAX_MAP / DEFAULT_LEGEE7_MAP_ROW;
    public static final int DEFAULT_LEGEE7_Robot_Dim = 30;
    public static final int DEFAULT_LEGEE7_Docker_Dim = 30;
    public static final int DEFAULT_LEGEE7_LINE_WIDTH = 2;
    public static final int DEFAULT_LEGEE7_BOX_WIDTH = 30;
    /**
     * Used as a "no position" sentinel: RobotObj starts its robot point at this value on both axes
     * and skips drawing while it is still there.
     */
    public static final int NONE_DOCKER_POSITION = 32767;
    public static final int CUSTOM_ZONE_DEFAULT_SIZE = 2000;
    /**
     * The maximum is 2000 * 4 = 8000; the minimum multiplies before dividing, 2000 * 3 = 6000 then
     * / 10 = 600, so the integer division drops no remainder.
     */
    public static final int CUSTOM_ZONE_MAX = CUSTOM_ZONE_DEFAULT_SIZE * 4;                    // Max size
    public static final int CUSTOM_ZONE_MIN = CUSTOM_ZONE_DEFAULT_SIZE * 3 / 10;               // Min size

    public static final int dashedLength = 5;
    public static final int dashedGap = 1;

    public static final int SCALE_STEP = 6;

    //Legee7 command
    public static final int GET_STATUS_SN = 100;
    /**
     * Most requests have an ACK code one higher (73/74, 7/8, 71/72, 104/105 and so on);
     * GET_COMBINE_DTAT is the exception, answered by 166 because 107 is already
     * UPLOAD_SCHEDULE_VOICE. The two status SN constants share 100.
     */
    public static final int GET_DEVICE_STATUS_SN = 100;
    public static final int QUERY_STATIC_MAP = 16;
    public static final int ASK_CURRENT_MAP = 73;
    public static final int ASK_CURRENT_MAP_ACK = 74;
    public static final int VOICE_ACTION = 91;
    public static final int VOICE_ACTION_ACK = 92;
    public static final int ASK_DYNAMIC_MAP = 7;
    public static final int ASK_DYNAMIC_MAP_ACK = 8;
    /**
     * The modes and settings here are sub-values, not command codes, and some reuse numbers that
     * commands also use, such as SELECT_AREA_NOW = 8 beside ASK_DYNAMIC_MAP_ACK = 8.
     */
    public static final int FULL_MODE = 0;
    public static final int AREA_MODE = 1;
    public static final int SELECT_AREA_NOW = 8;
    public static final int ZONE_SETTING = 2;
    public static final int VIRTUAL_WALL_SETTING = 1;
    public static final int LEGEE7_CHILD_LOCK = 16;
    public static final int ASK_ZONE_MAP = 71;
    public static final int ASK_ZONE_MAP_ACK = 72;
    public static final int ASK_ZONE_MAP_INFO = 79;
    public static final int ASK_ZONE_MAP_INFO_ACK = 80;
    public static final int ASK_ZONE_MAP_THUMB = 114;
    public static final int ASK_ZONE_MAP_THUMB_ACK = 115;
    public static final int ASK_LOG_DATA = 75;
    public static final int ASK_LOG_DATA_ACK = 76;
    public static final int ASK_AUDIO_FW_TEST_ACK = 4;
    public static final int ASK_STRAT_DOWNLOAD_AUDIO = 69;
    public static final int READY_DOWNLOAD_AUDIO = 70;
    public static final int ASK_VOICE_FILE_INFO = 87;
    public static final int ASK_VOICE_FILE_INFO_ACK = 88;
    public static final int SEND_VOICE_FILE = 89;
    public static final int SEND_VOICE_FILE_ACK = 90;
    public static final int ASK_VOICE_FILE_DATA = 96;
    public static final int ASK_VOICE_OBJ_INFO = 143;
    public static final int ASK_VOICE_OBJ_INFO_ACK = 144;
    public static final int UPLOAD_SCHEDULE_VOICE = 107;
    public static final int SET_SCHEDULE_VOICE_ACTION = 108;
    public static final int SET_SCHEDULE_VOICE_ACTION_ACK = 109;
    public static final int SET_SCHEDULE_VOICE_OBJ_ACTION = 2;
    public static final int SET_ROBOT_PROPERTY = 112;
    public static final int SET_ROBOT_PROPERTY_ACK = 113;
    public static final int SET_CUSTOM_ZONE = 116;
    public static final int SET_CUSTOM_ZONE_ACK = 117;
    public static final int SET_DEFAULT_ROOM_NAME_NAD_PUSH = 146;
    public static final int SET_DEFAULT_ROOM_NAME_NAD_PUSH_ACK = 147;
    public static final int SCHEDULE_ACTION = 110;
    public static final int SCHEDULE_ACTION_ACK = 111;
    /**
     * Action sub-codes overlap: GET_SCHEDULE_ACTION and DELETE_SCHEDULE_ACTION are both 0, and SET
     * and ENABLE are both 1, so each one only has meaning together with the command it goes with.
     */
    public static final int SET_SCHEDULE_ACTION = 1;
    public static final int GET_SCHEDULE_ACTION = 0;
    public static final int DELETE_SCHEDULE_ACTION = 0;
    public static final int ENABLE_SCHEDULE_ACTION = 1;
    public static final int DISABLE_SCHEDULE_ACTION = 2;
    public static final int NORMAL_WASH = 1;
    public static final int NOT_WASH = 0;
    public static final int NORMAL_DRY = 1;
    public static final int NOT_DRY = 0;
    public static final int GET_STATUS = 104;
    public static final int GET_STATUS_ACK = 105;
    public static final int GET_COMBINE_DTAT = 106;
    public static final int GET_COMBINE_DTAT_ACK = 166;

    /**
     * SET_LULU_PARAMETER and GET_LULU_PARAMETER follow the same 1 = set, 0 = get pattern as
     * SET_SCHEDULE_ACTION and GET_SCHEDULE_ACTION.
     */
    public static final int SET_LULU_PARAMETER = 1;
    public static final int SET_LULU_COMMAND = 120;
    public static final int SET_LULU_COMMAND_ACK = 121;

    public static final int GET_LULU_PARAMETER = 0;
    /**
     * The wall and forbidden-area pairs are declared out of order (129, 131, 132, 130), yet each
     * ACK is still its request plus one.
     */
    public static final int VIRTUAL_WALL_COMMAND = 129;
    public static final int FORBIDDEN_AREA_COMMAND = 131;
    public static final int FORBIDDEN_AREA_COMMAND_ACK = 132;
    public static final int VIRTUAL_WALL_COMMAND_ACK = 130;

    public static final int SET_LOW_CROSS_ACTION = 0;
    public static final int ZONE_CLEAN_SETTING = 0;
    public static final int ASK_ALL_MAP_INFO = 133;
    public static final int ASK_ALL_MAP_INFO_ACK = 134;
    public static final int SAVE_MAP_INFO = 135;
    public static final int SAVE_MAP_INFO_ACK = 136;
    public static final int ZONE_MAP_ACTION = 137;
    public static final int ZONE_MAP_ACTION_ACK = 138;
    public static final int SET_ROOM_NAME = 139;
    public static final int SET_ROOM_NAME_ACK = 140;
    public static final int SPLIT_ROOM = 85;
    public static final int SPLIT_ROOM_ACK = 86;
    public static final int MERGE_ROOM = 83;
    public static final int MERGE_ROOM_ACK = 84;
    public static final int FULL_LOCATION = 13;
    /**
     * Each model has three string forms: an internal name, a display name and a model name. The
     * internal and model names of the first model are the same string, while the D7 and D8 model
     * names use an underscore where their display names use a hyphen.
     */
    public static final String LEGEE7_NMAE = "LEGEE7";
    public static final String LEGEED7_NMAE = "LEGEED7";
    public static final String LEGEED8_NMAE = "LEGEED8";
    public static final String LEGEED8_DISPLAY_NMAE = "LEGEE-D8";
    public static final String LEGEED8_MODEL_NMAE = "LEGEE_D8";
    public static final String LEGEE7_DISPLAY_NMAE = "LEGEE 7";
    public static final String LEGEED7_DISPLAY_NMAE = "LEGEE-D7";
    public static final String LEGEE7_MODEL_NMAE = "LEGEE7";
    public static final String LEGEED7_MODEL_NMAE = "LEGEE_D7";
    public static final String LEGEE_UNKNOW_MODEL_NMAE = "UNKNOW LEGEE";

    /**
     * The manual, firmware and help locations are base folders ending in a slash; the firmware
     * bases use https while the manual and help bases use http, and each model has a separate
     * release and test firmware folder.
     */
    public static final String PDF_URL = "http://www.vendor.example/legee_document/LEGEE7/UM/";
    public static final String LEGEE7_PDF_URL = "http://vendor.example/legee_document/LEGEE7/UM/";
    public static final String LEGEED7_PDF_URL = "http://vendor.example/legee_document/LEGEED7/UM/";

    public static final String LEGEED8_PDF_URL = "http://vendor.example/legee_document/LEGEED8/UM/";

    public static final String UPGRADE_URL = "http://www.vendor.example/legee_document/LEGEE7/";

    public static final String LEGEED8_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/";
    public static final String LEGEED8_ALPHA_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/RemoteD8_V_test/";
    public static final String LEGEED8_TEST_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/TEST/";
    public static final String LEGEED7_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/";
    public static final String LEGEED7_TEST_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/TEST/";
    public static final String LEGEE7_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEE7/FW_OTA/";
    public static final String LEGEE7_TEST_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEE7/FW_OTA/TEST/";
    /**
     * Each test info file name adds a _test suffix, except LEGEED8_UPGRADE_FILE_ALPHA, which
     * reuses the release name and is set apart only by its own folder in
     * LEGEED8_ALPHA_UPGRADE_URL.
     */
    public static final String LEGEED8_UPGRADE_FILE = "legeed8_ota_info.txt";
    public static final String LEGEED8_UPGRADE_FILE_ALPHA = "legeed8_ota_info.txt";
    public static final String LEGEED8_UPGRADE_FILE_TEST = "legeed8_ota_info_test.txt";
    public static final String LEGEED7_UPGRADE_FILE = "legeed7_ota_info.txt";
    public static final String LEGEED7_UPGRADE_FILE_TEST = "legeed7_ota_info_test.txt";
    public static final String LEGEE7_UPGRADE_FILE = "legee7_ota_info.txt";
    public static final String LEGEE7_UPGRADE_FILE_TEST = "legee7_ota_info_test.txt";

    public static final String LEGEE_UPGRADE_FILE = "legee_ota_info.txt";
    public static final String LEGEE_UPGRADE_FILE_TEST = "legee_ota_info_test.txt";
    /**
     * The _TEST variants of the ad and notice file names are identical to their release names.
     */
    public static final String APP_AD_FILE_DEVELOP = "legeeapp_ad.txt";
    public static final String APP_AD_FILE_DEVELOP_TEST = "legeeapp_ad.txt";
    public static final String APP_NOTICE_FILE_DEVELOP = "legeeapp_notice.txt";
    public static final String APP_NOTICE_FILE_DEVELOP_TEST = "legeeapp_notice.txt";
    public static final String LEGEED8_HELP_URL = "http://www.vendor.example/legee_document/LEGEED8/help/";
    public static final String LEGEED7_HELP_URL = "http://www.vendor.example/legee_document/LEGEED7/help/";
    public static final String LEGEE7_HELP_URL = "http://www.vendor.example/legee_document/LEGEE7/help/";
    public static final String HELP_URL = "http://www.vendor.example/legee_document/help/";

    public static final int CleanSensor = 53;
    public static final int CleanSensorAck = 54;


    public static final int RENAME_ACTION = 1;
    public static final int DELETE_MAP_ACTION = 0;

    public static final int RobotPostureSize = 11;

    //Robot Info
    public int LEGEE7_MAX_MAP = DEFAULT_LEGEE7_MAX_MAP;
    /**
     * Rows and columns start at ten times the defaults, 1000, so the initial Config_Scale is 2000
     * / 1000 = 2 rather than DEFAULT_Config_Scale's 20; setMapConfig replaces all of these values.
     */
    public int LEGEE7_MAP_ROW = DEFAULT_LEGEE7_MAP_ROW * 10;
    public int LEGEE7_MAP_COL = DEFAULT_LEGEE7_MAP_COL * 10;
    public int LEGEE7_MAP_GRID_SIZE = DEFAULT_LEGEE7_MAP_GRID_SIZE;
    /**
     * Instance field initializers run from top to bottom, so this one uses the 2000 and 1000
     * assigned just above it.
     */
    public int Config_Scale = LEGEE7_MAX_MAP / LEGEE7_MAP_ROW;
    /**
     * These sizes start at the raw defaults; at scale 2 the setMapConfig formula default * scale /
     * 2 gives the same values, for example 30 * 2 / 2 = 30.
     */
    public int Robot_Dim = DEFAULT_LEGEE7_Robot_Dim;
    public int Docker_Dim = DEFAULT_LEGEE7_Docker_Dim;
    public int LINE_WIDTH = DEFAULT_LEGEE7_LINE_WIDTH;
    public int BOX_WIDTH = DEFAULT_LEGEE7_BOX_WIDTH;
    /**
     * The private constructor runs after the field initializers and sets this to false, so the
     * singleton starts with false despite the true here.
     */
    public boolean bUseAddRobotOld = true;


    /**
     * D8_NODE_SIZE is declared further down, which Java allows for a method body; it starts at 30
     * * 2 = 60.
     */
    public void setD8NodeSize(int nodeSize){
        this.D8_NODE_SIZE = nodeSize;
    }
    public int getD8NodeSize(){
        return D8_NODE_SIZE;
    }
	/**
	 * These flags are public and have no setters, so they change only by direct assignment; bD7App
	 * picks the home name and app ID returned below.
	 */
	public boolean bD7App = false;
	public boolean bGooglePlay = true;

    public int D8_NODE_SIZE = DEFAULT_LEGEE7_Robot_Dim*2;

    public static final float BIG_FONT_SIZE = 17.0f;
    public static final float MID_FONT_SIZE = 14.0f;
    public static final int TIME_VOICE_NAME_LEN = 80;
    public static final int VOICE_INFO_LEN = 9;
    public static final int SCHEDULE_VOICE_INFO_LEN = 97;
    public static final int SAVE_SCHEDULE_VOICE_INFO_LEN = 94;
    public static final int CURTAIN_AREA_COMMAND = 158;
    public static final int CURTAIN_AREA_COMMAND_ACK = 159;
    public static final int SAVE_ALL_WALL_COMMAND = 161;
    public static final int SAVE_ALL_WALL_COMMAND_ACK = 162;
    public static final int SAVE_ALL_WALL_COMMAND_FINISH_ACK = 163;
    public static final int ASK_THUMB_TIMESTAMP = 164;
    public static final int ASK_THUMB_TIMESTAMP_ACK = 165;
    public static final int ASK_SCHEDULE_LIST = 154;
    public static final int ASK_SCHEDULE_LIST_ACK = 155;
    public static final int ASK_SCHEDULE_DETAIL = 156;
    public static final int ASK_SCHEDULE_DETAIL_ACK = 157;
    public static final int ASK_STATIC_MAP = 18;
    public static final int DOWNLOAD_SCHEDULE_VOICE = 152;
    public static final int DOWNLOAD_SCHEDULE_VOICE_ACK = 153;
    public static final int SAVE_ROOM = 148;
    public static final int SAVE_ROOM_ACK = 149;
    public static final int GET_SCHEDULE_VOICE_LIST = 150;
    public static final int GET_SCHEDULE_VOICE_LIST_ACK = 151;
    /**
     * 128 is the single bit 1 << 7, so it can be OR-ed into a value without touching bits 0 to 6.
     */
    public static final int ONE_TIME_BIT = 128;

    /**
     * Voice actions follow the schedule pattern of 0 delete, 1 enable and 2 disable;
     * DOWNLOAD_SCHEDULE_VOICE_ACTION also uses 0, the same as delete.
     */
    public static final int DELETE_SCHEDULE_VOICE_ACTION = 0;
    public static final int DOWNLOAD_SCHEDULE_VOICE_ACTION = 0;
    public static final int ENABLE_SCHEDULE_VOICE_ACTION = 1;
    public static final int DELETE_VOICE_ACTION = 0;
    public static final int DISABLE_VOICE_ACTION = 2;
    public static final int ENABLE_VOICE_ACTION = 1;
    public static final int DISABLE_SCHEDULE_VOICE_ACTION = 2;
    public static final int SET_LULU_START_WASH = 2;
    public static final int SET_LULU_START_DRYING = 3;
    public static final int SET_LULU_STOP = 4;


    public static final int SET_PLAY_OTA_VOICE = 1;



    public static final int Legee7SupportNotSaveCleanMap = 17;
    public static final int LegeeD7SupportNotSaveCleanMap = 17;
    public static final int SupportNotSaveCleanMap = 22;
    public static final int SupportLuLuVersion = 22;
    public static final int SUPPORT_CARPET = 23;
    public static final int SUPPORT_LULU_CLEAN_ALERT = 23;
    public static final int LEGEED8_DOCKER_ANGLE = 18;
    public static final int LEGEED8_SUPPORT_LULU = 20;
    public static final int LOW_CROSS = 15;


    public static final int ENTER_LULU_ENG_PAGE_ACTION = 200;
    
    /**
     * These are independent int literals, so the four equal 16s stay equal only if they are edited
     * together.
     */
    public static final int LEGEED7_WIFI_OTA = 16;
    public static final int LEGEE7_CURTAIN = 16;
    public static final int LEGEE7_RESTORE_AREA_SELECT = 16;
    public static final int LEGEED7_RESTORE_AREA_SELECT = 16;

    public static final String LEGEED7_HOME = "EltadorHomeD7";
    public static final String LEGEE7_HOME = "EltadorHome";
    public static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APPID_D7 = "YOUR_WECHAT_APP_ID_D7";
    public static final String Google_Client_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String Google_Client_ID_D7 = "YOUR_GOOGLE_CLIENT_ID_D7.apps.googleusercontent.com";

    public static final int MaxD8CurtainCount = 25;
    public static final int MaxD8LowCrossCount = 25;
    public static final int MaxD8ForbiddenCount = 50;
    public static final int MaxD8CarpetCount = 25;

    public static final int n4PointSize = 32;   //鼎立4個點長度
    /**
     * In Android's ARGB int format the leading FF byte makes this colour fully opaque.
     */
    public static final int lightGrayColor = 0xFFAAAAAA;
    /**
     * DELETE_ALL_VOICE and SCHEDULE_VOICE share 11, and DELETE_ALL_VOICE_ACTION and
     * SAVE_CURTAIN_ACTION share 3; as with the other codes, the surrounding message tells them
     * apart.
     */
    public static final int DELETE_ALL_VOICE = 11;
    public static final int SCHEDULE_VOICE = 11;
    public static final int NEW_SCHEDULE = 12;
    public static final int DELETE_ALL_VOICE_ACTION = 3;
    public static final int SAVE_CURTAIN_ACTION = 3;
    public static final int SAVE_LOW_CROSS_ACTION = 4;
    
    public static final int CLEANING_EDIT_WALL = 14;

    /**
     * Created eagerly when the class loads, and getInstance is the only way to reach it; every
     * caller shares this one mutable object, and no synchronization is done here.
     */
    private static PublicDef instance = new PublicDef();
    public static PublicDef getInstance() {
        return instance;
    }
    /**
     * Runs after the field initializers, so its assignment overrides the true set at the field's
     * declaration.
     */
    private PublicDef() {
        bUseAddRobotOld = false;
    }
    public boolean isGooglePlay() {
        return bGooglePlay;
    }
    public boolean isD7App() {
        return bD7App;
    }
    /**
     * Returns LEGEED7_HOME only while bD7App is true; with the default false it returns
     * LEGEE7_HOME.
     */
    public String getHomeName() {
        if (isD7App())
            return LEGEED7_HOME;
		else
		    return LEGEE7_HOME;
    }
    public String getWechatAppID() {
        if (isD7App())
            return WECHAT_APPID_D7;
        else
            return WECHAT_APPID;
    }

    /**
     * Example: setMapConfig(100, 100, 50) gives Config_Scale = 2000 / 100 = 20, Robot_Dim and
     * Docker_Dim = 30 * 20 / 2 = 300, LINE_WIDTH = 2 * 20 / 2 = 20 and BOX_WIDTH = 300. The column
     * count is stored but plays no part in the scale.
     */
    public void setMapConfig(int nNow_Row, int nNow_Col, int nNow_Pitch) {
        LEGEE7_MAP_ROW = nNow_Row;
        LEGEE7_MAP_COL = nNow_Col;
        LEGEE7_MAP_GRID_SIZE = nNow_Pitch;

        // Only the row count drives the scale; a row count of 0 throws ArithmeticException, and a
        // row count above 2000 makes the scale 0, so every derived size below becomes 0.
        Config_Scale = LEGEE7_MAX_MAP / nNow_Row;
        // Multiplying before halving keeps odd scales exact in integer math, for example 30 * 3 =
        // 90 then / 2 = 45.
        Robot_Dim = DEFAULT_LEGEE7_Robot_Dim * Config_Scale/2;
        Docker_Dim = DEFAULT_LEGEE7_Docker_Dim * Config_Scale/2;
        LINE_WIDTH = DEFAULT_LEGEE7_LINE_WIDTH * Config_Scale/2;
        BOX_WIDTH = DEFAULT_LEGEE7_BOX_WIDTH * Config_Scale/2;
    }
    public int getRow() {
        return LEGEE7_MAP_ROW;
    }
    public int getCol() {
        return LEGEE7_MAP_COL;
    }
    /**
     * Returns the third argument of setMapConfig, which is stored as the grid size.
     */
    public int getPitch() {
        return LEGEE7_MAP_GRID_SIZE;
    }

    public boolean isUseAddRobotOld() {
        return bUseAddRobotOld;
    }
}
