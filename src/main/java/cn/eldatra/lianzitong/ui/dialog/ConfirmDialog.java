/*
 * A two-button confirmation dialog centred on screen. Its height is half the shorter screen side
 * and its width twice that. Pressing confirm reports to the caller's listener, and either button
 * then closes the dialog.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.eldatra.lianzitong.ui.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView btCancel;
    private TextView btConfirm;
    /**
     * Receives this dialog and the confirm button's view id as the which value, not one of the
     * DialogInterface button constants.
     */
    DialogInterface.OnClickListener onClickListener;

    public ConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.Theme_Dialog);
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        btCancel = findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(this);
        btConfirm = findViewById(R.id.bt_confirm);
        btConfirm.setOnClickListener(this);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // E.g. on a 1920x1080 screen the height is 540 and the width 1080, in either
                // orientation.
                int height = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.5F);
                getWindow().getAttributes().height = height;
                getWindow().getAttributes().width = height * 2;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }

    }

    /**
     * The listener runs before cancel, so it sees the dialog still open; the cancel button only
     * reaches the cancel call.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_confirm) {
            onClickListener.onClick(this, R.id.bt_confirm);
        }

        cancel();
    }
}
