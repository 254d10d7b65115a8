package cn.eldatra.lianzitong.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.database.Stroke;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeUpload;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.ui.activities.ReviewActivity;
import cn.eldatra.lianzitong.utils.Events;

import com.alibaba.fastjson.JSON;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.ElementCode;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide pen listener. It turns incoming dots into strokes, stores them through DbManager,
 * uploads them in the background, and keeps the current user, book and page.
 */
public abstract class BaseApplication extends Application implements TQLPenSignal {

    protected static final String KEY_CONFIG = "config"; //配置文件名
    protected static final String KEY_CONFIG_BOOK_ID = "book_id";
    protected static final String KEY_CONFIG_BOOK_NAME = "book_name";
    protected static final String KEY_CONFIG_CLASS_ID = "class_id";
    protected static final String KEY_CONFIG_LOGIC_BOOK_ID = "logic_book_id";
    private static final String KEY_CONFIG_ACCOUNT = "account";
    private static final String KEY_CONFIG_PASSWORD = "password";
    private static final String KEY_CONFIG_USER = "data_user";
    protected String mBookName;
    private PenCommAgent mPenAgent;
    private Handler mHandler;
    private ArrayList<String> mRealTimeDots, mOfflineDots;
    private float mLastDownX, mLastDownY;
    private String mDeviceName, mDeviceAddress;
    private boolean mDeviceConnected;
    private ReqPageInfo mPageRequest;
    private ReqPageInfo.Data mPageResponse;
    private SharedPreferences mConfig;
    private ReqUserLogin.UserBean mUser;
    // 电池电量提醒阈值
    private int[] mBatteryLevel = {15, 20, 25, 30};
    /**
     * Keyed by threshold. true means that level has already been reported. It is cleared on every
     * connect.
     */
    private SparseBooleanArray mBatteryWarned = new SparseBooleanArray();
    private Runnable mNameTask = new Runnable() {
        @Override
        public void run() {
            mPenAgent.getPenName();
        }
    };
    private Runnable mBatteryTask = new Runnable() {
        @Override
        public void run() {
            mPenAgent.getPenPowerStatus();
        }
    };
    /**
     * Runs for the whole process. Each round uploads the stored strokes one at a time, and a
     * stroke is deleted from the database only after its upload succeeds, so anything not uploaded
     * stays stored and is tried again next round.
     */
    private Thread mUploadThread = new Thread() {
        @Override
        public void run() {
            while (!isInterrupted()) {
                ArrayList<Stroke> strokes = DbManager.getInstance().getStrokes();
                for (Stroke stroke : strokes) {
                    // A round is abandoned while a page lookup is pending or while there is no
                    // user with a token. Clearing the list makes the thread pause below instead of
                    // looping at once.
                    if (mPageRequest != null || App.getInstance().getLoginUser() == null
                            || TextUtils.isEmpty(App.getInstance().getLoginUser().token)) {
                        strokes.clear();
                        break;
                    }
                    ReqStrokeUpload.Params params = new ReqStrokeUpload.Params(App.getInstance().getLoginUser().user_id, stroke.SectionID, stroke.OwnerID, stroke.BookID, stroke.PageID, 0, 0, stroke.time, stroke.dots);
                    BaseData rsp = new ReqStrokeUpload(params).requestAsync();
                    // A null response or either of these two return codes stops the round and
                    // leaves this stroke and the later ones in the database. The list is then not
                    // empty, so the next round starts without the 500 ms pause.
                    if (rsp == null || "1034".equals(rsp.return_code) || "1044".equals(rsp.return_code)) {
                        break; //上传失败，停止本轮同步
                    }
                    DbManager.getInstance().delStroke(stroke._id);
                }
                try {
                    // The pause comes only when nothing was stored or the round was abandoned.
                    if (strokes.isEmpty()) Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
        }
    };
    /**
     * Section defaults to 1. An id of -1 means not chosen yet.
     */
    protected int mSectionID = 1;
    protected int mOwnerID = 0;
    protected int mClassID = -1;
    protected int mBookID = -1;
    protected int mPageID = -1;
    protected int mWordID = -1;
    protected int mLogicBookID = -1;
    protected String mWordName;
    private boolean mIsShowReview = false;
    /**
     * -1 means no offline page yet, so the first offline dot always starts a fresh buffer.
     */
    private int mOfflineSectionID = -1, mOfflineOwnerID = -1, mOfflineBookID = -1, mOfflinePageID = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mPenAgent = PenCommAgent.GetInstance(this);
        mPenAgent.setTQLPenSignalListener(this);
        String json = getConfig().getString(KEY_CONFIG_USER, null);
        if (!TextUtils.isEmpty(json)) {
            mUser = JSON.parseObject(json, ReqUserLogin.UserBean.class);
            // Book and class settings are stored per user under "<user_id>_<key>". For example,
            // user 42 reads "42_book_id". -1 or "" means unset.
            mClassID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_CLASS_ID, -1);
            mBookID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_BOOK_ID, -1);
            mLogicBookID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_LOGIC_BOOK_ID, -1);
            Log.d("getBookId","bookId="+mBookID);
            mBookName = getConfig().getString(mUser.user_id + "_" + KEY_CONFIG_BOOK_NAME, "");
        }
        // Started exactly once, after the stored user has been restored.
        mUploadThread.start();
    }

    public boolean isDeviceConnected() {
        return mDeviceConnected;
    }

    public final void deviceConnect(String name, String address) {
        mDeviceConnected = false;
        EventBus.getDefault().post(new Events.DeviceConnecting(name, address));
        // address must not be null. Reconnecting to the pen that is already connected only replays
        // the events. Any other address drops the current pen first.
        if (address.equals(mDeviceAddress) && mPenAgent.isConnect(address)) {
            mDeviceConnected = true;
            EventBus.getDefault().post(new Events.DeviceConnected());
        } else {
            if (mPenAgent.isConnect(mDeviceAddress)) {
                mPenAgent.disconnect(mDeviceAddress);
            }
            mDeviceName = TextUtils.isEmpty(name) ? "SmartPen" : name;
            mDeviceAddress = address;
            mPenAgent.connectWithPairing(address);
        }
    }

    /**
     * When the pen is still connected, the disconnected event comes later from the agent's
     * callback. Otherwise it is posted here straight away.
     */
    public final void deviceDisconnect() {
        mHandler.removeCallbacks(mNameTask);
        mHandler.removeCallbacks(mBatteryTask);
        if (mPenAgent.isConnect(mDeviceAddress)) {
            mPenAgent.disconnect(mDeviceAddress);
        } else {
            mDeviceConnected = false;
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }
        mDeviceName = null;
        mDeviceAddress = null;
    }

    public final String getDeviceName() {
        return mDeviceName;
    }

    public final String getDeviceAddress() {
        return mDeviceAddress;
    }

    public final boolean isConnected() {
        return mPenAgent.isConnect(mDeviceAddress);
    }

    public final void requestOffline() {
        mPenAgent.ReqOfflineDataTransfer(true);
    }

    public final void requestOfflineDelete() {
        mPenAgent.RemoveOfflineData();
    }

    @Override
    public void onConnected() {
        mDeviceConnected = true;
        mBatteryWarned.clear();
        EventBus.getDefault().post(new Events.DeviceConnected());
        // The name is queried 2.2 s after connecting and the battery 0.2 s later. The battery
        // query then reschedules itself from onReceivePenBattery.
        mHandler.postDelayed(mNameTask, 2200);
        mHandler.postDelayed(mBatteryTask, 2400);
    }

    @Override
    public void onDisconnected() {
        // A disconnect callback is ignored while the agent still reports the current address as
        // connected.
        if (mPenAgent.isConnect(mDeviceAddress)) {
            return;
		}
        mHandler.removeCallbacks(mNameTask);
        mHandler.removeCallbacks(mBatteryTask);
        // The disconnected event is posted only on the change from connected, so repeated
        // callbacks post it once.
        if (mDeviceConnected) {
            mDeviceConnected = false;
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }
    }

    @Override
    public void onConnectFailed() {
        // A pen that never connected has its own event: the connecting state ends.
        if (!mDeviceConnected) {
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }
        // In the never-connected case mDeviceConnected is already false, so this only cancels the
        // timers and posts no second event.
        onDisconnected();
    }

    @Override
    public void onException(BLEException e) {
    }

    public void setIsShowReview(boolean isShow) {
        mIsShowReview = isShow;
    }

    @Override
    public void onReceiveDot(Dot dot) {
        //如果PageID和BookID任一变化，则清空mPageRequest
        if (mBookID != dot.BookID || mPageID != dot.PageID) {
            mPageRequest = null;
            mPageResponse = null;
            if (mRealTimeDots != null) {
                // Order matters: the unfinished stroke is stored under the old book and page
                // before the ids are switched to the new page.
                DbManager.getInstance().addStroke(mSectionID, mOwnerID, mBookID, mPageID, mRealTimeDots);
                mRealTimeDots = null;
            }
            mBookID = dot.BookID;
            mPageID = dot.PageID;
            mWordID = -1;
            mIsShowReview = false;
        }
        float x = calculateX(dot);
        float y = calculateY(dot);
        // The first dot of a stroke is always treated as PEN_DOWN, whatever type the pen reported,
        // and its position becomes the last down point.
        if (mRealTimeDots == null) {
            mLastDownX = x;
            mLastDownY = y;
            dot.type = Dot.DotType.PEN_DOWN;
            mRealTimeDots = new ArrayList<>();
        }
        mRealTimeDots.add(formatCoordinate(x, y, dot.force));
        // Subscribers get the live buffer, which keeps growing until PEN_UP sets the field to
        // null.
        EventBus.getDefault().post(new Events.ReceiveDot(x, y, dot, mRealTimeDots));
        if (dot.type == Dot.DotType.PEN_UP) {
            DbManager.getInstance().addStroke(mSectionID, mOwnerID, mBookID, mPageID, mRealTimeDots);
            mRealTimeDots = null;
        }
        // The review screen is opened once per page. A page change or setIsShowReview(false) lets
        // the next dot open it again. NEW_TASK is needed because this starts from the Application
        // context.
        if (!mIsShowReview) {
            mIsShowReview = true;
            Intent intent = new Intent(this, ReviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onReceiveOfflineStrokes(Dot dot) {
        //如果PageID和BookID任一变化，保存缓存的点
        if (mOfflineBookID != dot.BookID || mOfflinePageID != dot.PageID) {
            if (mOfflineDots != null) {
                DbManager.getInstance().addStroke(mOfflineSectionID, mOfflineOwnerID, mOfflineBookID, mOfflinePageID, mOfflineDots);
                mOfflineDots = null;
            }
        }
        //重新记录当前sectionID、ownerID、bookID、pageID等
        mOfflineSectionID = dot.SectionID;
        mOfflineOwnerID = dot.OwnerID;
        mOfflineBookID = dot.BookID;
        mOfflinePageID = dot.PageID;

        float x = calculateX(dot);
        float y = calculateY(dot);
        if (mOfflineDots == null) {
            mOfflineDots = new ArrayList<>();
        }
        mOfflineDots.add(formatCoordinate(x, y, dot.force));
        if (dot.type == Dot.DotType.PEN_UP) {
            DbManager.getInstance().addStroke(mOfflineSectionID, mOfflineOwnerID, mOfflineBookID, mOfflinePageID, mOfflineDots);
            mOfflineDots = null;
        }
    }

    @Override
    public void onStartOfflineDownload(boolean success) {
    }

    @Override
    public void onStopOfflineDownload(boolean success) {
    }

    @Override
    public void onOfflineDataList(int pagesize) {
        if (pagesize > 0) {
            EventBus.getDefault().post(new Events.ReceiveOffline());
        }
    }

    @Override
    public void onFinishedOfflineDownload(boolean success) {
        EventBus.getDefault().post(new Events.ReceiveOfflineProgress(true, 100));
    }

    @Override
    public void onReceiveOfflineProgress(int progress) {
        EventBus.getDefault().post(new Events.ReceiveOfflineProgress(false, progress));
    }

    @Override
    public void onReceivePenName(String penName) {
        mDeviceName = penName;
        EventBus.getDefault().post(new Events.ReceiveDeviceName(penName));
    }

    @Override
    public void onReceivePenBattery(int battery, boolean isCharging) {
        // Only one battery query is ever pending. It repeats every 60 s for as long as readings
        // keep arriving.
        mHandler.removeCallbacks(mBatteryTask);
        mHandler.postDelayed(mBatteryTask, 60000);
        // 电池电量不高于阈值并且该阈值没有提醒过时，需要提醒
        // 电池电量大于阈值时，取消提醒状态
        boolean muted = true;
        // Example with thresholds 15, 20, 25, 30: a reading of 18 clears 15 and newly warns 20, 25
        // and 30, so muted is false. A second reading of 18 finds all three already warned, so
        // muted is true. A reading of 26 then clears 15, 20 and 25, and 30 stays warned.
        for (int threshold : mBatteryLevel) {
            if (battery > threshold) {
                mBatteryWarned.append(threshold, false);
            } else if (!mBatteryWarned.get(threshold)) {
                mBatteryWarned.append(threshold, true);
                muted = false;
            }
        }
        EventBus.getDefault().post(new Events.ReceiveDeviceBattery(battery, muted));
    }

    @Override
    public void onReceivePenMac(String penMac) {
    }

    @Override
    public void onReceivePenMemory(int percent) {
    }

    @Override
    public void onReceiveElementCode(ElementCode code) {
    }

    @Override
    public void onReceivePenHandwritingColor(int color) {
    }

    @Override
    public void onReceivePenMcuVersion(String penMcuVersion) {
    }

    @Override
    public void onReceivePenBtFirmware(String penBtFirwware) {

    }

    @Override
    public void onReceivePenAllStatus(PenStatus penAllStatus) {
    }

    @Override
    public void onReceivePresssureValue(int firstPressureValue, int maxPressureValue) {
    }

    @Override
    public void onWritePenSaveOfflineDataResponse(boolean success) {
    }

    @Override
    public void onReceivePenTime(long penTime) {
    }

    @Override
    public void onReceivePenAutoOffTime(int min) {
    }

    @Override
    public void onReceivePenEnableLed(Boolean penEnableLed) {
    }

    @Override
    public void onReceivePenDotType(int dotType) {
    }

    @Override
    public void onReceivePenSensitivity(int gear) {
    }

    @Override
    public void onReceivePenBeepModel(boolean beep) {
    }

    @Override
    public void onReceivePenAutoPowerOnModel(boolean autoPowerOn) {
    }

    @Override
    public void onReceivePenType(String versionType) {
    }

    @Override
    public void onWriteCmdResult(int cmdId) {
    }

    @Override
    public void onReceivePenLedConfig(int penLedConfig) {
    }

    @Override
    public void onPenLedConfigResponse(boolean isSuccess) {
    }

    @Override
    public void onPenDotTypeResponse(boolean penDotTypeResponse) {
    }

    @Override
    public void onPenBeepSetUpResponse(boolean isSuccess) {

    }

    @Override
    public void onPenAutoShutdownSetUpResponse(boolean isSuccess) {

    }

    @Override
    public void onPenAutoPowerOnSetUpResponse(boolean isSuccess) {

    }

    @Override
    public void onPenFactoryResetSetUpResponse(boolean isSuccess) {

    }

    @Override
    public void onPenNameSetupResponse(boolean isSuccess) {
    }

    @Override
    public void onPenTimetickSetupResponse(boolean isSuccess) {

    }

    @Override
    public void onPenChangeLedColorResponse(boolean isSuccess) {

    }

    @Override
    public void onPenPauseOfflineDataTransferResponse(boolean isSuccess) {

    }

    @Override
    public void onPenDeleteOfflineDataResponse(boolean isSuccess) {

    }

    @Override
    public void onPenContinueOfflineDataTransferResponse(boolean isSuccess) {

    }

    @Override
    public void onPenSensitivitySetUpResponse(boolean isSuccess) {

    }

    private float calculateX(Dot dot) {
        // Whole units plus hundredths: x = 12 and fx = 34 give 12.34.
        return dot.x + dot.fx / 100f;
    }

    private float calculateY(Dot dot) {
        // Same as x with 0.5 subtracted: y = 12 and fy = 34 give 11.84.
        return dot.y + dot.fy / 100f - 0.5f;
    }

    private String formatCoordinate(float x, float y, int force) {
        // Locale.US keeps '.' as the decimal mark, so a point reads "12.34,11.84,250" on any
        // device locale.
        return String.format(Locale.US, "%1$.2f,%2$.2f,%3$d", x, y, force);
    }

    /**
     * 设置当前页面信息
     */
    public void setPage(int ownerID, int bookID, int pageID, ReqPageInfo.Data pageInfo, float downX, float downY) {
        // Pages set from outside always use section 1; the supplied page info counts as cached, so
        // no lookup is sent until the page changes.
        mSectionID = 1;
        mOwnerID = ownerID;
        mBookID = bookID;
        mPageID = pageID;
        mPageRequest = null;
        mPageResponse = pageInfo;
        mLastDownX = downX;
        mLastDownY = downY;
        // Dropping the buffer makes the next dot start a new stroke instead of adding to one from
        // the old page.
        mRealTimeDots = null;
    }

    public void resetPage() {
        mPageRequest = null;
        mPageResponse = null;
    }

    public int getSectionID() {
        return mSectionID;
    }

    public int getOwnerID() {
        return mOwnerID;
    }

    public void setClassID(int classID) {
        mClassID = classID;
        // Requires a logged-in user, because the key is prefixed with its user_id.
        getConfig().edit().putInt(mUser.user_id + "_" + KEY_CONFIG_CLASS_ID, classID).apply();
    }

    public int getClassID() {
        return mClassID;
    }

    public void setBookID(int bookId) {
        mBookID = bookId;
        getConfig().edit().putInt(mUser.user_id + "_" + KEY_CONFIG_BOOK_ID, bookId).apply();
        Log.d("setBookID","bookId="+bookId);
    }

    public int getBookID() {
        return mBookID;
    }

    public void setLogicBookID(int bookId) {
        mLogicBookID = bookId;
        getConfig().edit().putInt(mUser.user_id + "_" + KEY_CONFIG_LOGIC_BOOK_ID, bookId).apply();
        Log.d("setBookID","bookId="+bookId);
    }

    public int getLogicBookID() {
        return mLogicBookID;
    }

    public void setBookName(String bookName) {
        mBookName = bookName;
        getConfig().edit().putString(mUser.user_id + "_" + KEY_CONFIG_BOOK_NAME, bookName).apply();
    }

    public String getBookName() {
        return mBookName;
    }

    public int getPageID() {
        return mPageID;
    }

    public void setPageID(int pageId) {
        // Unlike the book id, the page id is kept only in memory.
        mPageID = pageId;
    }

    public int getWordID() {
        return mWordID;
    }

    public void setWordID(int wordID) {
        mWordID = wordID;
    }

    public String getWordName() {
        return mWordName;
    }

    public void setWordName(String wordName) {
        mWordName = wordName;
    }

    public ReqPageInfo.Data getPageResponse() {
        return mPageResponse;
    }

    public void setPageResponse(ReqPageInfo.Data response) {
        mPageResponse = response;
    }

    public ReqPageInfo getPageRequest() {
        return mPageRequest;
    }

    public void setPageRequest(ReqPageInfo request) {
        mPageRequest = request;
    }

    /**
     * This is the live buffer of the stroke in progress. It is null between strokes.
     */
    public ArrayList<String> getLastStroke() {
        return mRealTimeDots;
    }

    public float getLastDownX() {
        return mLastDownX;
    }

    public float getLastDownY() {
        return mLastDownY;
    }

    public String getAccount() {
        return getConfig().getString(KEY_CONFIG_ACCOUNT, null);
    }

    public void setAccount(String account) {
        // An empty or null value removes the key instead of storing "".
        if (TextUtils.isEmpty(account)) {
            getConfig().edit().remove(KEY_CONFIG_ACCOUNT).apply();
        } else {
            getConfig().edit().putString(KEY_CONFIG_ACCOUNT, account).apply();
        }
    }

    public String getPassword() {
        return getConfig().getString(KEY_CONFIG_PASSWORD, null);
    }

    public void setPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            getConfig().edit().remove(KEY_CONFIG_PASSWORD).apply();
        } else {
            getConfig().edit().putString(KEY_CONFIG_PASSWORD, password).apply();
        }
    }

    public ReqUserLogin.UserBean getLoginUser() {
        return mUser;
    }

    /**
     * Passing null removes the stored user, but class, book and book name keep their current
     * values.
     */
    public void setUser(ReqUserLogin.UserBean user) {
        mUser = user;
        if (mUser == null) {
            getConfig().edit().remove(KEY_CONFIG_USER).apply();
        } else {
            getConfig().edit().putString(KEY_CONFIG_USER, JSON.toJSONString(mUser)).apply();
        }
        if (mUser != null) {
            mClassID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_CLASS_ID, -1);
            mBookID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_BOOK_ID, -1);
            mLogicBookID = getConfig().getInt(mUser.user_id + "_" + KEY_CONFIG_LOGIC_BOOK_ID, -1);
            mBookName = getConfig().getString(mUser.user_id + "_" + KEY_CONFIG_BOOK_NAME, "");
        }
        // Any cached page lookup is dropped whenever the user changes.
        resetPage();
    }

    protected SharedPreferences getConfig() {
        // Opened once and kept for the rest of the process.
        if (mConfig == null) {
            mConfig = getSharedPreferences(KEY_CONFIG, Context.MODE_MULTI_PROCESS);
        }
        return mConfig;
    }

    public boolean isTablet() {
        int screen = getResources().getConfiguration().screenLayout;
        screen &= Configuration.SCREENLAYOUT_SIZE_MASK;
        // Returns true for LARGE and XLARGE screens.
        return screen >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isTabletLarge() {
        int screen = getResources().getConfiguration().screenLayout;
        screen &= Configuration.SCREENLAYOUT_SIZE_MASK;
        // Returns true for LARGE only.
        return screen == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
