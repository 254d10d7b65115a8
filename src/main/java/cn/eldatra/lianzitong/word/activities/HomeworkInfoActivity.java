/*
 * Shows one homework page with its comment and lets a reviewer record a spoken, drawn mark over
 * it. loadData hides all action buttons and fetches the comment. onResponse picks which buttons to
 * show from the comment status and whether the logged-in user owns the comment, then hands the
 * page to ReviewView. Marking runs as a chain: the mark button checks microphone permission and
 * asks the system for screen capture. On approval, the projection goes to the bound RecordService,
 * whose onStarted and onComplete callbacks switch the buttons and open a MarkDialog with the
 * recorded file. The service is bound in onCreate and unbound in onDestroy.
 */
package cn.eldatra.lianzitong.word.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.eldatra.lianzitong.ui.dialog.GradeDialog;
import cn.eldatra.lianzitong.ui.dialog.MarkDialog;
import cn.eldatra.lianzitong.record.RecordService;
import cn.eldatra.lianzitong.request.ReqHomeworkInfo;
import cn.eldatra.lianzitong.request.ReqHomeworkList;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.widget.ReviewView;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import com.kennyc.view.MultiStateView;
import com.kyanogen.signatureview.SignatureView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class HomeworkInfoActivity extends BaseActivity implements View.OnClickListener, BaseResponse<ReqHomeworkInfo.Data>, CompoundButton.OnCheckedChangeListener, RecordService.OnRecordListener {
    /**
     * Shares the value 100 with REQUEST_RECORD_SCREEN, but the two arrive through different
     * callbacks, so they cannot be confused.
     */
    private static final int PERMISSION_REQUEST = 100;
    private static final int REQUEST_RECORD_SCREEN = 100;
    private ReqHomeworkList.HomeworkBean homework_item;
    private MultiStateView state;
    private ReviewView review;
    private View clear, mark, listen, playback, stop;
    private ReqHomeworkInfo.CommentInfo comment_info;
    private MediaProjectionManager record_manager;
    /**
     * Fills record_service once binding completes and registers this activity for recording
     * events; until then, and after a disconnect, record_service is null.
     */
    private ServiceConnection record_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            record_service = ((RecordService.RecordBinder)service).getService();
            record_service.setOnRecordListener(HomeworkInfoActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            record_service = null;
        }
    };
    private RecordService record_service;
    private View record_content;
    private SignatureView record_drawer;
    private Chronometer record_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_info);
        EventBus.getDefault().register(this);
        // The caller must put a HomeworkBean under "item"; its fields feed the title, the request
        // and the page info.
        homework_item = (ReqHomeworkList.HomeworkBean) getIntent().getSerializableExtra("item");
        ((TextView)findViewById(R.id.title)).setText(homework_item.unit_nick);
        findViewById(R.id.state_error).setOnClickListener(this);
        clear = findViewById(R.id.clear);
        mark = findViewById(R.id.mark);
        listen = findViewById(R.id.listen);
        playback = findViewById(R.id.playback);
        stop = findViewById(R.id.stop);
        state = findViewById(R.id.state);
        review = findViewById(R.id.review);
        Switch speed = findViewById(R.id.speed);
        speed.setChecked(App.getInstance().getSpeed());
        speed.setOnCheckedChangeListener(this);
        record_content = findViewById(R.id.record_content);
        record_drawer = findViewById(R.id.record_drawer);
        record_timer = findViewById(R.id.record_timer);
        ((AnimationDrawable)((ImageView)findViewById(R.id.record_icon)).getDrawable()).start();
        // loadData uses the views found above, so it must run after them.
        loadData();
        record_manager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        bindService(new Intent(this, RecordService.class), record_connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result array means the request was interrupted and is treated like a
            // denial. On a grant, the mark click is replayed so the flow continues without another
            // tap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mark.performClick();
            } else {
                App.getInstance().showToast(R.string.homework_permission_message);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RECORD_SCREEN) {
            // If the user declines capture, the method returns and nothing changes.
            if (resultCode != RESULT_OK || data == null) {
                return;
            }
            // Hidden right away so a second recording cannot be requested before onStarted updates
            // the buttons.
            mark.setVisibility(View.GONE);
            record_service.startRecord(record_manager.getMediaProjection(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(record_connection);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.minus:
                // Line thickness stays between 1 and 6: minus stops at 1 and plus at 6, and the
                // strokes are redrawn with the new value.
                if (App.getInstance().getThickness() > 1) {
                    App.getInstance().setThickness(App.getInstance().getThickness() - 1);
                    review.redrawStrokes();
                }
                break;
            case R.id.plus:
                if (App.getInstance().getThickness() < 6) {
                    App.getInstance().setThickness(App.getInstance().getThickness() + 1);
                    review.redrawStrokes();
                }
                break;
            case R.id.playback:
                review.playbackStrokes();
                break;
            case R.id.state_error:
                loadData();
                break;
            case R.id.listen: {
                GradeDialog dialog = new GradeDialog(this, comment_info);
                // After grading, the dialog closes and the comment is reloaded so the buttons
                // match the new status.
                dialog.setOnGradeListener(() -> {
                    dialogCancel(dialog);
                    loadData();
                });
                dialogShow(dialog);
                break;
            }
            case R.id.mark:
                // Without the permission, the request is made and the click ends;
                // onRequestPermissionsResult clicks again once access is granted.
                if (!checkPermission()) {
                    return;
                }
                // The service is not bound yet, so the click is ignored.
                if (record_service == null) {
                    return;
                }
                Intent captureIntent = record_manager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, REQUEST_RECORD_SCREEN);
                break;
            case R.id.stop:
                if (record_service == null) {
                    return;
                }
                record_service.stopRecord();
                break;
            case R.id.clear:
                record_drawer.clearCanvas();
                break;
        }
    }

    @Override
    public void onResponse(BaseRequest request, ReqHomeworkInfo.Data data) {
        // Null data or a non-"success" code shows the error view, from which a tap on state_error
        // reloads.
        if (data != null && "success".equals(data.return_code)) {
            comment_info = data.form_comment_info;
            // The owner is the user whose phone matches the comment's user_phone. Status "1" shows
            // only playback, for everyone; "2" also lets others mark; "3" and "4" also let the
            // owner listen. Any other value hides every button. stop and clear stay hidden in all
            // cases until a recording starts.
            switch (data.form_comment_info.status) {
                case "1": {
                    if (App.getInstance().getLoginUser().user_phone.equals(data.form_comment_info.user_phone)) {
                        mark.setVisibility(View.GONE);
                        listen.setVisibility(View.GONE);
                        playback.setVisibility(View.VISIBLE);
                    } else {
                        mark.setVisibility(View.GONE);
                        listen.setVisibility(View.GONE);
                        playback.setVisibility(View.VISIBLE);
                    }
                    stop.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                    break;
                }
                case "2": {
                    if (App.getInstance().getLoginUser().user_phone.equals(data.form_comment_info.user_phone)) {
                        mark.setVisibility(View.GONE);
                        listen.setVisibility(View.GONE);
                        playback.setVisibility(View.VISIBLE);
                    } else {
                        mark.setVisibility(View.VISIBLE);
                        listen.setVisibility(View.GONE);
                        playback.setVisibility(View.VISIBLE);
                    }
                    stop.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                    break;
                }
                case "3":
                case "4": {
                    if (App.getInstance().getLoginUser().user_phone.equals(data.form_comment_info.user_phone)) {
                        mark.setVisibility(View.GONE);
                        listen.setVisibility(View.VISIBLE);
                        playback.setVisibility(View.VISIBLE);
                    } else {
                        mark.setVisibility(View.GONE);
                        listen.setVisibility(View.GONE);
                        playback.setVisibility(View.VISIBLE);
                    }
                    stop.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                    break;
                }
                default:
                    mark.setVisibility(View.GONE);
                    stop.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                    listen.setVisibility(View.GONE);
                    playback.setVisibility(View.GONE);
                    break;
            }
            // ReviewView takes data shaped like a book page, so one is assembled here: the page
            // info and the single form definition come from this reply, and the book fields from
            // the homework item.
            ReqPageInfo.Data info = new ReqPageInfo.Data();
            info.form_base_info = new ReqPageInfo.BookInfo();
            info.form_page_info = data.form_page_info;
            info.form_def_list = new ArrayList<>();
            info.form_base_info.form_base_id = homework_item.form_base_id;
            info.form_base_info.form_name = homework_item.form_name;
            info.form_base_info.form_pdf_img_path = homework_item.form_pdf_img_path;
            info.form_def_list.add(data.form_def_info);
            // The page data is the only real value passed; every other argument is -1 or null.
            review.setPageInfo(-1, -1, -1, -1, info, null, -1, -1);
            state.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            state.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        state.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        App.getInstance().setSpeed(isChecked);
    }

    private void loadData() {
        // Clearing every action button first stops buttons from a previous status from showing
        // while the reload is pending.
        stop.setVisibility(View.GONE);
        mark.setVisibility(View.GONE);
        clear.setVisibility(View.GONE);
        listen.setVisibility(View.GONE);
        playback.setVisibility(View.GONE);
        state.setViewState(MultiStateView.VIEW_STATE_LOADING);
        // No loading dialog is passed because the MultiStateView shows the loading state instead.
        new ReqHomeworkInfo(new ReqHomeworkInfo.Params(App.getInstance().getLoginUser().user_id, homework_item.comment_id), this, null).request();
    }

    private boolean checkPermission() {
        // Only microphone access is checked here; screen capture is approved separately through
        // the capture intent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returns false straight away; the answer arrives later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
        return false;
    }

    @Override
    public void onStarted() {
        // The timer base is the start moment, so the elapsed time equals the recording length.
        record_timer.setBase(SystemClock.elapsedRealtime());
        record_timer.start();
        mark.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);
        clear.setVisibility(View.VISIBLE);
        record_content.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComplete(File result) {
        // The buttons, overlay and drawing are reset before the result is checked, so the screen
        // is ready again even when recording fails.
        record_timer.stop();
        stop.setVisibility(View.GONE);
        clear.setVisibility(View.GONE);
        mark.setVisibility(View.VISIBLE);
        record_content.setVisibility(View.INVISIBLE);
        record_drawer.clearCanvas();
        if (result == null || !result.exists()) {
            App.getInstance().showToast(R.string.homework_record_error);
        } else {
            // Duration in ms: for example, base 100 000 and completion at 145 000 gives 45 000.
            MarkDialog dialog = new MarkDialog(this, comment_info, result, SystemClock.elapsedRealtime() - record_timer.getBase());
            dialog.setOnMarkListener(() -> {
                dialogCancel(dialog);
                // After a mark is submitted, the page closes instead of reloading.
                finish();
            });
            dialogShow(dialog);
        }
    }
}
