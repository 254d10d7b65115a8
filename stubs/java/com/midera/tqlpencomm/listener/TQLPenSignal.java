/* Stand-in for the pen SDK's listener, as the app's BaseApplication implements it (the pen is a device that can't be had here). */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.ElementCode;
import com.midera.tqlpencomm.PenStatus;

public interface TQLPenSignal {
    void onConnected();
    void onDisconnected();
    void onConnectFailed();
    void onException(BLEException e);
    void onReceiveDot(Dot dot);
    void onReceiveOfflineStrokes(Dot dot);
    void onStartOfflineDownload(boolean success);
    void onStopOfflineDownload(boolean success);
    void onOfflineDataList(int pagesize);
    void onFinishedOfflineDownload(boolean success);
    void onReceiveOfflineProgress(int progress);
    void onReceivePenName(String penName);
    void onReceivePenBattery(int battery, boolean isCharging);
    void onReceivePenMac(String penMac);
    void onReceivePenMemory(int percent);
    void onReceiveElementCode(ElementCode code);
    void onReceivePenHandwritingColor(int color);
    void onReceivePenMcuVersion(String penMcuVersion);
    void onReceivePenBtFirmware(String penBtFirwware);
    void onReceivePenAllStatus(PenStatus penAllStatus);
    void onReceivePresssureValue(int firstPressureValue, int maxPressureValue);
    void onWritePenSaveOfflineDataResponse(boolean success);
    void onReceivePenTime(long penTime);
    void onReceivePenAutoOffTime(int min);
    void onReceivePenEnableLed(Boolean penEnableLed);
    void onReceivePenDotType(int dotType);
    void onReceivePenSensitivity(int gear);
    void onReceivePenBeepModel(boolean beep);
    void onReceivePenAutoPowerOnModel(boolean autoPowerOn);
    void onReceivePenType(String versionType);
    void onWriteCmdResult(int cmdId);
    void onReceivePenLedConfig(int penLedConfig);
    void onPenLedConfigResponse(boolean isSuccess);
    void onPenDotTypeResponse(boolean penDotTypeResponse);
    void onPenBeepSetUpResponse(boolean isSuccess);
    void onPenAutoShutdownSetUpResponse(boolean isSuccess);
    void onPenAutoPowerOnSetUpResponse(boolean isSuccess);
    void onPenFactoryResetSetUpResponse(boolean isSuccess);
    void onPenNameSetupResponse(boolean isSuccess);
    void onPenTimetickSetupResponse(boolean isSuccess);
    void onPenChangeLedColorResponse(boolean isSuccess);
    void onPenPauseOfflineDataTransferResponse(boolean isSuccess);
    void onPenDeleteOfflineDataResponse(boolean isSuccess);
    void onPenContinueOfflineDataTransferResponse(boolean isSuccess);
    void onPenSensitivitySetUpResponse(boolean isSuccess);
}
