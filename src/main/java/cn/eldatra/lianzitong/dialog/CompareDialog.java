/*
 * Shows a stroke comparison in a dialog sized to a 2:1 box. The score and error text come from the
 * compare data, and CompareView animates the page range against that data. The dialog registers
 * itself as the view's finish listener and cancels itself once the comparison ends, so it closes
 * without user action.
 */
package cn.eldatra.lianzitong.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeScore1;
import cn.eldatra.lianzitong.ui.view.CompareView;

public class CompareDialog extends Dialog implements CompareView.CompareListener {

    private ReqPageInfo.RangeInfo range;
    private ReqStrokeScore1.RangeInfo compare;

    public CompareDialog(Context context, ReqPageInfo.RangeInfo range, ReqStrokeScore1.RangeInfo compare) {
        super(context, R.style.Theme_Dialog);
        this.range = range;
        this.compare = compare;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.dialog_compare);
        // Without a window or window manager, the dialog keeps the size set by its theme.
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                manager.getDefaultDisplay().getMetrics(metrics);
                // The window is sized from the shorter screen side, and at most half the width, so
                // it fits in both orientations. For example, on 1920x1080 the height is 756 and the
                // width 1512, a 2:1 box; on 1080x1920 540 and 1080.
                int size = (int) Math.min(Math.min(metrics.widthPixels, metrics.heightPixels) * 0.7f, metrics.widthPixels / 2f);
                getWindow().getAttributes().height = size;
                getWindow().getAttributes().width = size * 2;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }
        ((TextView) findViewById(R.id.score)).setText(getContext().getString(R.string.review_score, compare.count_fraction));
        ((TextView) findViewById(R.id.message)).setText(compare.error_info);
        CompareView compareView = findViewById(R.id.compare);
        // The listener is registered before startCompare, so a comparison that finishes at once
        // still reaches onFinished.
        compareView.setOnFinishedListener(this);
        compareView.startCompare(range, compare);
    }

    @Override
    public void onFinished() {
        cancel();
    }
}
