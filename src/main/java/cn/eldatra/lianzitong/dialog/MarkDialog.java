/*
 * Lets a teacher submit a mark for a comment. The mark pairs a star rating with a recorded audio
 * file that the play button can preview. Confirm sends ReqTeacherMark with the logged-in user's
 * id, the comment id, the truncated rating, the file and the recording length in seconds. When the
 * response succeeds, the OnMarkListener is called if one is set; otherwise the dialog closes. On a
 * failure a toast is shown and the dialog stays open.
 */
package cn.eldatra.lianzitong.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqHomeworkInfo;
import cn.eldatra.lianzitong.request.ReqTeacherMark;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.io.File;

public class MarkDialog extends Dialog implements View.OnClickListener {

    private ReqHomeworkInfo.CommentInfo comment;
    /**
     * This file is both what the play button previews and what confirm uploads.
     */
    private File file;
    /**
     * Divided by 1000 with truncation when sent, so 12750 becomes 12.
     */
    private long time;
    private SimpleRatingBar grade;
    private OnMarkListener onMarkListener;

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
        // Only the cancel or confirm buttons, or the listener, can close the dialog; the back key
        // and outside taps do not.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                manager.getDefaultDisplay().getMetrics(metrics);
                // The width is 45% of the screen width, for example 864 on a 1920-pixel-wide
                // screen.
                getWindow().getAttributes().width = (int) (metrics.widthPixels * 0.45f);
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
            case R.id.play:
                // Inside a BaseActivity the preview is shown through dialogShow; otherwise it is
                // shown directly.
                PlayerDialog dialog = new PlayerDialog(getContext(), "", file);
                if (getContext() instanceof BaseActivity) {
                    ((BaseActivity) getContext()).dialogShow(dialog);
                } else {
                    dialog.show();
                }
                break;

            case R.id.cancel:
                cancel();
                break;

            case R.id.confirm:
                // The rating is cast to int, so a 4.5-star rating is sent as 4.
                ReqTeacherMark request = new ReqTeacherMark(
                        new ReqTeacherMark.Params(
                                App.getInstance().getLoginUser().user_id,
                                comment.comment_id,
                                (int) grade.getRating(),
                                null,
                                file,
                                (int) (time / 1000)
                        ),
                        new BaseResponse<BaseData>() {
                            @Override
                            public void onResponse(BaseRequest request, BaseData response) {
                                // When a listener is set, the dialog stays open after success and
                                // the listener decides when to close it.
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
                        },
                        new LoadingDialog(getContext())
                );
                request.request();
                break;
        }
    }

    /**
     * Set this before confirming; without it, a successful mark simply cancels the dialog.
     */
    public void setOnMarkListener(OnMarkListener onMarkListener) {
        this.onMarkListener = onMarkListener;
    }

    public interface OnMarkListener {
        void onMark();
    }
}
