/* Small working replacement for DialogV3 (no registry serves it under this name): the dialog that button callbacks receive. */
package com.kongzue.dialog.util;

import android.app.Dialog;

public abstract class BaseDialog {
    protected Dialog dialog;

    public void doDismiss() {
        dialog.dismiss();
    }
}
