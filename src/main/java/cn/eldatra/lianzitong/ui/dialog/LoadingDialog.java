package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import cn.eldatra.lianzitong.ui.R;

/**
 * A spinner shown while a request runs; the request cancels it when the answer arrives.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // It cannot be cancelled, so it cannot be dismissed while the request runs; only the
        // request closes it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is built in code, so no layout resource is needed.
        setContentView(new ProgressBar(getContext()));
    }
}
