/*
 * Gathers the app's shared constants: string keys for storing and reading settings, integer
 * request, result, action and status codes, streaming bitrate values, billing product identifiers
 * and ad settings. Most members are static final primitives or strings, which Java copies into
 * every class that reads them at compile time, so changing one means recompiling those classes. A
 * few fields are not final (IS_PRO_BUILD, the banner interval, the ad platform and switch fields,
 * SCREEN_WIDTH and the native ad fields). These act as process-wide variables that any code may
 * reassign at runtime.
 */
package com.altarel.rpplayer.config;

/**
 * App Constants.
 */

public class Constants {

    /**
     * Define whether this is a pro version.
     */
    public static boolean IS_PRO_BUILD = true;

    /**
     * debug mode
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * Experiment Face recognition
     */
    public static final String ENABLE_PEOPLERECOGNITION = "ENABLE_PEOPLERECOGNITION";
    /**
     * If it is production version
     */
    public static final String ENABLE_PROD_VERSION = "ENABLE_PROD_VERSION";

    /**
     * Held as a float, so compare it with other float values; 2.1f widened to double is not
     * exactly equal to the double 2.1.
     */
    public static final float MINIMUM_SUPPORT_PC_VERSION = 2.1f;
    public static final int LIMIT_PC_MEDIA_INFO_NON_PREMIUM = 3;

    /**
     * concurrency limit
     */
    public static final int LIMIT_CONCURRENT = 2;

    /**
     * The string values, not the field names, are what get stored. Changing a value's text would
     * stop it matching data saved under the old text, while renaming the field is harmless.
     */
    public static final String UPDWPromptWhenOnCellular = "UPDW_PROMPT_WHEN_ON_CELLULAR";
    /** key for the maximum number of transfer tasks */
    public static final String MAX_TASK_LIMIT = "UPDW_MAX_TASK_LIMIT";
    public static final String VDSPromptWhenOnCellular = "VDS_PROMPT_WHEN_ON_CELLULAR";
    public static final String NOPromptWhenOnCellular = "SKIP_PROMPT_ON_CELLULAR";
    public static final String UPDWNotifyWhenInterrupted = "UPDW_NOTIFY_WHEN_INTERRUPTTED";
    public static final String UPDWTransferInBackground = "UPDW_TRANSFER_IN_BACKGROUND";


    public static final String APP_INSTALL_VERSION = "app.install.version";

    public static final String APP_OPEN_COUNTS = "app.open.counts";

    public static final String PLAYER_OPEN_COUNTS = "player.open.counts";


    /**
     * host address
     */
    public static final String REAL_COM = "https://www.vendor.example";

    /**
     * alipay app id
     */
    public static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";

    /**
     * App launched flag
     */
    public static final String IS_FIRST_LAUNCH = "is.first.launch";


    /**
     * Fresh In login flag
     */
    public static final String IS_FRESH_IN_LOGIN = "is.frest.inlogin";

    /**
     * The first time you enter Out of Home page
     */
    public static final String IS_FIRST_OOH = "is.first.ooh";

    /**
     * Each background result code is 0x1000 plus one bit of its own: 0x1001 and 0x1002 here, then
     * 0x1004, 0x1008, 0x1010 and 0x1020 further down. This keeps all six distinct.
     */
    public static final int RESULT_BACKGROUND = 0x1001;
    public static final int RESULT_BACKGROUND_FORCE = 0x1002;

    /**
     * multi-select actions
     */
    public static final int MUL_SEL_DELETE = 0x1;
    /**
     * These actions are plain sequential numbers, not bit flags: 0x3 equals 0x1 | 0x2, so compare
     * them for equality and never combine them with OR.
     */
    public static final int MUL_SEL_DOWNLOAD = 0x2;
    public static final int MUL_SEL_SHARE = 0x3;
    public static final int MUL_SEL_CLOUD_UPLOAD = 0x4;
    public static final int MUL_SEL_PC_UPLOAD = 0x5;
    /**
     * The unknown string
     */
    public static final String UNKNOWN = "Unknown";
    /**
     * version for debug
     */
    public static final String VERSION = "v1.1.0916";
    /**
     * Video quality keys for streaming from PC and cloud
     */
    public static final String VQStreamingfromPC = "VQ_STREAMING_FROM_PC";
    public static final String VQStreamingfromCloud = "VQ_STREAMING_FROM_CLOUD";

    /**
     * Video quality key for tag to download
     */
    public static final String VQfromTagtoDownload = "VQ_FROM_TAG_TO_DOWNLOAD";

    /**
     * The character class matches a single comma, tab, newline, carriage return or form feed;
     * spaces are not matched. For example, splitting "a,b\tc" on it yields "a", "b" and "c".
     */
    public static final String REGEX_SKIP = "[,\t\n\r\f]";

    public static final String CLOUD_DEVICE_ID = "rpcloudt2d";
    public static final String PC_PREFIX = "dev";
    public static final String CLOUD_PREFIX = "clo";

    public static final String INTENT_FROM_UPSELL = "com.FromUpsellActivity";
    public static final String OPEN_DEBUG = "app.debug";

    /**
     * Billing identifiers are matched as exact strings; the numbers in the field names only label
     * them.
     */
    public static final String BILLING_SKU_199_MONTHLY = "rpm.prem.googleplay.monthly.1.99";
    public static final String BILLING_SKU_299_MONTHLY = "rpm.prem.googleplay.monthly.2.99";
    public static final String BILLING_SKU_399_MONTHLY = "rpm.prem.googleplay.monthly.3.99";
    public static final String BILLING_SKU_499_MONTHLY = "rpm.prem.googleplay.monthly.4.99";
    public static final String BILLING_SKU_4788_ANNUALLY = "rpm.prem.googleplay.annual.47.88";
    public static final String BILLING_SKU_2388_ANNUALLY = "rpm.prem.googleplay.annual.23.88";
    public static final String BILLING_ALIPAY_MONTHLY = "rpm.prem.alipay.monthly.18.00";
    public static final String BILLING_ALIPAY_ANNUAL = "rpm.prem.alipay.annual.99.00";
    public static final String BILLING_ALIPAY_PLUS = "realplayer.plus.30.00";
    public static final String BILLING_ALIPAY_EXPRESS = "realplayer.express.18.00";
    public static final String BILLING_ALIPAY_ANNUAL_DISCOUNT = "realplayercloud.prem.alipay.annual.discounted";
    public static final String BILLING_ALIPAY_MONTHLY_DISCOUNT = "realplayercloud.prem.alipay.monthly.discounted";

    public static final int COMMON_REQUEST_CODE = 50981;


    /**
     * These source codes are strings, so compare them with equals(); == can fail for equal text
     * built at runtime.
     */
    public static final String Source_Download_TagToDownload = "1";
    public static final String Source_Sync_FromPCAndCloud = "2";
    public static final String Source_Upload_ToPCAndCloud = "3";
    public static final String Source_Download_TagToCloudDownload = "4";


    public static final int RESULT_BACKGROUND_DELETE = 0x1004;
    public static final int RESULT_BACKGROUND_DOWNLOAD = 0x1008;
    public static final int RESULT_BACKGROUND_UPLOAD = 0x1010;
    public static final int RESULT_BACKGROUND_CAST = 0x1020;


    /**
     * tag to download item status
     */
    public static final int TAG2DOWN_ITEM_STATUS_SKIP = 0; //0 - Skip
    /**
     * Every failure state is negative (-1, -2, -3) and every other state here is 0 or above, so a
     * test of status < 0 picks out exactly the three failure states. Note that SKIP (0) and
     * SKIPPED (-3) are different states.
     */
    public static final int TAG2DOWN_ITEM_STATUS_PENDING_DOWNLOAD = 1; //1 - Pending Download
    public static final int TAG2DOWN_ITEM_STATUS_DOWNLOADED = 2; //2 - Downloaded
    public static final int TAG2DOWN_ITEM_STATUS_DOWNLOADING = 3; //3 - Downloading
    public static final int TAG2DOWN_ITEM_STATUS_CANCELLED = 4; //4 - Cancelled
    public static final int TAG2DOWN_ITEM_STATUS_PENDINGTITLE = 10; //10 - Pending Title
    public static final int TAG2DOWN_ITEM_STATUS_RESOLVINGTITLE = 11; //11 - Resolving Title
    public static final int TAG2DOWN_ITEM_STATUS_FAILED = -1; //-1 - Download(get title) Failed
    public static final int TAG2DOWN_ITEM_STATUS_FAILED_PENDING_RETRY = -2; //-2 - Failed - Pending Retry
    public static final int TAG2DOWN_ITEM_STATUS_SKIPPED = -3; //-3 - Skipped + down failed

    /**
     * STREAMING BITRATE
     */
    public static final int STREAMING_TAG_BITRATE_HIGHEST = 0;//STREAM quality 1:High 2:Middle 3:Low
    /**
     * Tag levels are ordinal steps, not rates; a smaller number means higher quality, from 0
     * (highest) to 3 (low).
     */
    public static final int STREAMING_TAG_BITRATE_HIGH = 1;
    public static final int STREAMING_TAG_BITRATE_MEDIUM = 2;
    public static final int STREAMING_TAG_BITRATE_LOW = 3;

    /**
     * Unlike the tag levels, these rates fall as quality falls: 2500 > 1500 > 900. The -1 marker
     * lies outside that range, so it cannot be taken for a real rate.
     */
    public static final int STREAMING_PC_BITRATE_HIGHEST = -1; //Equivalent to STREAMING_TAG_BITRATE_HIGHEST.
    public static final int STREAMING_PC_BITRATE_HIGH = 2500;
    public static final int STREAMING_PC_BITRATE_MEDIUM = 1500;
    public static final int STREAMING_PC_BITRATE_LOW = 900;

    /**
     * The _PD values sit between the plain levels: 3300 lies between 4900 and 2300, and 1400 lies
     * between 2300 and 800.
     */
    public static final int STREAMING_CLOUD_BITRATE_HIGH = 4900;
    public static final int STREAMING_CLOUD_BITRATE_MEDIUM = 2300;
    public static final int STREAMING_CLOUD_BITRATE_LOW = 800;
    public static final int STREAMING_CLOUD_BITRATE_HIGH_PD = 3300;
    public static final int STREAMING_CLOUD_BITRATE_MEDIUM_PD = 1400;

    public static final String GUIDE_VIDEO_URL = "https://download.vendor.example/app/media/download-guide.mp4";


    /**
     * Not final, so it can be reassigned at runtime, and readers always get the current static
     * value instead of a compile-time copy.
     */
    public static int BANNER_AD_AUTO_REFRESH_INTERVAL = 60; // banner广告自动刷新间隔，单位：秒
    public static final String BANNER_AD_POS_ID = "YOUR_BANNER_AD_POS_ID"; // banner广告位id
    /**
     * Left unassigned, so it stays null until code sets it; readers must handle null.
     */
    public static String BANNER_AD_ONLY_SUPPORT_PLATFORM; // banner广告渠道

    /**
     * Defaults to false until assigned.
     */
    public static boolean INTERSTITIAL_AD_AUTO_CLOSE; // 插屏广告播放完成后是否自动关闭


    public static final String PLAYBACK_AD_POS_ID = "YOUR_PLAYBACK_AD_POS_ID"; // 视频播放暂停广告位id
    /**
     * Stays 0 until assigned, so any ratio that divides by it must check for zero first.
     */
    public static int SCREEN_WIDTH = 0; // 屏幕宽度，用于计算原生广告的宽高比例

    //开屏广告
    public static final String SPLASH_AD_POS_ID = "YOUR_SPLASH_AD_POS_ID"; // 开屏广告位id
    /**
     * Null until assigned, like the banner platform field.
     */
    public static String SPLASH_AD_ONLY_SUPPORT_PLATFORM; // 开屏广告渠道
    public static boolean SPLASH_AD_CUSTOM_SKIP_VIEW; // 开屏广告是否自定义跳过按钮

    public static int NATIVE_AD_COUNT = 2;
    public static String NATIVE_AD_SCENE_ID = ""; // 自渲染广告场景id
    public static String NATIVE_AD_ONLY_SUPPORT_PLATFORM; // 广告渠道
    public static boolean NATIVE_AD_PLAY_WITH_MUTE = true; // 原生广告静音开关

    public static final String AD_APP_ID = "YOUR_AD_APP_ID";
}
