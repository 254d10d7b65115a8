/*
 * Defines integer codes for failures reported while talking to a pen: failed get and set
 * operations, offline-transfer steps, request or setup timeouts and Bluetooth availability
 * problems, plus a set of MSG_ values. The static codes fall into separate numeric ranges, so a
 * value alone shows its group: get errors lie from 0 to 26, set errors from 48 to 64,
 * offline-transfer errors from 0x50 to 0x55, timeouts from 96 to 128, and platform errors from
 * 30001 upward. No two static codes share a value.
 */
package com.midera.tqlpencomm;

public class ErrorStatus {

    /**
     * Get-failure codes are not contiguous: 2, 5 and 10 to 15 are not assigned here, and the block
     * picks up again at 16.
     */
    public static final int ERR_GET_PENNAME = 0;
    public static final int ERR_GET_PENMAC = 1;
    public static final int ERR_GET_PENBTFIRMWARE = 3;
    public static final int ERR_GET_PENTIME = 4;
    public static final int ERR_GET_PENBATTERY = 6;
    public static final int ERR_GET_PENMEMORY = 7;
    public static final int ERR_GET_PENAUTOPOWERMODEL = 8;
    public static final int ERR_GET_PENBEEPMODEL = 9;
    public static final int ERR_GET_PENAUTOOFFTIME = 16;

    public static final int ERR_GET_PENMCUVERSION = 17;
    public static final int ERR_GET_PENCUSTOMERID = 18;

    public static final int ERR_GET_PENSENSITIVITY = 19;
    public static final int ERR_GET_PENTYPE = 20;
    public static final int ERR_GET_PENDOTTYPE = 21;
    public static final int ERR_GET_PENDATATYPE = 22;
    public static final int ERR_GET_PENLEDCONFIG = 23;
    public static final int ERR_GET_PENENABLELED = 24;
    /**
     * Declared private, so unlike its neighbours this value can be read only inside this class.
     */
    private static final int ERR_GET_PENHANDWIRTECOLOR = 25;
    public static final int ERR_GET_PENPRESSURE = 26;

    /**
     * Set-failure codes run from 48 to 57 and then jump to 64 for ERR_SET_PENOTA.
     */
    public static final int ERR_SET_PENNAME = 48;
    public static final int ERR_SET_PENTIME = 49;
    public static final int ERR_SET_PENSHUTDOWNTIME = 50;
    public static final int ERR_SET_PENFACTORYRESET = 51;
    public static final int ERR_SET_PENAUTOPOWERMODEL = 52;
    public static final int ERR_SET_PENBEEPMODEL = 53;
    public static final int ERR_SET_PENSENSITIVITY = 54;
    public static final int ERR_SET_PENLEDCONFIG = 55;
    public static final int ERR_SET_PENDOTTYPE = 56;
    public static final int ERR_SET_PENENABLELED = 57;
    public static final int ERR_SET_PENOTA = 64;

    /**
     * These are written in hex and equal decimal 80 to 85, which places them between the set block
     * and the timeout block.
     */
    public static final int ERR_OFFLINE_DATANUM = 0x50;
    public static final int ERR_OFFLINE_STARTTRANSFER = 0x51;
    public static final int ERR_OFFLINE_STOPTRANSFER = 0x52;
    public static final int ERR_OFFLINE_CONFRIMRECEIVE = 0x53;
    public static final int ERR_OFFLINE_DELETE = 0x54;
    public static final int ERR_OFFLINE_PAUSE_OR_CONTINUE = 0x55;

    /**
     * Timeout codes form one unbroken run from 96 to 128. A REQUEST_ and SETUP_ pair for the same
     * setting takes consecutive values, for example 102 and 103 for RTCTIME.
     */
    public static final int BLE_CONNECT_TIMEOUT = 96;
    public static final int REQUEST_NAME_TIMEOUT = 97;
    public static final int SETUP_NAME_TIMEOUT = 98;
    public static final int REQUEST_MAC_TIMEOUT = 99;
    public static final int REQUEST_FIRWARE_TIMEOUT = 100;
    public static final int REQUEST_BATTARY_TIMEOUT = 101;
    public static final int REQUEST_RTCTIME_TIMEOUT = 102;
    public static final int SETUP_RTCTIME_TIMEOUT = 103;
    public static final int REQUEST_AUTOOFFTIME_TIMEOUT = 104;
    public static final int SETUP_AUTOOFFTIME_TIMEOUT = 105;
    public static final int REQUEST_AUTOON_TIMEOUT = 106;
    public static final int SETUP_AUTOON_TIMEOUT = 107;
    public static final int REQUEST_BEEP_TIMEOUT = 108;
    public static final int SETUP_BEEP_TIMEOUT = 109;
    public static final int REQUEST_SENSITIVITY_TIMEOUT = 110;
    public static final int SETUP_SENSITIVITY_TIMEOUT = 111;
    public static final int REQUEST_LEDCOLOR_TIMEOUT = 112;
    public static final int SETUP_LEDCOLOR_TIMEOUT = 113;
    public static final int REQUEST_SENSITIVITYCOLLECTION_TIMEOUT = 114;

    public static final int REQUEST_PENMONDEL_TIMEOUT = 115;
    public static final int REQUEST_CODEPOINTTYPE_TIMEOUT = 116;
    public static final int SETUP_CODEPOINTTYPE_TIMEOUT = 117;
    public static final int REQUEST_LEDCONFIG_TIMEOUT = 118;
    public static final int SETUP_LEDCONFIG_TIMEOUT = 119;
    public static final int REQUEST_OFFLINEDATAINFO_TIMEOUT = 120;
    public static final int SETUP_OFFLINEDATAUPLOADSTART_TIMEOUT = 121;
    public static final int SETUP_OFFLINEDATAUPLOADSTOP_TIMEOUT = 122;
    public static final int SETUP_OFFLINEDATAUPLOADPAUSE_TIMEOUT = 123;
    public static final int SETUP_OFFLINEDATAUPLOADCONTINUE_TIMEOUT = 124;
    public static final int REQUEST_DELETEOFFLINEDATA_TIMEOUT = 125;
    public static final int SETUP_FACTORYRST_TIMEOUT = 126;
    public static final int REQUEST_USEDMEM_TIMEOUT = 127;
    public static final int REQUEST_MCU_TIMEOUT = 128;

    /**
     * These device-level codes sit at 30001 to 30003, far outside the smaller ranges above.
     * REFRESH_BLE_FAILED, at 255, stands apart from every block.
     */
    public static final int ERR_NOTBLUETOOTH = 30001;
    public static final int ERR_NOTSUPPORTBLE = 30002;
    public static final int ERR_CANNOTENABLE = 30003;
    public static final int REFRESH_BLE_FAILED = 255;

    /**
     * Unlike every constant above, the MSG_ values are instance fields, not static ones, so
     * reading them requires an ErrorStatus object. None of their values matches a static code.
     * MSG_REQ_MAC is 200020, which lies outside the 20001 to 21000 span of the other request
     * values.
     */
    public final int MSG_STOP_SCAN = 10001;
    public final int MSG_REQ_NAME = 20001;
    public final int MSG_REQ_VER = 20002;
    public final int MSG_REQ_TIME = 20003;
    public final int MSG_REQ_FORCMAX = 20004;
    public final int MSG_REQ_BAT = 20005;
    public final int MSG_REQ_MEM = 20006;
    public final int MSG_REQ_ONMODE = 20007;
    public final int MSG_REQ_BEEP = 20008;
    public final int MSG_REQ_OFFTIME = 20009;
    public final int MSG_REQ_SENSI = 20010;
    public final int MSG_REQ_ALLSTATUS = 21000;
    public final int MSG_REQ_MAC = 200020;

}
