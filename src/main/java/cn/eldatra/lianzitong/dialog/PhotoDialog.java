/*
 * Shows the dialog_photo layout as a sheet that spans the full screen width and sits at the
 * bottom. The constructor makes it non-cancelable, so the back key and outside taps do not close
 * it.
 */
package cn.eldatra.lianzitong.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.eldatra.lianzitong.R;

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
        // This FrameLayout gives the inflater a parent for building layout params, so the root's
        // layout attributes in dialog_photo are honored. Because attachToRoot is false, the frame
        // is never itself part of the dialog.
        FrameLayout parent = new FrameLayout(getContext());
        parent.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(inflater.inflate(R.layout.dialog_photo, parent, false));
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The width is set to the full display width in pixels, so the sheet runs edge to edge
            // whatever the theme's default width.
            getWindow().getAttributes().width = metrics.widthPixels;
            getWindow().getAttributes().gravity = Gravity.BOTTOM;
        }
    }
}
