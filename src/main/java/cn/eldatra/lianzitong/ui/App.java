/*
 * Holds the single application instance for static access and keeps the user's drawing and scoring
 * settings in the config preferences; each getter falls back to a default when nothing is stored.
 * Every activity that is created and not yet destroyed is tracked through the lifecycle callbacks.
 * A UserLogout event on the EventBus can then finish them all and open the login screen as a new
 * task. Version info is stored as a JSON string and parsed back on each read.
 */
package cn.eldatra.lianzitong.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.eldatra.lianzitong.request.ReqSysVersion;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.word.activities.LoginActivity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application: BaseApplication's pen and page state, plus the settings kept in the config
 * preferences (thickness, level, speed, version info, last pen), toasts and the open screens.
 */
public class App extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    private static final String KEY_CONFIG_THICKNESS = "thickness";
    private static final String KEY_CONFIG_LEVEL = "level";
    private static final String KEY_CONFIG_SPEED = "speed";
    private static final String KEY_CONFIG_VERSION = "version_info";
    private static final String KEY_CONFIG_DEVICE_NAME = "device_name";
    private static final String KEY_CONFIG_DEVICE_ADDRESS = "device_address";
    private static App instance;
    private final List<Activity> mActivities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate(), so code run during the base class's startup already finds
        // the instance through getInstance().
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Registered for the app's whole life, so the logout handler below runs whichever screen
        // is open.
        EventBus.getDefault().register(this);
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes every open screen.
     */
    public void activityClear() {
        // Loops over a copy, so entries removed from mActivities by onActivityDestroyed cannot
        // disturb the iteration.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }

    /**
     * An expired session: every screen closes and the login screen opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.UserLogout event) {
        activityClear();
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public int getThickness() {
        // Default 2 when unset; StrokeDrawer multiplies this value by its scale for every dot.
        return getConfig().getInt(KEY_CONFIG_THICKNESS, 2);
    }

    public void setThickness(int thickness) {
        getConfig().edit().putInt(KEY_CONFIG_THICKNESS, thickness).apply();
    }

    public int getLevel() {
        return getConfig().getInt(KEY_CONFIG_LEVEL, 1);
    }

    public void setLevel(int level) {
        getConfig().edit().putInt(KEY_CONFIG_LEVEL, level).apply();
    }

    public boolean getSpeed() {
        return getConfig().getBoolean(KEY_CONFIG_SPEED, false);
    }

    public void setSpeed(boolean speed) {
        getConfig().edit().putBoolean(KEY_CONFIG_SPEED, speed).apply();
    }

    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public ReqSysVersion.VersionBean getVersionInfo() {
        String json = getConfig().getString(KEY_CONFIG_VERSION, null);
        // Null or empty stored text means no version info, so callers get null and MainActivity's
        // update check is skipped.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, ReqSysVersion.VersionBean.class);
    }

    public void setVersionInfo(ReqSysVersion.VersionBean versionInfo) {
        // Storing null removes the key, which getVersionInfo then reads back as null.
        getConfig().edit().putString(KEY_CONFIG_VERSION, versionInfo == null ? null : JSON.toJSONString(versionInfo)).apply();
    }

    public void setDeviceNameCache(String name) {
        getConfig().edit().putString(KEY_CONFIG_DEVICE_NAME, name).apply();
    }

    public void setDeviceAddressCache(String address) {
        getConfig().edit().putString(KEY_CONFIG_DEVICE_ADDRESS, address).apply();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Added on create and removed on destroy, so the list holds the screens activityClear has
        // to close.
        mActivities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
