/*
 * Holds one snapshot of a pen's reported settings and state in public mutable fields that other
 * code fills in and reads directly, and renders every field as a single string. Being
 * Serializable, the whole snapshot can go through Java serialization as one unit.
 */
package com.midera.tqlpencomm;

import java.io.Serializable;

public class PenStatus implements Serializable {
    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public long mPenTime;
    public int mPenBattery;
    public int mPenMemory;
    /**
     * The boolean flags start false, as the Java default would make them anyway, so an unfilled
     * snapshot reports power-on mode, beep and LED as off.
     */
    public boolean mPenPowerOnMode = false;
    public boolean mPenBeep = false;
    public int mPenAutoOffTime;
    public String mPenMcuVersion;
    public String mPenCustomer;
    public int mPenSensitivity;

    public int mPenTwentyPressure;
    public int mPenThirdPressure;
    public String mPenType;
    public int mPenDotType;
    public int mPenDataType;
    public boolean mPenEnableLed = false;
    public int mPenLedConfig;
    /**
     * Only mUsbStatus starts at -1, while the other ints default to 0, so an unset USB status can
     * be told apart from a reported 0.
     */
    public int mUsbStatus = -1;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not. A String that was never
        // assigned prints as the text null, for example mPenName='null'.
        return "PenStatus{" +
                "mPenName='" + mPenName + '\'' +
                ", mPenMac='" + mPenMac + '\'' +
                ", mBtFirmware='" + mBtFirmware + '\'' +
                ", mPenTime=" + mPenTime +
                ", mPenBattery=" + mPenBattery +
                ", mPenMemory=" + mPenMemory +
                ", mPenPowerOnMode=" + mPenPowerOnMode +
                ", mPenBeep=" + mPenBeep +
                ", mPenAutoOffTime=" + mPenAutoOffTime +
                ", mPenMcuVersion='" + mPenMcuVersion + '\'' +
                ", mPenCustomer='" + mPenCustomer + '\'' +
                ", mPenSensitivity=" + mPenSensitivity +
                ", mPenTwentyPressure=" + mPenTwentyPressure +
                ", mPenThirdPressure=" + mPenThirdPressure +
                ", mPenType='" + mPenType + '\'' +
                ", mPenDotType=" + mPenDotType +
                ", mPenDataType=" + mPenDataType +
                ", mPenEnableLed=" + mPenEnableLed +
                ", mPenLedConfig=" + mPenLedConfig +
                ", mUsbStatus=" + mUsbStatus +
                '}';
    }
}
