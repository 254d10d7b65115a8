/*
 * Small working replacement for DialogV3's FullScreenDialog (no registry serves it under this
 * name): a full-screen dialog that shows a layout with a cancel and an OK button above it. A button
 * closes the dialog unless its listener answers true.
 */
package com.kongzue.dialog.v3;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;

public class FullScreenDialog extends BaseDialog {
    public interface OnBindView {
        void onBind(FullScreenDialog dialog, View rootView);
    }

    private final Button cancel, ok;

    private FullScreenDialog(AppCompatActivity context, int layoutResId, OnBindView onBindView) {
        dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        cancel = new Button(context);
        ok = new Button(context);
        cancel.setVisibility(View.GONE);
        ok.setVisibility(View.GONE);
        bar.addView(cancel);
        bar.addView(ok);
        root.addView(bar);
        View content = View.inflate(context, layoutResId, null);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        if (onBindView != null) {
            onBindView.onBind(this, content);
        }
        dialog.show();
    }

    public static FullScreenDialog show(AppCompatActivity context, int layoutResId, OnBindView onBindView) {
        return new FullScreenDialog(context, layoutResId, onBindView);
    }

    /**
     * The style argument is ignored here and the dialog always looks the same, whereas DialogV3
     * uses the chosen style to draw the dialog.
     */
    public FullScreenDialog setStyle(DialogSettings.STYLE style) {
        return this;
    }

    public FullScreenDialog setCancelButton(int textResId) {
        return setButton(cancel, textResId, null);
    }

    public FullScreenDialog setOkButton(int textResId, OnDialogButtonClickListener listener) {
        return setButton(ok, textResId, listener);
    }

    private FullScreenDialog setButton(Button button, int textResId, OnDialogButtonClickListener listener) {
        button.setText(textResId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener == null || !listener.onClick(this, v)) {
                doDismiss();
            }
        });
        return this;
    }
}
