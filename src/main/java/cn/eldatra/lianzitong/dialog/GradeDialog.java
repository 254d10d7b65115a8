/*
 * Lets a student view a teacher's comment, play its audio and rate it with a star bar. A comment
 * whose status is "4" is treated as already rated: the stored score_fraction is shown read-only,
 * the cancel button is hidden, and confirm only closes the dialog. In other cases confirm sends
 * ReqStudentGrade with the logged-in user's id, the comment id and the rating. When the response
 * succeeds, the OnGradeListener is called if one is set; otherwise the dialog closes.
 */
package cn.eldatra.lianzitong.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqHomeworkInfo;
import cn.eldatra.lianzitong.request.ReqStudentGrade;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

public class GradeDialog extends Dialog implements View.OnClickListener {

    private ReqHomeworkInfo.CommentInfo comment;
    private SimpleRatingBar grade;
    private OnGradeListener onGradeListener;

    public GradeDialog(Context context, ReqHomeworkInfo.CommentInfo comment) {
        super(context, R.style.Theme_Dialog);
        this.comment = comment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_grade);
        // The back key and outside taps are both disabled, so only the buttons or the listener can
        // close this dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                manager.getDefaultDisplay().getMetrics(metrics);
                // The width is 45% of the screen width, for example (int)(1920 * 0.45) = 864.
                getWindow().getAttributes().width = (int) (metrics.widthPixels * 0.45f);
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }
        ((TextView) findViewById(R.id.score)).setText(getContext().getString(R.string.grade_score, comment.comment_fraction));
        grade = findViewById(R.id.grade);
        // status must not be null here, since equals is called on it directly.
        if (comment.status.equals("4")) {
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.cancel).setVisibility(View.GONE);
            grade.setRating(comment.score_fraction);
            // Indicator mode makes the bar display-only, so the stored score cannot be changed.
            grade.setIndicator(true);
        }
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                PlayerDialog dialog = new PlayerDialog(getContext(), "", comment.comment_audio);
                // Inside a BaseActivity the player is shown through dialogShow; with any other
                // context it is shown directly.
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
                if (comment.status.equals("4")) {
                    cancel();
                    break;
                }
                // The float rating is truncated, so 3.5 stars are sent as 3.
                ReqStudentGrade request = new ReqStudentGrade(
                        new ReqStudentGrade.Params(
                                App.getInstance().getLoginUser().user_id,
                                comment.comment_id,
                                (int) grade.getRating()
                        ),
                        new BaseResponse<BaseData>() {
                            @Override
                            public void onResponse(BaseRequest request, BaseData response) {
                                // When a listener is set, the dialog stays open and the listener
                                // decides when to close it.
                                if ("success".equals(response.return_code)) {
                                    if (onGradeListener != null) {
                                        onGradeListener.onGrade();
                                    } else {
                                        cancel();
                                    }
                                } else {
                                    // On a failed return_code or a network error, the dialog stays
                                    // open so the user can try again.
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
     * Must be set before the confirm response arrives; otherwise a successful response just
     * cancels the dialog.
     */
    public void setOnGradeListener(OnGradeListener onGradeListener) {
        this.onGradeListener = onGradeListener;
    }

    public interface OnGradeListener {
        void onGrade();
    }
}
