/*
 * Shows a review screen for one page of written work and runs the server actions started from it.
 * Page data comes from a request or from a response already cached in the App singleton, and it is
 * passed to ReviewView. That view calls back here when the unit changes or a course, compare or
 * range is chosen. Each callback first closes any open dialog or web page, then starts an
 * AsyncTask. Every task except LevelTask first polls the local stroke store until the page has no
 * pending strokes, then sends its request and updates the views on the main thread. The App
 * singleton holds the page request and response, level, speed and thickness. The task_compare
 * field marks which compare result may still be shown.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.database.Stroke;
import cn.eldatra.lianzitong.request.ReqHomeworkSet;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeClear;
import cn.eldatra.lianzitong.request.ReqStrokeScore1;
import cn.eldatra.lianzitong.request.ReqStrokeScore2;
import cn.eldatra.lianzitong.request.ReqTemplateSet;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.ui.dialog.CompareDialog;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;
import cn.eldatra.lianzitong.ui.view.ReviewView;
import cn.eldatra.lianzitong.utils.Events;

import com.kennyc.view.MultiStateView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity implements every listener itself, so one instance receives clicks, the page-info
 * reply, ReviewView callbacks, level radio changes and speed switch toggles.
 */
public class ReviewActivity extends BaseActivity implements View.OnClickListener, BaseResponse<ReqPageInfo.Data>, ReviewView.OnReviewListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult, so this
     * result is told apart from those left to the superclass.
     */
    private final static int PERMISSION_REQUEST = 100;
    /**
     * Request code for the video picker that requestPermission starts; onActivityResult only
     * forwards results to the superclass.
     */
    private final static int REQUEST_PICK_VIDEO = 200;
    private ImageView deviceStatus;
    private ReviewView review;
    private MultiStateView state;
    private LinearLayout llClear;
    private ConstraintLayout llScore;
    private TextView tvTitle;
    private TextView tvScore;
    private TextView tvScoreLabel;
    /**
     * Confirmation dialog for clearing a unit or setting a template. It is kept so that later
     * callbacks and new intents can dismiss it while it is open.
     */
    private AlertDialog dialog_confirm;
    private PlayerDialog dialog_player;
    private CompareDialog dialog_compare;
    /**
     * Marks the only compare task whose result may be shown. A running task that finds this field
     * pointing elsewhere (replaced or set to null) stops polling and drops its result.
     */
    private CompareTask task_compare;
    /**
     * Unit last reported by onUnitChanged. LevelTask reads its range list, so a level change made
     * before any unit is reported returns false and leaves the score alone.
     */
    private ReqPageInfo.UnitInfo unit_info;
    /**
     * True after WebViewActivity is started. While it is true, the next action posts Events.Close
     * on the EventBus to close that page, then clears the flag.
     */
    private boolean isWebviewShowing = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // Registered before any event can arrive and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.play).setOnClickListener(this);
        deviceStatus = findViewById(R.id.device_status);
        llClear = findViewById(R.id.ll_clear);
        llScore = findViewById(R.id.ll_score);
        tvTitle = findViewById(R.id.tv_title);
        tvScore = findViewById(R.id.tv_score);
        tvScoreLabel = findViewById(R.id.tv_score_label);
        // The title and score stay hidden until onUnitChanged reports a unit.
        tvTitle.setVisibility(View.INVISIBLE);
        tvScoreLabel.setVisibility(View.INVISIBLE);
        tvScore.setVisibility(View.INVISIBLE);
        state = findViewById(R.id.state);
        review = findViewById(R.id.review);
        review.setOnReviewListener(this);
        RadioGroup rg_level = findViewById(R.id.level);
        switch (App.getInstance().getLevel())
        {
            case 1:
                rg_level.check(R.id.level1);
                break;
            case 2:
                rg_level.check(R.id.level2);
                break;
            case 3:
                rg_level.check(R.id.level3);
                break;
        }
        rg_level.setOnCheckedChangeListener(this);
        Switch sSpeed = findViewById(R.id.speed);
        // Same order for the switch: its state is set before the listener, so restoring it does
        // not write the value back to App.
        sSpeed.setChecked(App.getInstance().getSpeed());
        sSpeed.setOnCheckedChangeListener(this);
        // The first launch goes through the same load path as a later intent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Closes every open dialog and the web page, so the reloaded page starts with no overlay
        // left from the earlier one.
        if (dialog_confirm !=null && dialog_confirm.isShowing()){
            dialogCancel(dialog_confirm);
        }
        if (dialog_player != null && dialog_player.isShowing())
        {
            dialogCancel(dialog_player);
        }
        if (dialog_compare != null && dialog_compare.isShowing())
        {
            dialogCancel(dialog_compare);
        }
        if(isWebviewShowing){
            EventBus.getDefault().post(new Events.Close());
            isWebviewShowing = false;
        }
        // A page response already cached in App is reused directly. A request is sent only when no
        // response is cached, and the view shows its loading state meanwhile.
        if (App.getInstance().getPageResponse() == null)
        {
            // While loading, the clear area cannot take focus; it becomes focusable once content
            // is shown.
            llClear.setFocusable(false);
            state.setViewState(MultiStateView.VIEW_STATE_LOADING);
            ReqPageInfo requestPageInfo = new ReqPageInfo(new ReqPageInfo.Params(App.getInstance().getLoginUser().user_id, App.getInstance().getSectionID(), App.getInstance().getOwnerID(), App.getInstance().getBookID(), App.getInstance().getPageID(), "fuhaoshu"), ReviewActivity.this, null);
            requestPageInfo.request();
            // The request is stored in App after request() is issued. onResponse and
            // onResponseError compare against this stored object to ignore older replies.
            App.getInstance().setPageRequest(requestPageInfo);
        }
        else
        {
            // Passes the last stroke and touch-down coordinates held in App along with the IDs, so
            // the view can restore its earlier place on the page.
            review.setPageInfo(App.getInstance().getSectionID(), App.getInstance().getOwnerID(), App.getInstance().getBookID(), App.getInstance().getPageID(), App.getInstance().getPageResponse(),App.getInstance().getLastStroke(),App.getInstance().getLastDownX(), App.getInstance().getLastDownY(), App.getInstance().getWordID());
            llClear.setFocusable(true);
            state.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reads the connection state on every resume. While the activity stays registered, the
        // getEvent handlers keep the icon current.
        if (App.getInstance().isConnected())
            deviceStatus.setImageResource(R.drawable.device_connect);
        else
            deviceStatus.setImageResource(R.drawable.device_disconnect);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST)
        {
            // Only one permission is requested, so grantResults[0] is its result. If it is
            // granted, requestPermission runs again, passes its check and opens the video picker.
            // If it is denied, a non-cancelable explanation dialog is shown.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                requestPermission();
            }
            else
            {
                dialogShow(new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.permission_title).setMessage(R.string.permission_sdcard_message).setPositiveButton(R.string.permission_button, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // If no response was ever cached, the page state in App is reset so the next screen starts
        // fresh. A cached response is kept for reuse by a later review screen.
        if (App.getInstance().getPageResponse() == null)
            App.getInstance().resetPage();
        EventBus.getDefault().unregister(this);
        App.getInstance().setIsShowReview(false);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.play:
                review.playCourse();
                break;
             // Thickness stays within 1 to 6: minus stops at 1 and plus stops at 6. Each change
             // redraws the strokes at the new width.
             case R.id.minus:
                if (App.getInstance().getThickness() > 1)
                {
                    App.getInstance().setThickness(App.getInstance().getThickness() - 1);
                    review.redrawStrokes();
                }
                break;
            case R.id.plus:
                if (App.getInstance().getThickness() < 6 )
                {
                    App.getInstance().setThickness(App.getInstance().getThickness() + 1);
                    review.redrawStrokes();
                }
                break;
            case R.id.clear:
                // Clearing needs a unit drawn in the view; if there is none, the click does
                // nothing.
                if (review.getDrawUnit() == null)
                    return;
                // The dialog is kept in dialog_confirm so that other actions can close it. On
                // confirm, ClearTask gets the view's IDs and unit as they are at that moment, not
                // as they were when the dialog opened.
                dialogShow(dialog_confirm = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.review_clear_title).setMessage(R.string.review_clear_message).setPositiveButton(R.string.review_clear_button1, (dialog, which) -> {
                    dialogCancel(dialog);
                    new ClearTask(review.getSectionID(),review.getOwnerID(),review.getBookID(),review.getPageID(), review.getDrawUnit()).execute();
                }).setNegativeButton(R.string.review_clear_button2, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
                break;
            case R.id.device_status:
                deviceSearch();
                break;
        }
    }

    @Override
    public void onResponse(BaseRequest request, final ReqPageInfo.Data response)
    {
        // Ignores any reply that does not belong to the request stored in App, for example one
        // from an earlier intent. The stored request is then cleared, so each request is matched
        // only once.
        if (request != App.getInstance().getPageRequest())
            return;
        App.getInstance().setPageRequest(null);
        // A null reply, or a return code other than "success", shows the error state and resets
        // the page in App, so the next intent sends a new request.
        if (response == null || !"success".equals(response.return_code))
        {
            state.setViewState(MultiStateView.VIEW_STATE_ERROR);
            App.getInstance().resetPage();
            return;
        }
        // The response is cached before setPageInfo, because setPageInfo is given the value read
        // back from App.
        App.getInstance().setPageResponse(response);
        review.setPageInfo(App.getInstance().getSectionID(), App.getInstance().getOwnerID(), App.getInstance().getBookID(), App.getInstance().getPageID(), App.getInstance().getPageResponse(),App.getInstance().getLastStroke(), App.getInstance().getLastDownX(), App.getInstance().getLastDownY(), App.getInstance().getWordID());
        llClear.setFocusable(true);
        state.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    public void onResponseError(BaseRequest request)
    {
        // Same matching as onResponse. A failed transport shows the error state and resets the
        // page.
        if (request != App.getInstance().getPageRequest())
            return;
        App.getInstance().setPageRequest(null);
        state.setViewState(MultiStateView.VIEW_STATE_ERROR);
        App.getInstance().resetPage();
    }

    @Override
    public void onUnitChanged(ReqPageInfo.BookInfo book, ReqPageInfo.UnitInfo unitInfo)
    {
        // Stores the unit nick as the word name; onCourseClick later puts it in the web page
        // query.
        App.getInstance().setWordName(unitInfo.unit_nick);
        // Dropping the reference makes a running CompareTask stop polling and discard its result.
        task_compare = null;
        if (dialog_confirm !=null && dialog_confirm.isShowing()){
            dialogCancel(dialog_confirm);
        }
        if (dialog_player != null && dialog_player.isShowing())
        {
            dialogCancel(dialog_player);
        }
        if (dialog_compare != null && dialog_compare.isShowing())
        {
            dialogCancel(dialog_compare);
        }
        if(isWebviewShowing){
            EventBus.getDefault().post(new Events.Close());
            isWebviewShowing = false;
        }

        unit_info = unitInfo;
        int count = 0;
        int score = 0;
        // Averages the ranges that have range_type 2, a non-zero level and a count_fraction of 0
        // or more. For example, scores 80, 90 and -1 give count 2 and score 170, so the result is
        // round(85.0) = 85. If no range matches, the label is hidden and the score text cleared.
        for (ReqPageInfo.RangeInfo rangeInfoBean : unitInfo.form_range_list){
            if(rangeInfoBean.range_type != 2 || rangeInfoBean.level == 0)
                continue;
            if(rangeInfoBean.count_fraction >=0) {
                score += rangeInfoBean.count_fraction;
                count++;
            }
        }
        if(count>0){
            long average = Math.round(score * 1.0 / count);
            tvScore.setText(getString(R.string.review_score, average));
            tvScoreLabel.setVisibility(View.VISIBLE);
            tvScore.setVisibility(View.VISIBLE);
        }else{
            tvScoreLabel.setVisibility(View.INVISIBLE);
            tvScore.setText("");
        }
        tvTitle.setVisibility(View.VISIBLE);
        // The title joins the page number and the unit nick with " - ".
        tvTitle.setText(unitInfo.page_no + " - " + unitInfo.unit_nick);
    }

    @Override
    public void onCourseClick(ReqPageInfo.BookInfo book, ReqPageInfo.UnitInfo unit, String course)
    {
        // Invalidates any running compare and clears overlays, as the other view callbacks do.
        task_compare = null;
        if (dialog_confirm !=null && dialog_confirm.isShowing())
        {
            dialogCancel(dialog_confirm);
        }
        if (dialog_player != null && dialog_player.isShowing())
        {
            dialogCancel(dialog_player);
        }
        if (dialog_compare != null && dialog_compare.isShowing())
        {
            dialogCancel(dialog_compare);
        }
        if(isWebviewShowing){
            EventBus.getDefault().post(new Events.Close());
            isWebviewShowing = false;
        }
        // A course ending in .mp4 plays in a PlayerDialog inside this activity. Any other value,
        // null included, opens WebViewActivity on a page built from the stored word name and user
        // id, and the page is marked as open so later actions close it.
        if(course!=null && course.endsWith(".mp4")) {
            dialog_player = new PlayerDialog(this,getString(R.string.review_course_title, book.form_name, unit.unit_nick) ,course);
            dialogShow(dialog_player);
        }
        else{
            String url =  String.format("http://video-site.example/video/play?char=%s&userId=%s",App.getInstance().getWordName(),App.getInstance().getLoginUser().user_id);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("BUNDLE_KEY_URL", url);
            startActivity(intent);
            isWebviewShowing = true;
        }
    }

    @Override
    public void onCompareClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unit, ReqPageInfo.RangeInfo range)
    {
        if (task_compare != null)
        {
            task_compare.cancel(true);
            task_compare = null;
        }
        if (dialog_confirm !=null && dialog_confirm.isShowing()){
            dialogCancel(dialog_confirm);
        }
        if (dialog_player != null && dialog_player.isShowing())
        {
            dialogCancel(dialog_player);
        }
        if (dialog_compare != null && dialog_compare.isShowing())
        {
            dialogCancel(dialog_compare);
        }
        if(isWebviewShowing){
            EventBus.getDefault().post(new Events.Close());
            isWebviewShowing = false;
        }
        // The new task polls the local stroke store before asking the server for the range's
        // score.
        task_compare = new CompareTask(sectionID, ownerID, bookID, pageID, unit, range);
        task_compare.execute();
    }

    @Override
    public void onRangeClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.RangeInfo rangeInfoBean)
    {
        // Drops the compare reference and closes overlays before asking for confirmation.
        task_compare = null;
        if (dialog_confirm !=null && dialog_confirm.isShowing()){
            dialogCancel(dialog_confirm);
        }
        if (dialog_player != null && dialog_player.isShowing())
        {
            dialogCancel(dialog_player);
        }
        if (dialog_compare != null && dialog_compare.isShowing())
        {
            dialogCancel(dialog_compare);
        }
        if(isWebviewShowing){
            EventBus.getDefault().post(new Events.Close());
            isWebviewShowing = false;
        }

        // Confirming starts TemplateTask for the clicked range with the IDs passed in by the view;
        // cancel only closes the dialog.
        dialogShow(dialog_confirm = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle(R.string.review_template_title).setMessage(R.string.review_template_message).setPositiveButton(R.string.review_template_button1, (dialog, which) -> {
            dialogCancel(dialog);
            new TemplateTask(sectionID, ownerID, bookID, pageID,  rangeInfoBean).execute();
        }).setNegativeButton(R.string.review_template_button2, (dialog, which) -> dialogCancel(dialog)).setCancelable(false).create());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        // Each level button saves its level to App and then fetches fresh scores at that level
        // through LevelTask. Any other id is ignored.
        switch (checkedId)
        {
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The switch state is only stored in App; the rest of this activity does not read it back.
        App.getInstance().setSpeed(isChecked);
    }

    private void requestPermission()
    {
        // If read permission is missing, it is requested and the method returns;
        // onRequestPermissionsResult calls back here once it is granted. Otherwise a picker for
        // any video type opens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    @Override
    public void getEvent(Events.DeviceConnected event)
    {
        // The superclass handles the event first; only then is the icon changed.
        super.getEvent(event);
        deviceStatus.setImageResource(R.drawable.device_connect);
    }

    @Override
    public void getEvent(Events.DeviceDisconnected event)
    {
        super.getEvent(event);
        deviceStatus.setImageResource(R.drawable.device_disconnect);
    }

    @Override
    public void getEvent(Events.ReceiveDeviceBattery event)
    {
        super.getEvent(event);
    }

    /**
     * Re-scores the current unit at the level saved in App. One request is keyed by the first
     * range with range_type 2; the returned values are copied into the matching ranges, and an
     * average is computed from them. A loading dialog covers the wait.
     */
    private class LevelTask extends AsyncTask<Object, Object, Boolean>
    {
        private LoadingDialog dialog;
        private int average;
        @Override
        protected void onPreExecute()
        {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... objects)
        {
            // No unit, a null list or an empty list returns false, which closes the dialog and
            // changes no view.
            if(unit_info == null || unit_info.form_range_list == null || unit_info.form_range_list.size() ==0)
                return false;

            ReqPageInfo.RangeInfo rangeInfo = null;
            for (ReqPageInfo.RangeInfo rangeInfoBean : unit_info.form_range_list){
                // Only the first range with range_type 2 gives the id for the request; the reply's
                // list is then matched against all ranges.
                if(rangeInfoBean.range_type == 2) {
                    rangeInfo = rangeInfoBean;
                    break;
                }
            }
            if(rangeInfo == null)
                return false;

            // requestAsync runs on this background thread. A null reply or a return code other
            // than "success" gives false.
            ReqStrokeScore2.Data data =  new ReqStrokeScore2(new ReqStrokeScore2.Params(App.getInstance().getLevel(), App.getInstance().getLoginUser().user_id, rangeInfo.form_range_id)).requestAsync();
            if (data == null || !"success".equals(data.return_code))
                return false;

            int i = 0;
            int count = 0;
            for (ReqPageInfo.RangeInfo rangeInfoBean : unit_info.form_range_list)
            {
                // Ranges with min_fraction_number 0 or less skip matching and keep their old
                // values. When an id matches, four fields are copied and the inner search stops.
                for(ReqStrokeScore2.RangeInfo old :data.form_range_info_list) {
                    if(rangeInfoBean.min_fraction_number<=0)
                        continue;
                    if (rangeInfoBean.form_range_id == old.form_range_id){
                        rangeInfoBean.level = old.level;
                        rangeInfoBean.count_fraction = old.count_fraction;
                        rangeInfoBean.min_fraction = old.min_fraction;
                        rangeInfoBean.min_fraction_number = old.min_fraction_number;
                        break;
                    }
                }
                // A range counts only if its min_fraction_number is above 0 and its count_fraction
                // is 0 or more after the update.
                if(rangeInfoBean.min_fraction_number<=0 || rangeInfoBean.count_fraction <= -1)
                    continue;
                count++;
                i+=rangeInfoBean.count_fraction;
            }
            // Averages the updated scores with floating division and rounding. For example, 60 and
            // 75 give round(67.5) = 68. With no scored range it is -1, and the score is hidden.
            average = count > 0 ? (int) Math.round(i*1.0/count) : -1;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // If the activity is finishing, this returns before closing the dialog or touching any
            // view.
            if (isFinishing())
                return;
            dialog.cancel();
            if (!result)
                return ;

            // An average of -1 is still written into the text, but both views are hidden. Every
            // range is then redrawn with its updated values.
            tvScore.setText(getString(R.string.review_score, average));
            tvScoreLabel.setVisibility(average >= 0 ? View.VISIBLE : View.INVISIBLE);
            tvScore.setVisibility(average >= 0 ? View.VISIBLE : View.INVISIBLE);
            for (ReqPageInfo.RangeInfo rangeInfoBean : unit_info.form_range_list)
            {
                review.drawScore(rangeInfoBean);
            }
        }
    }

    /**
     * Scores one range once the page's local stroke store is empty. It then updates that range,
     * redraws it, recomputes the unit average and shows CompareDialog with the reply.
     */
    private class CompareTask extends AsyncTask<Object, Object, ReqStrokeScore1.Data>
    {
        private int sectionID;
        private int ownerID;
        private int bookID;
        private int pageID;
        private ReqPageInfo.UnitInfo unit;
        private ReqPageInfo.RangeInfo range;

        private CompareTask(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unit, ReqPageInfo.RangeInfo range)
        {
            this.sectionID = sectionID;
            this.ownerID = ownerID;
            this.bookID = bookID;
            this.pageID = pageID;
            this.unit = unit;
            this.range = range;
        }

        @Override
        protected ReqStrokeScore1.Data doInBackground(Object... objects)
        {
            // Polls every 500 ms and returns null after more than 5000 ms, or when task_compare no
            // longer points to this task. For example, if strokes stay for 1.2 s, the checks at 0,
            // 0.5 and 1.0 s find strokes, the check at 1.5 s finds none, and the request is sent.
            long time = System.currentTimeMillis();
            while (true)
            {
                if (task_compare != this)
                    return null;

                boolean overtime = System.currentTimeMillis()-time > 5000;
                if(overtime)
                    return null;

                ArrayList<Stroke> strokeData = DbManager.getInstance().getStrokes(sectionID, ownerID, bookID, pageID);
                if (strokeData.size() > 0)
                {
                    try
                    {
                        // An interrupt from cancel(true) lands here and is ignored; the next pass
                        // sees the changed task_compare and returns.
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    break;
                }
            }
            // The level is read when the request is built, not when the task was created.
            return new ReqStrokeScore1(new ReqStrokeScore1.Params(App.getInstance().getLevel(), App.getInstance().getLoginUser().user_id, range.form_range_id)).requestAsync();
        }

        @Override
        protected void onPostExecute(ReqStrokeScore1.Data data)
        {
            if (isFinishing())
                return;
            // A result that arrives after a newer action replaced or cleared task_compare is
            // dropped.
            if (task_compare != this)
                return;
            // Once past the checks above, null means a timeout or a failed request, and both show
            // the same toast.
            if (data == null)
            {
                App.getInstance().showToast(R.string.request_error);
                return;
            }
            else if (!"success".equals(data.return_code))
            {
                App.getInstance().showToast(data.return_msg);
                return;
            }
            // Copies the reply's values into the range before redrawing it.
            range.level = data.form_range_info.level;
            range.count_fraction = data.form_range_info.count_fraction;
            range.min_fraction = data.form_range_info.min_fraction;
            range.min_fraction_number = data.form_range_info.min_fraction_number;
            review.drawScore(range);

            // This average counts ranges whose min_fraction_number is above 0 and whose
            // count_fraction is above 0, unlike the two other averages. If none count, 0.0/0 is
            // NaN, Math.round gives 0, and the score is hidden.
            int score = 0;
            int count = 0;
            for (ReqPageInfo.RangeInfo rangeInfoBean : unit.form_range_list){
                if (rangeInfoBean.min_fraction_number<=0)
                    continue;
                if(rangeInfoBean.count_fraction >0) {
                    score += rangeInfoBean.count_fraction ;
                    count++;
                }
            }
            long average = Math.round(score * 1.0 /count);
           if(average>0) {
               tvScore.setText(getString(R.string.review_score, average));
               tvScoreLabel.setVisibility(View.VISIBLE);
               tvScore.setVisibility(View.VISIBLE);
           }
           else{
               tvScoreLabel.setVisibility(View.INVISIBLE);
               tvScore.setVisibility(View.INVISIBLE);
           }

            // The dialog gets both the updated range and the raw range info from the reply.
            dialog_compare = new CompareDialog(ReviewActivity.this,range,data.form_range_info);
            dialogShow(dialog_compare);
        }
    }

    /**
     * Sets the clicked range as a template after the same stroke-store wait, then shows the
     * server's message.
     */
    private class TemplateTask extends AsyncTask<Object, Object, String>
    {
        private LoadingDialog dialog;
        private int sectionID;
        private int ownerID;
        private int bookID;
        private int pageID;
        private ReqPageInfo.RangeInfo range;

        private TemplateTask(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.RangeInfo range)
        {
            this.sectionID = sectionID;
            this.ownerID = ownerID;
            this.bookID = bookID;
            this.pageID = pageID;
            this.range = range;
        }

        @Override
        protected void onPreExecute()
        {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... objects)
        {
            // Same polling as CompareTask but with no supersede check. A timeout returns a
            // localized message, which is shown as a toast.
            long time = System.currentTimeMillis();
            while (true)
            {
                boolean overtime = System.currentTimeMillis()-time > 5000;
                if(overtime)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokeData = DbManager.getInstance().getStrokes(sectionID, ownerID, bookID, pageID);
                if (strokeData.size() > 0)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    break;
                }
            }
            BaseData data = new ReqTemplateSet(new ReqTemplateSet.Params(App.getInstance().getLoginUser().user_id, range.form_range_id)).requestAsync();
            // The server's message is returned whatever its return code; only a null reply becomes
            // the generic error text.
            if (data != null)
                return data.return_msg;
            else
                return getString(R.string.request_error);
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // A finishing activity skips both closing the dialog and the toast.
            if (isFinishing())
                return;
            dialog.cancel();
            App.getInstance().showToast(msg);
        }

    }

    /**
     * Asks the server to clear one unit, found by its form_def_id, after the stroke store empties.
     * A null result means success.
     */
    private class ClearTask extends AsyncTask<Object, Object, String>
    {
        private LoadingDialog dialog;
        private int sectionID;
        private int ownerID;
        private int bookID;
        private int pageID;
        private ReqPageInfo.UnitInfo unit;

        private ClearTask(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unit)
        {
            this.sectionID = sectionID;
            this.ownerID = ownerID;
            this.bookID = bookID;
            this.pageID = pageID;
            this.unit = unit;
        }

        @Override
        protected void onPreExecute()
        {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... objects)
        {
            long time = System.currentTimeMillis();
            while (true)
            {
                boolean overtime = System.currentTimeMillis()-time > 5000;
                if(overtime)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokeData = DbManager.getInstance().getStrokes(sectionID, ownerID, bookID, pageID);
                if (strokeData.size() > 0)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    break;
                }
            }
            // The clear is sent only after the page has no pending local strokes.
            BaseData data = new ReqStrokeClear(new ReqStrokeClear.Params(App.getInstance().getLoginUser().user_id, unit.form_def_id)).requestAsync();
            if (data != null)
            {
                // Success maps to null so that onPostExecute can tell it apart from any message,
                // including an empty return_msg.
                if ("success".equals(data.return_code))
                    return null;
                else
                    return data.return_msg;
            }
            else
                return getString(R.string.request_error);
        }

        @Override
        protected void onPostExecute(String msg)
        {
            if (isFinishing())
                return;
            dialog.cancel();
            // On success, the view clears the unit and the score is hidden and emptied; any other
            // result is shown as a toast.
            if (msg == null){
                review.clearDrawUnit(unit);
                tvScoreLabel.setVisibility(View.INVISIBLE);
                tvScore.setVisibility(View.INVISIBLE);
                tvScore.setText("");
            }
            else
                App.getInstance().showToast(msg);
        }
    }

    /**
     * Sends a homework set for the unit's form_def_id after the same stroke-store wait, and shows
     * the returned message.
     */
    private class HomeworkTask extends AsyncTask<Object, Object, String>
    {
        private LoadingDialog dialog;
        private int sectionID;
        private int ownerID;
        private int bookID;
        private int pageID;
        private ReqPageInfo.UnitInfo unit;

        private HomeworkTask(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unit)
        {
            this.sectionID = sectionID;
            this.ownerID = ownerID;
            this.bookID = bookID;
            this.pageID = pageID;
            this.unit = unit;
        }

        @Override
        protected void onPreExecute()
        {
            dialog = new LoadingDialog(ReviewActivity.this);
            dialog.show();
        }

        @Override
        protected String doInBackground(Object... objects)
        {
            long time = System.currentTimeMillis();
            while (true)
            {
                boolean overtime = System.currentTimeMillis()-time > 5000;
                if(overtime)
                    return getString(R.string.review_timeout);
                ArrayList<Stroke> strokeData = DbManager.getInstance().getStrokes(sectionID, ownerID, bookID, pageID);
                if (strokeData.size() > 0)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    break;
                }
            }
            // As in TemplateTask, the reply's message is shown whether or not the return code is
            // "success".
            BaseData data = new ReqHomeworkSet(new ReqHomeworkSet.Params(App.getInstance().getLoginUser().user_id, unit.form_def_id)).requestAsync();
            if (data != null)
                return data.return_msg;
            else
                return getString(R.string.request_error);
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // Same finishing check as the other tasks, done before the dialog is closed.
            if (isFinishing())
                return;
            dialog.cancel();
            App.getInstance().showToast(msg);
        }
    }
}
