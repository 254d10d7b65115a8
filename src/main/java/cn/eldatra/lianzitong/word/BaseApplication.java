/*
 * Bridges a Bluetooth smart pen to the app. PenCommAgent connects and disconnects the pen, and the
 * pen's callbacks arrive here through TQLPenSignal. Live and offline dots are turned into
 * "x,y,force" strings, grouped per page (section, owner, book, page) and per stroke ending at
 * PEN_UP, then stored with DbManager and announced on EventBus. A background thread keeps
 * uploading stored strokes and deletes each one the server accepts. The first live dot on a page
 * starts a ReqPageInfo request, and its answer, received as BaseResponse, becomes the current page
 * info and opens ReviewActivity. onCreate must run first, because it creates the handler and the
 * agent and starts the upload thread.
 */
package cn.eldatra.lianzitong.word;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.database.Stroke;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeUpload;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.word.activities.ReviewActivity;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Application.
 */

public abstract class BaseApplication
        extends Application
        implements TQLPenSignal, BaseResponse<ReqPageInfo.Data> {

    // 参数
    private int[] mBatteryLevel = {15, 20, 25, 30};

    // 笔
    private PenCommAgent mPenAgent;
    /**
     * Set true by onConnected, or when deviceConnect finds the same pen already linked; set false
     * when a new connection starts or when there is no link to close. onDisconnected reads it to
     * tell a failed attempt, which it retries, from a lost link, which it announces.
     */
    private boolean mDeviceConnected;
    private String mDeviceName, mDeviceAddress;
    /**
     * Points of the live stroke in progress; null between strokes, so a non-null list means a
     * pen-down has been seen without its pen-up.
     */
    private ArrayList<String> mRealTimeDots;
    /**
     * Position of the first dot of the current live stroke, kept after the stroke ends.
     */
    private float mLastDownX, mLastDownY;
    /**
     * Points of the offline stroke being rebuilt; null between strokes, and no start position is
     * kept for it.
     */
    private ArrayList<String> mOfflineDots;
    /**
     * Page ids of the last live dot; -1 before any dot, so the first dot always counts as a page
     * change.
     */
    private int mSectionID = -1, mOwnerID = -1, mBookID = -1, mPageID = -1;
    /**
     * Kept apart from the live ids, so an offline transfer never flushes a live stroke or resets
     * the page info.
     */
    private int mOfflineSectionID = -1, mOfflineOwnerID = -1, mOfflineBookID = -1, mOfflinePageID = -1;
    /**
     * Keyed by each threshold in mBatteryLevel: true once the charge has been reported at or below
     * that level, false again once it rises above it; cleared on each connection.
     */
    private SparseBooleanArray mBatteryWarned = new SparseBooleanArray();

    // 请求
    private ReqPageInfo mPageRequest;
    /**
     * Together with mPageRequest: both null means the page info is still to be requested, and a
     * non-null request means one is in flight, during which the upload thread holds off.
     */
    private ReqPageInfo.Data mPageResponse;

    // 定时器
    private Handler mHandler;
    /**
     * Asks the pen for its name; the answer comes back through onReceivePenName.
     */
    private Runnable mNameTask = new Runnable() {
        @Override
        public void run() {
            // 发送
            mPenAgent.getPenName();
        }
    };
    /**
     * Asks for the battery level; onReceivePenBattery reschedules this task, which turns it into a
     * one-minute poll.
     */
    private Runnable mBatteryTask = new Runnable() {
        @Override
        public void run() {
            // 发送
            mPenAgent.getPenPowerStatus();
        }
    };

    // 上传线程
    private Thread mUploadThread = new Thread() {
        @Override
        public void run() {
            // Each pass takes a fresh list of stored strokes and uploads them in order.
            while (!this.isInterrupted()) {
                ArrayList<Stroke> list = DbManager.getInstance().getStrokes();
                for (Stroke stroke : list) {
                    // The pass ends while a page info request is pending or no logged-in user has
                    // a token; clearing the list makes the thread sleep before trying again.
                    if (mPageRequest != null || App.getInstance().getUser() == null || TextUtils.isEmpty(App.getInstance().getUser().token)) {
                        list.clear();
                        break;
                    }
                    // Each stroke is sent with the user id, its own page ids, time and dot
                    // strings; the two doubles are always 0.0 here.
                    ReqStrokeUpload.Params params = new ReqStrokeUpload.Params(App.getInstance().getUser().user_id, stroke.SectionID,
                            stroke.OwnerID, stroke.BookID, stroke.PageID, 0.0, 0.0, stroke.time, stroke.dots);
                    BaseData data = new ReqStrokeUpload(params).requestAsync();
                    // A null result or return code "1034" or "1044" ends the pass and leaves the
                    // stroke stored, so a later pass retries it; any other result deletes it.
                    if (data == null || "1034".equals(data.return_code) || "1044".equals(data.return_code)) {
                        break;
                    } else {
                        DbManager.getInstance().delStroke(stroke._id);
                    }
                }
                // The thread sleeps only after an empty or cleared list, so a pass cut short with
                // strokes left starts the next pass at once.
                try {
                    if (list.isEmpty()) {
                        Thread.sleep(500);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // 赋值
        mHandler = new Handler();
        // The agent is shared, and registering this object as its listener routes every pen
        // callback below here.
        mPenAgent = PenCommAgent.GetInstance(this);
        mPenAgent.setTQLPenSignalListener(this);

        // 启动子线程
        mUploadThread.start();
    }

    /**
     * 链接设备
     */
    public final void deviceConnect(String name, String address) {
        // Cleared first so that, until onConnected fires, onDisconnected treats a dropped attempt
        // as one to retry.
        mDeviceConnected = false;
        EventBus.getDefault().post(new Events.DeviceConnecting(name, address));
        // Already linked to the same address: the connected event is posted again without
        // reconnecting.
        if (address.equals(mDeviceAddress) && mPenAgent.isConnect(address)) {
            mDeviceConnected = true;
            EventBus.getDefault().post(new Events.DeviceConnected());
        } else {
            // A different pen, or a link that is down: any old link is closed before pairing with
            // the new address.
            if (mPenAgent.isConnect(mDeviceAddress)) {
                mPenAgent.disconnect(mDeviceAddress);
            }
            mDeviceName = TextUtils.isEmpty(name) ? "SmartPen" : name;
            mDeviceAddress = address;
            // The outcome comes back through onConnected or onConnectFailed.
            mPenAgent.connectWithPairing(mDeviceAddress);
        }
    }

    /**
     * 断开连接
     */
    public final void deviceDisconnect() {
        // Pending name and battery polls are cancelled so that they do not run against a closed
        // link.
        mHandler.removeCallbacks(mNameTask);
        mHandler.removeCallbacks(mBatteryTask);
        // When the pen is connected, the disconnected event is expected from onDisconnected, which
        // still sees the connected flag; it is posted here only when there is no link to close.
        if (mPenAgent.isConnect(mDeviceAddress)) {
            mPenAgent.disconnect(mDeviceAddress);
        } else {
            mDeviceConnected = false;
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }
        // The name and address are cleared only after the disconnect call, which still needs the
        // address.
        mDeviceName = mDeviceAddress = null;
    }

    /**
     * 获取设备名
     */
    public final String getDeviceName() {
        return mDeviceName;
    }

    /**
     * 获取设备地址
     */
    public final String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * 手写笔是否连接
     */
    public final boolean isConnected() {
        // Asks the agent about the link right now rather than reading mDeviceConnected.
        return mPenAgent.isConnect(mDeviceAddress);
    }

    /**
     * 需要传输离线点数据
     */
    public final void requestOffline() {
        mPenAgent.ReqOfflineDataTransfer(true);
    }

    /**
     * 需要删除离线点数据
     */
    public final void requestOfflineDelete() {
        mPenAgent.RemoveOfflineData();
    }

    @Override
    public void onConnected() {
        mDeviceConnected = true;
        // Battery warnings are cleared so that each new connection warns again.
        mBatteryWarned.clear();
        EventBus.getDefault().post(new Events.DeviceConnected());
        // The name is asked for 2200 ms after connecting and the battery 2400 ms after.
        mHandler.postDelayed(mNameTask, 2200);
        mHandler.postDelayed(mBatteryTask, 2400);
    }

    @Override
    public void onDisconnected() {
        // The callback is ignored while the agent still reports the link as up.
        if (mPenAgent.isConnect(mDeviceAddress)) {
            return;
        }
        mHandler.removeCallbacks(mNameTask);
        mHandler.removeCallbacks(mBatteryTask);
        // Never connected means the attempt failed, so pairing is tried again with the same
        // address; this repeats on each failure until a connection succeeds.
        if (!mDeviceConnected) {
            mPenAgent.connectWithPairing(mDeviceAddress);
        } else {
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }
    }

    @Override
    public void onConnectFailed() {
        // A failed connection goes through the same path as a disconnect and is retried there.
        onDisconnected();
    }

    @Override
    public void onException(BLEException bleException) {
        // nothing
    }

    @Override
    public void onReceiveDot(Dot dot) {
        // On a page change the page info is dropped and an unfinished stroke is stored under the
        // old ids. For example, a stroke on page 3 with no pen-up, followed by a dot on page 4, is
        // saved with page 3 and a new stroke begins.
        if (mSectionID != dot.SectionID || mOwnerID != dot.OwnerID || mBookID != dot.BookID || mPageID != dot.PageID) {
            // 重置信息
            mPageRequest = null;
            mPageResponse = null;
            // 真实数据未画完
            if (mRealTimeDots != null) {
                DbManager.getInstance().addStroke(mSectionID, mOwnerID, mBookID, mPageID, mRealTimeDots);
                mRealTimeDots = null;
            }
        }

        // 赋值
        mSectionID = dot.SectionID;
        mOwnerID = dot.OwnerID;
        mBookID = dot.BookID;
        mPageID = dot.PageID;

        float x = this.calculateX(dot);
        float y = this.calculateY(dot);
        // The first dot of a stroke is marked PEN_DOWN whatever type it arrived with, and its
        // position becomes the stroke start.
        if (mRealTimeDots == null) {
            mLastDownX = x;
            mLastDownY = y;
            dot.type = Dot.DotType.PEN_DOWN;
            mRealTimeDots = new ArrayList<>();
        }
        mRealTimeDots.add(formatCoordinate(x, y, dot.force));

        // The event carries the live list itself, not a copy of the points, and is posted before a
        // pen-up clears it, so subscribers see the finished stroke.
        EventBus.getDefault().post(new Events.ReceiveDot(x, y, dot, mRealTimeDots));

        // 离开
        if (dot.type == Dot.DotType.PEN_UP) {
            DbManager.getInstance().addStroke(mSectionID, mOwnerID, mBookID, mPageID, mRealTimeDots);
            mRealTimeDots = null;
        }

        // 获取PageID
        if (mPageRequest == null && mPageResponse == null && App.getInstance().getUser() != null) {
            // Requested at most once per page until a failure or resetPage clears the state;
            // without a logged-in user no request is made.
            ReqPageInfo.Params params = new ReqPageInfo.Params(App.getInstance().getUser().user_id,
                    mSectionID, mOwnerID, mBookID, mPageID, BuildConfig.Channel);
            mPageRequest = new ReqPageInfo(params, this, null);
            mPageRequest.request();
        }
    }

    @Override
    public void onReceiveOfflineStrokes(Dot dot) {
        // On a page change an unfinished offline stroke is stored under the old ids before the new
        // page's dots are collected.
        if (mOfflineSectionID != dot.SectionID || mOfflineOwnerID != dot.OwnerID || mOfflineBookID != dot.BookID || mOfflinePageID != dot.PageID) {
            // 离线数据未画完
            if (mOfflineDots != null) {
                DbManager.getInstance().addStroke(mOfflineSectionID, mOfflineOwnerID, mOfflineBookID, mOfflinePageID, mOfflineDots);
                mOfflineDots = null;
            }
        }

        // 赋值
        mOfflineSectionID = dot.SectionID;
        mOfflineOwnerID = dot.OwnerID;
        mOfflineBookID = dot.BookID;
        mOfflinePageID = dot.PageID;

        float x = this.calculateX(dot);
        float y = this.calculateY(dot);
        // Offline dots are neither marked PEN_DOWN nor posted as events; they are only stored.
        if (mOfflineDots == null) {
            mOfflineDots = new ArrayList<>();
        }
        mOfflineDots.add(formatCoordinate(x, y, dot.force));

        // 离开
        if (dot.type == Dot.DotType.PEN_UP) {
            DbManager.getInstance().addStroke(mOfflineSectionID, mOfflineOwnerID, mOfflineBookID, mOfflinePageID, mOfflineDots);
            mOfflineDots = null;
        }
    }

    @Override
    public void onOfflineDataList(int size) {
        // ReceiveOffline is posted only when the pen reports stored offline data.
        if (size > 0) {
            EventBus.getDefault().post(new Events.ReceiveOffline());
        }
    }

    @Override
    public void onStartOfflineDownload(boolean is_success) {
        // nothing
    }

    @Override
    public void onStopOfflineDownload(boolean is_success) {
        // nothing
    }

    @Override
    public void onFinishedOfflineDownload(boolean is_success) {
        // Finishing is reported as progress 100 with the done flag set; onReceiveOfflineProgress
        // sends other values with the flag cleared.
        EventBus.getDefault().post(new Events.ReceiveOfflineProgress(true, 100));
    }

    @Override
    public void onReceiveOfflineProgress(int progress) {
        EventBus.getDefault().post(new Events.ReceiveOfflineProgress(false, progress));
    }

    @Override
    public void onPenNameSetupResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenName(String name) {
        // Replaces the name given to deviceConnect, or its "SmartPen" fallback.
        mDeviceName = name;
        EventBus.getDefault().post(new Events.ReceiveDeviceName(mDeviceName));
    }

    @Override
    public void onReceivePenMcuVersion(String version) {
        // nothing
    }

    @Override
    public void onReceivePenBtFirmware(String version) {
        // nothing
    }

    @Override
    public void onReceivePenAllStatus(PenStatus penStatus) {
        // nothing
    }

    @Override
    public void onReceivePenEnableLed(Boolean enable) {
        // nothing
    }

    @Override
    public void onPenLedConfigResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenLedConfig(int seconds) {
        // nothing
    }

    @Override
    public void onPenBeepSetUpResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenBeepModel(boolean on) {
        // nothing
    }

    @Override
    public void onPenAutoPowerOnSetUpResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenAutoPowerOnModel(boolean on) {
        // nothing
    }

    @Override
    public void onPenAutoShutdownSetUpResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenAutoOffTime(int seconds) {
        // nothing
    }

    @Override
    public void onReceivePenType(int type) {
        // nothing
    }

    @Override
    public void onReceivePenMac(String mac) {
        // nothing
    }

    @Override
    public void onReceivePenSensitivity(int sensitivity) {
        // nothing
    }

    @Override
    public void onPenSensitivitySetUpResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onPenFactoryResetSetUpResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onPenContinueOfflineDataTransferResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onPenPauseOfflineDataTransferResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onPenDeleteOfflineDataResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onPenTimetickSetupResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenTime(long utc_seconds) {
        // nothing
    }

    @Override
    public void onReceivePenMemory(int size) {
        // nothing
    }

    @Override
    public void onPenChangeLedColorResponse(boolean is_success) {
        // nothing
    }
    @Override
    public void onPenDotTypeResponse(boolean is_success) {
        // nothing
    }

    @Override
    public void onReceivePenDotType(int type) {
        // nothing
    }

    @Override
    public void onReceiveElementCode(long code) {
        // nothing
    }

    @Override
    public void onReceivePresssureValue(int red, int green) {
        //nothing
    }

    @Override
    public void onReceivePenHandwritingColor(int color) {
        // nothing
    }

    @Override
    public void onWriteCmdResult(int status) {
        // nothing
    }

    @Override
    public void onReceivePenBattery(int remain, boolean warning) {
        // Any pending battery query is replaced with one a minute later, which keeps a single poll
        // running.
        mHandler.removeCallbacks(mBatteryTask);
        mHandler.postDelayed(mBatteryTask, 60 * 1000);
        // warn becomes false only when a level is crossed for the first time. With levels 15, 20,
        // 25 and 30 and a reading of 22, levels 25 and 30 are newly marked and warn is false; a
        // second reading of 22 gives true; a reading of 40 resets all four levels.
        boolean warn = true;
        for (int level : mBatteryLevel) {
            if (remain > level) {
                mBatteryWarned.append(level, false);
            } else if (!mBatteryWarned.get(level)) {
                mBatteryWarned.append(level, true);
                warn = false;
            }
        }
        EventBus.getDefault().post(new Events.ReceiveDeviceBattery(remain, warn));
    }

    @Override
    public void onResponse(BaseRequest request, ReqPageInfo.Data response) {
        // Answers to an outdated request are dropped, for example after a page change cleared
        // mPageRequest.
        if (request != mPageRequest) {
            return;
        }

        if (response != null) {
            // On success the answer is kept as the current page info, a null error clears any
            // error shown, and ReviewActivity is opened.
            if ("success".equals(response.return_code)) {
                mPageRequest = null;
                mPageResponse = response;

                EventBus.getDefault().post(new Events.ReceiveError(null));

                Intent intent = new Intent(this, ReviewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // NEW_TASK is needed because the activity is started from the Application context,
                // which is not an activity; SINGLE_TOP reuses an instance already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } else {
                // Clearing both fields makes the next dot on this page request the page info
                // again.
                mPageRequest = null;
                mPageResponse = null;
                EventBus.getDefault().post(new Events.ReceiveError(response.return_msg));
            }
        } else {
            // A null answer is reported with the generic form error message.
            mPageRequest = null;
            mPageResponse = null;
            EventBus.getDefault().post(new Events.ReceiveError(getString(R.string.form_error_message)));
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        if (request != mPageRequest) {
            return;
        }

        // A failed request clears the same state as a failed answer, so the next dot retries.
        mPageRequest = null;
        mPageResponse = null;
        EventBus.getDefault().post(new Events.ReceiveError(getString(R.string.form_error_message)));
    }

    /**
     * 点X坐标
     */
    private float calculateX(Dot dot) {
        // Adds the fraction, counted in hundredths, to the whole part: x 12 and fx 34 give 12.34.
        return dot.fx / 100.0f + dot.x;
    }

    /**
     * 点Y坐标
     */
    private float calculateY(Dot dot) {
        // Same sum minus 0.5: y 20 and fy 50 give 20.0.
        return dot.fy / 100.0f + dot.y - 0.5f;
    }

    /**
     * 格式化坐标
     */
    private String formatCoordinate(float x, float y, int force) {
        // A point as the decimal separator in every locale: the comma separates the fields.
        return String.format(Locale.US, "%1$.2f,%2$.2f,%3$d", x, y, force);
    }

    /**
     * 重置页面信息
     */
    public void resetPage() {
        // After this call the next live dot requests the page info again, even on the same page.
        mPageRequest = null;
        mPageResponse = null;
    }

    public int getSectionID() {
        // -1 until the first live dot arrives.
        return mSectionID;
    }

    public int getOwnerID() {
        return mOwnerID;
    }

    public int getBookID() {
        return mBookID;
    }

    public int getPageID() {
        return mPageID;
    }

    /**
     * 获取当前页面信息
     */
    public ReqPageInfo.Data getPageInfo() {
        // Null until a request for the current page succeeds, and again after a page change.
        return mPageResponse;
    }

    /**
     * 获取画布数据
     */
    public ArrayList<String> getLastStroke() {
        // The live list itself, which later dots keep extending; null between strokes.
        return mRealTimeDots;
    }

    /**
     * 笔画的起始位置X
     */
    public float getLastDownX() {
        // Start of the current live stroke, or of the last one if no stroke is in progress.
        return mLastDownX;
    }

    /**
     * 笔画的起始位置Y
     */
    public float getLastDownY() {
        return mLastDownY;
    }
}
