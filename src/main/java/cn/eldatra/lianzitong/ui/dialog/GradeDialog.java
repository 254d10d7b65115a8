/*
 * Lets a student see a teacher's comment score, listen to its audio and rate the teacher with
 * stars. For a comment whose status is "4", onCreate shows the stored rating read-only and hides
 * the cancel button, and confirm then only closes. Otherwise confirm sends the rating with
 * ReqStudentGrade; on success it calls the listener if one is set and closes the dialog if not.
 * The back key and outside touches do not close it.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.eldatra.lianzitong.request.ReqHomeworkInfo;
import cn.eldatra.lianzitong.request.ReqStudentGrade;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

public class GradeDialog extends Dialog implements View.OnClickListener {
    private ReqHomeworkInfo.CommentInfo comment;
    private SimpleRatingBar grade;
    /**
     * Optional. When set, a successful submit calls it instead of closing the dialog, so closing
     * is then up to the listener.
     */
    private OnGradeListener onGradeListener;

    public interface OnGradeListener {
        void onGrade();
    }

    public GradeDialog(Context context, ReqHomeworkInfo.CommentInfo comment) {
        super(context, R.style.Theme_Dialog);
        this.comment = comment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_grade);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // Only the width is set, at 45% of the screen width, e.g. 864 on a 1920-wide
                // screen; the height is left to the theme and layout.
                int width = (int) (metrics.widthPixels * 0.45F);
                getWindow().getAttributes().width = width;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }
        ((TextView) findViewById(R.id.score)).setText(getContext().getString(R.string.grade_score, comment.comment_fraction));
        grade = findViewById(R.id.grade);
        if (comment.status.equals("4")) {
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.cancel).setVisibility(View.GONE);
            // setIndicator(true) puts the bar in display-only mode, so the stored score_fraction
            // cannot be changed.
            grade.setRating(comment.score_fraction);
            grade.setIndicator(true);
        }
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play: {
                // The audio is streamed from the comment's URL with an empty title.
                PlayerDialog dialog = new PlayerDialog(getContext(), "", comment.comment_audio);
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
                if (comment.status.equals("4")) { // 已打分
                    cancel();
                    return;
                }
                // The star rating is truncated to an int, e.g. 3.5 stars is sent as 3, together
                // with the logged-in user's id and the comment id; a LoadingDialog is passed to
                // the request.
                new ReqStudentGrade(new ReqStudentGrade.Params(App.getInstance().getLoginUser().user_id, comment.comment_id, (int) grade.getRating()), new BaseResponse<BaseData>() {
                    @Override
                    public void onResponse(BaseRequest request, BaseData response) {
                        // The literal comes first, so a null return_code counts as failure; any
                        // other code shows the server's return_msg and leaves the dialog open.
                        if ("success".equals(response.return_code)) {
                            if (onGradeListener != null) {
                                onGradeListener.onGrade();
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
            }
        }
    }

    public void setOnGradeListener(OnGradeListener listener) {
        onGradeListener = listener;
    }
}
