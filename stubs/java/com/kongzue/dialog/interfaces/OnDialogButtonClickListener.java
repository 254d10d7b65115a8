/* Small working replacement for DialogV3 (no registry serves it under this name): a button's callback; true keeps the dialog open. */
package com.kongzue.dialog.interfaces;

import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

public interface OnDialogButtonClickListener {
    boolean onClick(BaseDialog baseDialog, View v);
}
