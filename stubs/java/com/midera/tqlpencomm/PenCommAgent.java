/*
 * Stand-in for the pen SDK's agent: the smart pen is a device that can't be had here. It connects
 * to any address it is asked for and calls the listener back on the main thread, as the SDK does,
 * from what it holds: a name, a battery level, and the strokes written with write(). A stroke
 * written while no app is connected is kept as offline data, as a real pen keeps it.
 */
package com.midera.tqlpencomm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.util.ArrayList;
import java.util.List;

public class PenCommAgent {
    private static PenCommAgent instance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Dot> mOffline = new ArrayList<>();
    private TQLPenSignal mListener;
    private String mConnected;
    public String name = "SmartPen";
    public String address = "00:11:22:33:44:55";
    public int battery = 80;
    /** The printed page the pen writes on. */
    public int section = 1, owner = 0, book = 1, page = 1;

    public static synchronized PenCommAgent GetInstance(Context context) {
        if (instance == null) {
            instance = new PenCommAgent();
        }
        return instance;
    }

    /** A newly started app: no connection yet. */
    public void setTQLPenSignalListener(TQLPenSignal listener) {
        mListener = listener;
        mConnected = null;
    }

    public boolean isConnect(String address) {
        return address != null && address.equals(mConnected);
    }

    public void connectWithPairing(String address) {
        mHandler.post(() -> {
            mConnected = address;
            mListener.onConnected();
            if (!mOffline.isEmpty()) {
                mListener.onOfflineDataList(mOffline.size());
            }
        });
    }

    public void disconnect(String address) {
        if (isConnect(address)) {
            mConnected = null;
            mHandler.post(() -> mListener.onDisconnected());
        }
    }

    public void getPenName() {
        mHandler.post(() -> mListener.onReceivePenName(name));
    }

    public void getPenPowerStatus() {
        mHandler.post(() -> mListener.onReceivePenBattery(battery, false));
    }

    public void ReqOfflineDataTransfer(boolean start) {
        mHandler.post(() -> {
            mListener.onStartOfflineDownload(true);
            List<Dot> dots = new ArrayList<>(mOffline);
            for (int i = 0; i < dots.size(); i++) {
                mListener.onReceiveOfflineStrokes(dots.get(i));
                mListener.onReceiveOfflineProgress((i + 1) * 100 / dots.size());
            }
            mListener.onFinishedOfflineDownload(true);
        });
    }

    public void RemoveOfflineData() {
        mHandler.post(() -> {
            mOffline.clear();
            mListener.onPenDeleteOfflineDataResponse(true);
        });
    }

    /** The pen's charge changes: a connected pen reports the new level. */
    public void setBattery(int level) {
        battery = level;
        if (mConnected != null) {
            getPenPowerStatus();
        }
    }

    /** The pen is switched off (or goes out of range): the connection drops. */
    public void powerOff() {
        disconnect(mConnected);
    }

    /**
     * The pen writes one stroke: sent live when connected, kept as offline data otherwise.
     */
    public void write(List<Dot> stroke) {
        mHandler.post(() -> {
            for (Dot dot : stroke) {
                if (mConnected != null) {
                    mListener.onReceiveDot(dot);
                } else {
                    mOffline.add(dot);
                }
            }
        });
    }
}
