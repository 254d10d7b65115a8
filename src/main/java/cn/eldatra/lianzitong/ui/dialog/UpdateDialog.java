/*
 * A centred update prompt with a close icon and an update button. Its height is 70% of the shorter
 * screen side and its width twice that. The update button reports to the caller's listener, and
 * either control then closes the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldatra.lianzitong.ui.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {
    private ImageView btClose;
    private TextView btUpdate;
    /**
     * Called with this dialog and the update button's view id as the which value.
     */
    DialogInterface.OnClickListener onClickListener;

    public UpdateDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.Theme_Dialog);
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        btClose = findViewById(R.id.bt_close);
        btClose.setOnClickListener(this);
        btUpdate = findViewById(R.id.bt_update);
        btUpdate.setOnClickListener(this);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // E.g. on 1920x1080 the height is 756 and the width 1512.
                int height = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.7F);
                getWindow().getAttributes().height = height;
                getWindow().getAttributes().width = height * 2;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }

    }

    /**
     * The listener is called before cancel; the close icon goes straight to cancel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_update) {
            onClickListener.onClick(this, R.id.bt_update);
        }

        cancel();
    }
}
