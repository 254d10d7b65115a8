/*
 * A full-width sheet pinned to the bottom of the screen that shows the dialog_photo layout; it
 * cannot be cancelled with the back key and handles no clicks itself.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.eldatra.lianzitong.ui.R;

public class PhotoDialog extends Dialog {
    private LayoutInflater inflater;

    public PhotoDialog(Context context) {
        super(context, R.style.Theme_Dialog_Bottom);
        setCancelable(false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(getContext());
        // The layout is inflated against this unattached FrameLayout so that its root layout_
        // attributes are resolved, while attachToRoot false keeps it out of that parent.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(inflater.inflate(R.layout.dialog_photo, layout, false));
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            getWindow().getAttributes().width = metrics.widthPixels;
            getWindow().getAttributes().gravity = Gravity.BOTTOM;
        }
    }
}
