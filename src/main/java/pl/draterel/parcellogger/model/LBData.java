package pl.draterel.parcellogger.model;

/**
 * One logger as BLEServer last read it: its advertised state, the alarm limits and flags, and, for
 * an archive read, the batch of stored readings (timestamps in seconds, temperatures, humidities).
 * UDPLBXServer marks it while a send is under way (trySending) and once it went out (isSend).
 */
public class LBData {
    /** Capacity of the reading arrays; BLEServer hands a batch on when it holds more than 126. */
    public static final int SIZE = 128;

    public String deviceName;
    public String macAddress;
    public String name;
    public int protocolVersion;
    public int number;
    public int deviceType;
    public int saveInterval;
    public int step;
    public int samp;
    public int wakeUp;
    public int timestamp;
    public int rssi;
    public int batteryLevel;
    public int measurementsCount;

    public float humidity;
    public float[] currentValue = new float[1];
    public boolean[] temperatureEnable = new boolean[1];

    public int[] timestamps = new int[SIZE];
    public float[] inputT1 = new float[SIZE];
    public float[] inputB1 = new float[SIZE];

    public float[] alarmTempLow = new float[1];
    public float[] alarmTempHigh = new float[1];
    public boolean[] alarmTLow = new boolean[1];
    public boolean[] alarmTHigh = new boolean[1];
    public float alarmHumLow;
    public float alarmHumHigh;
    public boolean alarmHLow;
    public boolean alarmHHigh;
    public boolean alarmBattery;

    public boolean isLocked;
    public boolean bleConfigReadEnded;
    public boolean isArchiveData;
    public boolean archiveEnded;
    public boolean isTimeWakeUp;

    public boolean trySending;
    public boolean isSend;
}
