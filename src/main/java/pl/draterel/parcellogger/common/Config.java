/*
 * Holds shared constants: device counts, temperature limits for standard and BLE readings, a Wi-Fi
 * check interval, trial count, default ports and a few mutable static strings.
 */
package pl.draterel.parcellogger.common;

public class Config {
    public static final int
            DEFAULT_DEVICES_COUNT = 4,
            MAX_DEVICES = 15,
            TIME_DEF_2018 = 1514764800,
            MAX_TEMP = 250,
            MIN_TEMP = -100,
            MAX_TEMP_BLE = 100,
            MIN_TEMP_BLE = -20,
            WIFI_CHECK_TIME = 60000,
            LBX_END_TRIAL = 3;
    public final static String
            DEFAULT_PORT = "2000",
            DEFAULT_LBX_PORT = "19522";
    /**
     * These strings are not final, so any class can reassign them at runtime; name has no
     * initializer and starts as null.
     */
    public static String KEY = "FHaH^dftEaN*)oC";
    public static String GUID = "guid_9", name, LAST_TRACK_ID = "lastTrackId";
}
