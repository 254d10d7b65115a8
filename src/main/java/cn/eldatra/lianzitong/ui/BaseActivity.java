/*
 * Gives every screen guarded dialog helpers and a pen search started for a result; the name and
 * address chosen there are passed to App.deviceConnect. The event handlers run on the main thread
 * and act only while the screen is resumed, so only the screen in front shows them. An offline
 * transfer runs in this order: the ReceiveOffline prompt, then the confirm that opens a progress
 * dialog and calls requestOffline. Progress events fill that dialog, and on the finished event it
 * closes and requestOfflineDelete is called.
 */
package cn.eldatra.lianzitong.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import cn.eldatra.lianzitong.ui.activities.SearchActivity;
import cn.eldatra.lianzitong.utils.Events;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen: shows and cancels its dialogs, finds and connects the pen, and, on the
 * screens that register with the EventBus, shows the pen's battery warnings, offline transfer and
 * errors while they are in front.
 */
public class BaseActivity extends AppCompatActivity {
    private static final int REQUEST_SEARCH = 1000;
    private ProgressDialog mOfflineDialog;

    public void dialogShow(Dialog dialog) {
        // A dialog shown on a finishing activity can fail with a window-token error, so it is
        // dropped instead.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void dialogCancel(DialogInterface dialog) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Opens the pen search; the pen chosen there is connected.
     */
    public void deviceSearch() {
        startActivityForResult(new Intent(this, SearchActivity.class), REQUEST_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result connects nothing; the deviceName and deviceAddress extras
        // come from SearchActivity's result.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            App.getInstance().deviceConnect(data.getStringExtra("deviceName"), data.getStringExtra("deviceAddress"));
        }
    }

    private boolean isFront() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Does nothing here; a subclass can override it to react to the connection state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.DeviceConnected event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.DeviceDisconnected event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.ReceiveDeviceBattery event) {
        if (!event.muted && isFront()) {
            dialogShow(new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.battery_title)
                    .setMessage(getString(R.string.battery_message, event.battery))
                    .setPositiveButton(R.string.permission_button, (dialog, which) -> dialogCancel(dialog))
                    .create());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.ReceiveError event) {
        // A null message only clears an earlier error, so no toast is shown for it.
        if (event.message != null && isFront()) {
            App.getInstance().showToast(event.message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.ReceiveOffline event) {
        if (isFront()) {
            dialogShow(new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.offline_title)
                    .setMessage(R.string.offline_message)
                    .setPositiveButton(R.string.offline_button1, (dialog, which) -> {
                        dialogCancel(dialog);
                        mOfflineDialog = new ProgressDialog(this);
                        mOfflineDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mOfflineDialog.setTitle(R.string.offline_title);
                        mOfflineDialog.setCancelable(false);
                        dialogShow(mOfflineDialog);
                        App.getInstance().requestOffline();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialogCancel(dialog))
                    .setCancelable(false).create());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.ReceiveOfflineProgress event) {
        // Only the screen whose confirm created mOfflineDialog tracks progress; other registered
        // screens ignore these events.
        if (mOfflineDialog == null) {
            return;
        }
        mOfflineDialog.setProgress(event.progress);
        if (event.finished) {
            dialogCancel(mOfflineDialog);
            // Nulled so that progress events after the finish are ignored and requestOfflineDelete
            // runs once per transfer.
            mOfflineDialog = null;
            App.getInstance().requestOfflineDelete();
        }
    }
}
