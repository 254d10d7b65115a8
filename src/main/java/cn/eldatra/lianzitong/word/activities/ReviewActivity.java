/*
 * Shows a reviewed handwriting page and lets the user act on the unit that ReviewView currently
 * reports. The page comes from one of two places. With the three id extras present, a page-info
 * request runs, its result is stored in App, and the page is replayed through onNewIntent;
 * otherwise it comes straight from the page App already holds. ReviewView calls back here for
 * unit, course, compare and range events, and each handler closes the open confirm, player and
 * compare dialogs before showing its own. Server actions run in inner tasks that wait for the
 * page's local strokes to drain, send a request, and report back through a toast, a dialog or a
 * redraw.
 */
package cn.eldatra.lianzitong.word.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.database.Stroke;
import cn.eldatra.lianzitong.ui.dialog.CompareDialog;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;
import cn.eldatra.lianzitong.request.ReqCourseUpload;
import cn.eldatra.lianzitong.request.ReqHomeworkSet;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeClear;
import cn.eldatra.lianzitong.request.ReqStrokeScore1;
import cn.eldatra.lianzitong.request.ReqStrokeScore2;
import cn.eldatra.lianzitong.request.ReqTemplateSet;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.utils.FormatStrategy;
import cn.eldatra.lianzitong.utils.SONPUtil;
import cn.eldatra.lianzitong.widget.ReviewView;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import com.kennyc.view.MultiStateView;

import java.io.File;
import java.util.ArrayList;

import net.ypresto.androidtranscoder.MediaTranscoder;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the listener for clicks, the page-info response, ReviewView events, the level radio
 * group and the speed switch, so several callbacks share the overloaded onCheckedChanged name.
 */
public class ReviewActivity extends BaseActivity implements View.OnClickListener, BaseResponse<ReqPageInfo.Data>, ReviewView.OnReviewListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The code, page and unit extras are only acted on together: if any one is missing,
     * onNewIntent ignores all three and uses the page held by App.
     */
    public static final String PARAMS_CODE_ID = "code_id";
    public static final String PARAMS_PAGE_ID = "page_id";
    public static final String PARAMS_UNIT_ID = "unit_id";
    /**
     * Request codes that route the permission result and the picked video back to this activity's
     * own handlers instead of the superclass.
     */
    private static final int PERMISSION_REQUEST = 100;
    private static final int REQUEST_PICK_VIDEO = 200;
    private TextView title;
    private View intro;
    private View course;
    private View homework;
    private View clear;
    private MultiStateView state;
    /**
     * Set by the intro or course click before the permission and picker flow starts, and read
     * later by CourseTask when it uploads and when it stores the server's answer.
     */
    private boolean isIntro;
    private ReviewView review;
    /**
     * Kept so the response callbacks can drop results from any request other than the latest; it
     * is set to null once the page comes from App.
     */
    private ReqPageInfo page_request;
    private AlertDialog dialog_confirm;
    /**
     * The unit last reported by ReviewView, which may be null; CourseTask and LevelTask take their
     * unit from here.
     */
    private ReqPageInfo.UnitInfo unit_info;
    private PlayerDialog dialog_player;
    private CompareDialog dialog_compare;
    /**
     * Marks the one compare request whose result may still be shown; handlers clear or replace it
     * so that a running CompareTask sees it is stale and drops its result.
     */
    private CompareTask task_compare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_word);
        EventBus.getDefault().register(this);

        title = findViewById(R.id.title);
        intro = findViewById(R.id.intro);
        course = findViewById(R.id.course);
        homework = findViewById(R.id.homework);
        clear = findViewById(R.id.clear);
        state = findViewById(R.id.state);
        review = findViewById(R.id.review);
        review.setOnReviewListener(this);
        RadioGroup level = findViewById(R.id.level);
        // Reflects the stored level in the radio group before the listener is attached, so this
        // initial check does not start a LevelTask; a stored value other than 1–3 leaves no button
        // checked.
        switch (App.getInstance().getLevel()) {
            case 1:
                level.check(R.id.level1);
                break;
            case 2:
                level.check(R.id.level2);
                break;
            case 3:
                level.check(R.id.level3);
                break;
        }
        level.setOnCheckedChangeListener(this);
        Switch speed = findViewById(R.id.speed);
        // The switch is set before its listener is attached for the same reason: setting it does
        // not write back to App.
        speed.setChecked(App.getInstance().getSpeed());
        speed.setOnCheckedChangeListener(this);

        // The launching intent goes through the same path as later intents, so the dialog reset
        // and the page loading live in one place.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because onResponse later reads the extras back
        // through getIntent().
        setIntent(intent);
        if (dialog_confirm != null && dialog_confirm.isShowing())
            dialogCancel(dialog_confirm);
        if (dialog_player != null && dialog_player.isShowing())
            dialogCancel(dialog_player);
        if (dialog_compare != null && dialog_compare.isShowing())
            dialogCancel(dialog_compare);
        // Intro and course stay hidden until onUnitChanged decides, from the newly shown unit,
        // whether they apply.
        intro.setVisibility(View.GONE);
        course.setVisibility(View.GONE);
        if (intent.hasExtra(PARAMS_CODE_ID) && intent.hasExtra(PARAMS_PAGE_ID) && intent.hasExtra(PARAMS_UNIT_ID)) {
            clear.setVisibility(View.GONE);
            homework.setVisibility(View.GONE);
            state.setViewState(MultiStateView.VIEW_STATE_LOADING);

            // Only the page id is sent with the request; the code and unit ids are read later in
            // onResponse, once the page data has arrived.
            int page_id = intent.getIntExtra(PARAMS_PAGE_ID, -1);
            page_request = new ReqPageInfo(new ReqPageInfo.Params(App.getInstance().getLoginUser().user_id, page_id), this, null);
            page_request.request();
        } else {
            page_request = null;
            // Hands ReviewView everything App holds for the current page, including the last
            // stroke and pen-down point, so the view can restore its position.
            review.setPageInfo(App.getInstance().getSectionID(), App.getInstance().getOwnerID(), App.getInstance().getBookID(), App.getInstance().getPageID(), App.getInstance().getPageResponse(), App.getInstance().getLastStroke(), App.getInstance().getLastDownX(), App.getInstance().getLastDownY());
            clear.setVisibility(View.VISIBLE);
            // The homework button is offered only to users with a nonzero teacher_id; clear is
            // always offered in this branch.
            homework.setVisibility(App.getInstance().getLoginUser().teacher_id != 0 ? View.VISIBLE : View.GONE);
            state.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // Once the permission is granted, requestPermission is called again; it now passes its
            // check and opens the video picker, with isIntro still set by the original click.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            } else {
                // On denial the activity only explains itself in a non-cancelable dialog and does
                // not ask again.
                dialogShow(new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.permission_title).setMessage(R.string.permission_sdcard_message).setPositiveButton(R.string.permission_button, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_VIDEO) {
            // A cancelled pick or a result without a content Uri is ignored silently.
            if (data == null || data.getData() == null || resultCode != RESULT_OK)
                return;
            // The task takes the current unit_info as it is at this moment, so a unit change
            // during transcoding or upload does not redirect the upload.
            new CourseTask(data.getData(), unit_info).start();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the page App held for this screen, since the else branch of onNewIntent would
        // otherwise keep showing it.
        App.getInstance().resetPage();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.intro:
                isIntro = true;
                requestPermission();
                break;
            case R.id.course:
                isIntro = false;
                requestPermission();
                break;
            case R.id.homework:
                // Homework and clear need a unit under the pen; without one the click does nothing
                // and shows no dialog.
                if (review.getDrawUnit() == null)
                    return;
                dialogShow(dialog_confirm = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.review_homework_title).setMessage(R.string.review_homework_message).setPositiveButton(R.string.review_homework_button1, (dialog, which) -> {
                    dialogCancel(dialog);
                    // Ids are read from the view when the user confirms, not when the dialog
                    // opened, so they match what is shown at that moment.
                    new HomeworkTask(review.getSectionID(), review.getOwnerID(), review.getBookID(), review.getPageID(), review.getDrawUnit()).execute();
                }).setNegativeButton(R.string.review_homework_button2, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
                break;
            case R.id.clear:
                if (review.getDrawUnit() == null)
                    return;
                dialogShow(dialog_confirm = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.review_clear_title).setMessage(R.string.review_clear_message).setPositiveButton(R.string.review_clear_button1, (dialog, which) -> {
                    dialogCancel(dialog);
                    new ClearTask(review.getSectionID(), review.getOwnerID(), review.getBookID(), review.getPageID(), review.getDrawUnit()).execute();
                }).setNegativeButton(R.string.review_clear_button2, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
                break;
            case R.id.plus:
                // Thickness stays within 1 to 6; each step saves the new value to App and redraws
                // the strokes with it.
                if (App.getInstance().getThickness() < 6) {
                    App.getInstance().setThickness(App.getInstance().getThickness() + 1);
                    review.redrawStrokes();
                }
                break;
            case R.id.minus:
                if (App.getInstance().getThickness() > 1) {
                    App.getInstance().setThickness(App.getInstance().getThickness() - 1);
                    review.redrawStrokes();
                }
                break;
        }
    }

    @Override
    public void onResponse(BaseRequest request, ReqPageInfo.Data data) {
        // Results from a superseded page request are dropped; for example, a second intent
        // arriving before the first response replaces page_request, so the first answer is
        // ignored.
        if (request != page_request)
            return;
        // Anything other than a non-null body whose return_code is exactly "success" shows the
        // error state.
        if (data != null && "success".equals(data.return_code)) {
            int code_id = getIntent().getIntExtra(PARAMS_CODE_ID, 0);
            int unit_id = getIntent().getIntExtra(PARAMS_UNIT_ID, 0);
            // If no unit matches the requested unit id, the pen position defaults to (0, 0).
            float unit_x = 0f;
            float unit_y = 0f;
            for (ReqPageInfo.UnitInfo unit : data.form_def_list) {
                if (unit.form_def_id == unit_id) {
                    unit_x = unit.rect.left;
                    unit_y = unit.rect.top;
                    break;
                }
            }
            // The owner, book and page ids are split out of the code id with SONPUtil and stored
            // together with the page data and the unit's top-left corner.
            App.getInstance().setPage(SONPUtil.getOwnerID(code_id), SONPUtil.getBookID(code_id), SONPUtil.getPageID(code_id), data, unit_x, unit_y);
            // Removing the extras before calling onNewIntent again makes that call take the App
            // branch, rather than sending the same request once more.
            getIntent().removeExtra(PARAMS_CODE_ID);
            getIntent().removeExtra(PARAMS_PAGE_ID);
            getIntent().removeExtra(PARAMS_UNIT_ID);
            onNewIntent(getIntent());
        } else
            state.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void onResponseError(BaseRequest request) {
        if (request != page_request)
            return;
        state.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void onUnitChanged(ReqPageInfo.BookInfo book, ReqPageInfo.UnitInfo unit) {
        // Clearing task_compare makes any running CompareTask drop its result, because the unit it
        // scored is no longer shown.
        task_compare = null;
        if (dialog_confirm != null && dialog_confirm.isShowing())
            dialogCancel(dialog_confirm);
        if (dialog_player != null && dialog_player.isShowing())
            dialogCancel(dialog_player);
        if (dialog_compare != null && dialog_compare.isShowing())
            dialogCancel(dialog_compare);
        unit_info = unit;
        // A null unit means no unit is selected, so the title falls back to the book name.
        if (unit == null) {
            title.setText(book.form_name);
            intro.setVisibility(View.GONE);
            course.setVisibility(View.GONE);
        } else {
            boolean is_intro = false;
            boolean is_course = false;
            int fraction_count = 0;
            int fraction_number = 0;
            // Range type 5 enables the intro button and type 4 the course button. The ranges
            // included in the title average are those with a positive min_fraction_number and a
            // count_fraction of 0 or more.
            for (ReqPageInfo.RangeInfo range : unit.form_range_list) {
                if (range.range_type == 5)
                    is_intro = true;
                if (range.range_type == 4)
                    is_course = true;
                if (range.min_fraction_number > 0 && range.count_fraction > -1) {
                    fraction_count++;
                    fraction_number += range.count_fraction;
                }
            }
            // The title average is the float mean of the included count_fraction values, truncated
            // toward zero. For example, 80 and 91 give 85.5, shown as 85. With no included range,
            // 0f/0 is NaN and the int cast gives 0.
            title.setText(getString(R.string.review_title, unit.unit_nick, (int) (fraction_number * 1f / fraction_count)));
            // Even when the unit has the matching ranges, intro and course uploads are offered
            // only if the book's model_essay_user_id is the logged-in user.
            if (book.model_essay_user_id == App.getInstance().getLoginUser().user_id) {
                intro.setVisibility(is_intro ? View.VISIBLE : View.GONE);
                course.setVisibility(is_course ? View.VISIBLE : View.GONE);
            } else {
                intro.setVisibility(View.GONE);
                course.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCourseClick(ReqPageInfo.BookInfo book, ReqPageInfo.UnitInfo unit, String url) {
        // An empty or null url stops here with a toast, before anything else is reset.
        if (TextUtils.isEmpty(url)) {
            App.getInstance().showToast(R.string.review_course_empty);
            return;
        }
        task_compare = null;
        if (dialog_confirm != null && dialog_confirm.isShowing())
            dialogCancel(dialog_confirm);
        if (dialog_player != null && dialog_player.isShowing())
            dialogCancel(dialog_player);
        if (dialog_compare != null && dialog_compare.isShowing())
            dialogCancel(dialog_compare);
        // Html pages and urls containing one particular host string open in WebViewActivity after
        // an Events.Close is posted on the bus; any other url plays in a PlayerDialog.
        if (url.endsWith(".html") || url.endsWith(".htm") || url.contains("gankao.com")) {
            EventBus.getDefault().post(new Events.Close());
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("BUNDLE_KEY_URL", url);
            startActivity(intent);
        } else
            dialogShow(dialog_player = new PlayerDialog(this, getString(R.string.review_course_title, book.form_name, unit.unit_nick), url));
    }

    @Override
    public void onCompareClick(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.UnitInfo unit, ReqPageInfo.RangeInfo range) {
        // The previous compare task is cleared first, so the old task drops its result when it
        // finishes and the new task becomes the only one whose result is shown.
        task_compare = null;
        if (dialog_confirm != null && dialog_confirm.isShowing())
            dialogCancel(dialog_confirm);
        if (dialog_player != null && dialog_player.isShowing())
            dialogCancel(dialog_player);
        if (dialog_compare != null && dialog_compare.isShowing())
            dialogCancel(dialog_compare);
        (task_compare = new CompareTask(section_id, owner_id, book_id, page_id, unit, range)).execute();
    }

    @Override
    public void onRangeClick(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.RangeInfo range) {
        task_compare = null;
        if (dialog_confirm != null && dialog_confirm.isShowing())
            dialogCancel(dialog_confirm);
        if (dialog_player != null && dialog_player.isShowing())
            dialogCancel(dialog_player);
        if (dialog_compare != null && dialog_compare.isShowing())
            dialogCancel(dialog_compare);
        // The confirm dialog captures the ids and the range from the callback arguments, not from
        // the view, so confirming later acts on the range that was clicked.
        dialogShow(dialog_confirm = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.review_template_title).setMessage(R.string.review_template_message).setPositiveButton(R.string.review_template_button1, (dialog, which) -> {
            dialogCancel(dialog);
            new TemplateTask(section_id, owner_id, book_id, page_id, range).execute();
        }).setNegativeButton(R.string.review_template_button2, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each level saves itself to App first, because LevelTask reads the level from App when it
        // builds its request.
        switch (checkedId) {
            case R.id.level1:
                App.getInstance().setLevel(1);
                new LevelTask().execute();
                break;
            case R.id.level2:
                App.getInstance().setLevel(2);
                new LevelTask().execute();
                break;
            case R.id.level3:
                App.getInstance().setLevel(3);
                new LevelTask().execute();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        App.getInstance().setSpeed(isChecked);
    }

    /**
     * Video picking needs read-storage permission. Once the permission is held, the system content
     * picker opens for any video type; otherwise the request goes out and its result comes back
     * through onRequestPermissionsResult.
     */
    private void requestPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        else
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_PICK_VIDEO);
    }

    /**
     * Transcodes the picked video into a fixed cache file, uploads that file for the given unit,
     * and shows the outcome as a toast. The loading dialog opened in start is closed by
     * showResult, which every failure path and the response callbacks call.
     */
    private class CourseTask implements MediaTranscoder.Listener, BaseResponse<ReqCourseUpload.Data> {
        private Uri data;
        private File file;
        private LoadingDialog dialog;
        private ReqPageInfo.UnitInfo unit_info;
        private ParcelFileDescriptor descriptor;

        private CourseTask(Uri data, ReqPageInfo.UnitInfo unit_info) {
            this.data = data;
            this.unit_info = unit_info;
        }

        private void start() {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
            // Reuses a single "course.mp4" in the external cache. A leftover copy is deleted
            // first, and if that deletion fails the task stops before transcoding.
            file = new File(getExternalCacheDir(), "course.mp4");
            if (file.exists() && !file.delete()) {
                showResult(getString(R.string.review_course_error1));
                return;
            }
            try {
                descriptor = getContentResolver().openFileDescriptor(data, "r");
                // A null descriptor is turned into an exception so that it ends the task through
                // the same error path as a failing open.
                if (descriptor == null)
                    throw new RuntimeException();
            } catch (Exception ex) {
                showResult(getString(R.string.review_course_error1));
                return;
            }
            FormatStrategy format = new FormatStrategy();
            // Transcoding runs with the project's FormatStrategy, and this task receives the
            // result through its listener callbacks.
            MediaTranscoder.getInstance().transcodeVideo(descriptor.getFileDescriptor(), file.getAbsolutePath(), format, this);
        }

        @Override
        public void onTranscodeCanceled() {
            try {
                // Each final transcoder callback closes the source descriptor before reporting or
                // uploading; close failures are ignored.
                descriptor.close();
            } catch (Exception ignored) {
            }
            showResult(getString(R.string.review_course_error1));
        }

        @Override
        public void onTranscodeCompleted() {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            // The upload is for the unit captured at construction, while isIntro is read from the
            // activity at this point. That flag decides whether the file counts as an intro or a
            // course.
            ReqCourseUpload request = new ReqCourseUpload(new ReqCourseUpload.Params(isIntro, App.getInstance().getLoginUser().user_id, unit_info.form_def_id, file), this, null);
            request.request();
        }

        /**
         * Progress is not shown; the loading dialog simply stays up until showResult.
         */
        @Override
        public void onTranscodeProgress(double progress) {
        }

        @Override
        public void onTranscodeFailed(Exception exception) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            showResult(getString(R.string.review_course_error1));
        }

        @Override
        public void onResponse(BaseRequest request, ReqCourseUpload.Data data) {
            // The server message is shown for any non-null reply, whether it succeeded or not.
            // Only on "success" is the returned course or intro written into the captured unit.
            if (data != null) {
                showResult(data.return_msg);
                if ("success".equals(data.return_code)) {
                    if (!isIntro)
                        unit_info.coures = data.coures;
                    else
                        unit_info.introduce = data.introduce;
                }
            } else
                showResult(getString(R.string.request_error));
        }

        @Override
        public void onResponseError(BaseRequest request) {
            showResult(getString(R.string.request_error));
        }

        private void showResult(String result) {
            // When the activity is finishing, nothing is shown and the dialog is left as it is.
            if (isFinishing())
                return;
            dialog.cancel();
            App.getInstance().showToast(result);
        }
    }

    /**
     * Submits the unit as homework once the page's strokes are no longer in the local database.
     */
    private class HomeworkTask extends AsyncTask<Object, Object, String> {
        private ReqPageInfo.UnitInfo unit;
        private int section_id;
        private int owner_id;
        private int book_id;
        private int page_id;
        private LoadingDialog dialog;

        private HomeworkTask(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.UnitInfo unit) {
            this.section_id = section_id;
            this.owner_id = owner_id;
            this.book_id = book_id;
            this.page_id = page_id;
            this.unit = unit;
        }

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Polls the stroke table for this page every 500 ms. The request is sent only when no
            // strokes are left, and the time limit is checked at the top of each pass. For
            // example, strokes that stay for six seconds give about ten sleeps and then the
            // timeout message.
            long start = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - start > 5000)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokes = DbManager.getInstance().getStrokes(section_id, owner_id, book_id, page_id);
                if (strokes.size() > 0) {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }

                if (strokes.size() <= 0) {
                    ReqHomeworkSet request = new ReqHomeworkSet(new ReqHomeworkSet.Params(App.getInstance().getLoginUser().user_id, unit.form_def_id));
                    BaseData data = request.requestAsync();
                    // The server's return_msg is shown whatever the return_code, so a failure text
                    // reaches the user unchanged.
                    return data != null ? data.return_msg : getString(R.string.request_error);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing())
                return;
            dialog.cancel();
            App.getInstance().showToast(result);
        }
    }

    /**
     * Clears the unit's strokes on the server after the same wait for local strokes as
     * HomeworkTask; the view is cleared only when the server reports success.
     */
    private class ClearTask extends AsyncTask<Object, Object, String> {
        private ReqPageInfo.UnitInfo unit;
        private int section_id;
        private int owner_id;
        private int book_id;
        private int page_id;
        private LoadingDialog dialog;

        private ClearTask(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.UnitInfo unit) {
            this.section_id = section_id;
            this.owner_id = owner_id;
            this.book_id = book_id;
            this.page_id = page_id;
            this.unit = unit;
        }

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            long start = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - start > 5000)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokes = DbManager.getInstance().getStrokes(section_id, owner_id, book_id, page_id);
                if (strokes.size() > 0) {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }

                if (strokes.size() <= 0) {
                    ReqStrokeClear request = new ReqStrokeClear(new ReqStrokeClear.Params(App.getInstance().getLoginUser().user_id, unit.form_def_id));
                    BaseData data = request.requestAsync();
                    if (data == null)
                        return getString(R.string.request_error);
                    // A null result means success; any other string is a message for the user.
                    return "success".equals(data.return_code) ? null : data.return_msg;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing())
                return;
            dialog.cancel();
            // On success the unit is removed from the view directly, without reloading the page.
            if (result == null)
                review.clearDrawUnit(unit);
            else
                App.getInstance().showToast(result);
        }
    }

    /**
     * Sets the clicked range as a template on the server, using the same wait for local strokes
     * and the same 5 second limit as the other tasks.
     */
    private class TemplateTask extends AsyncTask<Object, Object, String> {
        private ReqPageInfo.RangeInfo range;
        private int section_id;
        private int owner_id;
        private int book_id;
        private int page_id;
        private LoadingDialog dialog;

        private TemplateTask(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.RangeInfo range) {
            this.section_id = section_id;
            this.owner_id = owner_id;
            this.book_id = book_id;
            this.page_id = page_id;
            this.range = range;
        }

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            long start = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - start > 5000)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokes = DbManager.getInstance().getStrokes(section_id, owner_id, book_id, page_id);
                if (strokes.size() > 0) {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }

                if (strokes.size() <= 0) {
                    // The request is keyed by the range's form_range_id only, not by the page ids
                    // used for the wait.
                    ReqTemplateSet request = new ReqTemplateSet(new ReqTemplateSet.Params(App.getInstance().getLoginUser().user_id, range.form_range_id));
                    BaseData data = request.requestAsync();
                    return data != null ? data.return_msg : getString(R.string.request_error);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing())
                return;
            dialog.cancel();
            App.getInstance().showToast(result);
        }
    }

    /**
     * Asks the server to score one range at the current level and shows the result in a
     * CompareDialog, provided the task is still the one stored in task_compare.
     */
    private class CompareTask extends AsyncTask<Object, Object, ReqStrokeScore1.Data> {
        private int section_id;
        private int owner_id;
        private int book_id;
        private int page_id;
        private ReqPageInfo.UnitInfo unit;
        private ReqPageInfo.RangeInfo range;

        private CompareTask(int section_id, int owner_id, int book_id, int page_id, ReqPageInfo.UnitInfo unit, ReqPageInfo.RangeInfo range) {
            this.section_id = section_id;
            this.owner_id = owner_id;
            this.book_id = book_id;
            this.page_id = page_id;
            this.unit = unit;
            this.range = range;
        }

        @Override
        protected ReqStrokeScore1.Data doInBackground(Object... params) {
            long start = System.currentTimeMillis();
            while (true) {
                // Checking task_compare on each pass lets a superseded task stop waiting early,
                // instead of polling until the time limit.
                if (task_compare != this)
                    return null;
                if (System.currentTimeMillis() - start > 5000)
                    return null;
                ArrayList<Stroke> strokes = DbManager.getInstance().getStrokes(section_id, owner_id, book_id, page_id);
                if (strokes.size() > 0) {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }

                if (strokes.size() <= 0) {
                    ReqStrokeScore1 request = new ReqStrokeScore1(new ReqStrokeScore1.Params(App.getInstance().getLevel(), App.getInstance().getLoginUser().user_id, range.form_range_id));
                    // Both the time limit and a superseded task return null; onPostExecute shows
                    // an error only if the task is still current, so a superseded task stays
                    // silent.
                    return request.requestAsync();
                }
            }
        }

        @Override
        protected void onPostExecute(ReqStrokeScore1.Data result) {
            if (isFinishing())
                return;
            // A task replaced while its request was in flight also drops its result here, on the
            // UI thread.
            if (task_compare != this)
                return;
            if (result == null)
                App.getInstance().showToast(R.string.request_error);
            else if (!"success".equals(result.return_code))
                App.getInstance().showToast(result.return_msg);
            else {
                // Copies the new score fields into the range object that ReviewView already holds,
                // so drawScore and the average below see the updated values.
                range.level = result.form_range_info.level;
                range.count_fraction = result.form_range_info.count_fraction;
                range.min_fraction = result.form_range_info.min_fraction;
                range.min_fraction_number = result.form_range_info.min_fraction_number;
                review.drawScore(range);
                int fraction_count = 0;
                int fraction_number = 0;
                // The loop variable shadows the task's range field only inside the loop; the
                // CompareDialog below receives the field, meaning the range that was just scored.
                for (ReqPageInfo.RangeInfo range : unit.form_range_list) {
                    if (range.min_fraction_number > 0 && range.count_fraction > -1) {
                        fraction_count++;
                        fraction_number += range.count_fraction;
                    }
                }
                title.setText(getString(R.string.review_title, unit.unit_nick, (int) (fraction_number * 1f / fraction_count)));
                // The dialog is kept in dialog_compare so that the next handler or intent can
                // close it.
                dialog_compare = new CompareDialog(ReviewActivity.this, range, result.form_range_info);
                dialogShow(dialog_compare);
            }
        }
    }

    /**
     * Rescoring after a level change: fetches new scores for the whole unit, merges them into the
     * unit's ranges, then redraws every range and the title average.
     */
    private class LevelTask extends AsyncTask<Object, Object, Boolean> {
        private LoadingDialog dialog;
        /**
         * Computed in the background and shown in onPostExecute, which runs only if the task
         * returned true.
         */
        private int average;
        // The unit shown when the level changed, whatever the pen shows meanwhile.
        private final ReqPageInfo.UnitInfo unit_info = ReviewActivity.this.unit_info;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // A missing unit, an empty or null range list, a unit without a type 2 range, or a
            // failed request all return false. In each of these cases the dialog closes and
            // nothing is redrawn.
            if (unit_info == null)
                return false;
            if (unit_info.form_range_list == null || unit_info.form_range_list.size() == 0)
                return false;
            ReqPageInfo.RangeInfo total = null;
            for (ReqPageInfo.RangeInfo range : unit_info.form_range_list) {
                // The first range of type 2 is the one the server is asked about; its reply lists
                // scores for the other ranges.
                if (range.range_type == 2) {
                    total = range;
                    break;
                }
            }
            if (total == null)
                return false;
            // The level is read from App, where onCheckedChanged saved it before starting this
            // task.
            ReqStrokeScore2 request = new ReqStrokeScore2(new ReqStrokeScore2.Params(App.getInstance().getLevel(), App.getInstance().getLoginUser().user_id, total.form_range_id));
            ReqStrokeScore2.Data result = request.requestAsync();
            if (result == null || !"success".equals(result.return_code))
                return false;
            int fraction_count = 0;
            int fraction_number = 0;
            for (ReqPageInfo.RangeInfo range : unit_info.form_range_list) {
                for (ReqStrokeScore2.RangeInfo range_info : result.form_range_info_list) {
                    // Only ranges with a positive min_fraction_number are updated, matched by
                    // form_range_id; the inner loop stops at the first match, and a range with no
                    // match keeps its old values.
                    if (range.min_fraction_number > 0 && range.form_range_id == range_info.form_range_id) {
                        range.level = range_info.level;
                        range.count_fraction = range_info.count_fraction;
                        range.min_fraction = range_info.min_fraction;
                        range.min_fraction_number = range_info.min_fraction_number;
                        break;
                    }
                }
                // Inclusion uses the values after the merge, so a range whose new
                // min_fraction_number is 0 or whose count_fraction is negative drops out of the
                // average.
                if (range.min_fraction_number > 0 && range.count_fraction > -1) {
                    fraction_count++;
                    fraction_number += range.count_fraction;
                }
            }
            // Same truncated mean as the title elsewhere; for example, merged scores 70, 75 and 81
            // give 75.33, stored as 75.
            average = (int) (fraction_number * 1f / fraction_count);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isFinishing())
                return;
            dialog.cancel();
            // The dialog is closed even when rescoring failed, so a false result leaves the view
            // and title as they were.
            if (!result)
                return;
            // Redraws every range of the unit captured at construction, including those whose
            // scores did not change.
            for (ReqPageInfo.RangeInfo range : unit_info.form_range_list)
                review.drawScore(range);
            title.setText(getString(R.string.review_title, unit_info.unit_nick, average));
        }
    }
}
