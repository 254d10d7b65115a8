/*
 * Lets a teacher play back a recorded audio file, give a star rating and submit both through
 * ReqTeacherMark, along with the recording's length. The file and length come in through the
 * constructor, and nothing here records or deletes the file. On a successful submit the listener
 * is called if set, otherwise the dialog closes. A failure shows a toast and keeps the dialog
 * open. The back key and outside touches do not close it.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.eldatra.lianzitong.request.ReqHomeworkInfo;
import cn.eldatra.lianzitong.request.ReqTeacherMark;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.io.File;

public class MarkDialog extends Dialog implements View.OnClickListener {
    private ReqHomeworkInfo.CommentInfo comment;
    private SimpleRatingBar grade;
    private long time;
    private File file;
    /**
     * When set, it replaces the close on success, so the listener decides when the dialog goes
     * away.
     */
    private OnMarkListener onMarkListener;

    public interface OnMarkListener {
        void onMark();
    }

    public MarkDialog(Context context, ReqHomeworkInfo.CommentInfo comment, File file, long time) {
        super(context, R.style.Theme_Dialog);
        this.comment = comment;
        this.file = file;
        this.time = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mark);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // Width is 45% of the screen width, e.g. 864 on a 1920-wide screen; the height is
                // left to the layout.
                int width = (int) (metrics.widthPixels * 0.45F);
                getWindow().getAttributes().width = width;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }
        grade = findViewById(R.id.grade);
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play: {
                // Plays the local file, not a URL, through PlayerDialog's File constructor.
                PlayerDialog dialog = new PlayerDialog(getContext(), "", file);
                if (getContext() instanceof BaseActivity) {
                    ((BaseActivity) getContext()).dialogShow(dialog);
                } else {
                    dialog.show();
                }
                break;
            }
            case R.id.cancel: {
                cancel();
                break;
            }
            case R.id.confirm: {
                // The rating is truncated to an int, and time is divided by 1000 with the
                // remainder dropped, e.g. 12500 is sent as 12.
                new ReqTeacherMark(new ReqTeacherMark.Params(App.getInstance().getLoginUser().user_id, comment.comment_id, (int) grade.getRating(), null, file, (int) (time / 1000)), new BaseResponse<BaseData>() {
                    @Override
                    public void onResponse(BaseRequest request, BaseData response) {
                        // Only a literal success counts; otherwise the server's message is shown
                        // and the rating can be submitted again.
                        if ("success".equals(response.return_code)) {
                            if (onMarkListener != null) {
                                onMarkListener.onMark();
                            } else {
                                cancel();
                            }
                        } else {
                            App.getInstance().showToast(response.return_msg);
                        }
                    }

                    @Override
                    public void onResponseError(BaseRequest request) {
                        App.getInstance().showToast(R.string.request_error);
                    }
                }, new LoadingDialog(getContext())).request();
                break;
            }
        }
    }

    public void setOnMarkListener(OnMarkListener onMarkListener) {
        this.onMarkListener = onMarkListener;
    }
}
