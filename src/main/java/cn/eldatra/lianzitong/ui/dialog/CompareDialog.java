/*
 * Shows the result of comparing a written character against its reference: a score clamped at
 * zero, a picture and a sound chosen by score band, up to four feedback texts, and the replay run
 * by CompareView. onCreate fills every view, starts the replay and plays the sound. When the
 * replay finishes, onFinished stops and releases the three players and closes the dialog. The
 * players exist only after onCreate, so onFinished relies on that order.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeScore1;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.ui.view.CompareView;

/**
 * Holds the page range the character was written in and its scoring result; both are handed to
 * CompareView for the replay.
 */
public class CompareDialog extends Dialog implements CompareView.CompareListener, View.OnClickListener {
    private ImageView btClose;
    private ReqPageInfo.RangeInfo range;
    private ReqStrokeScore1.RangeInfo compare;
    private MediaPlayer mMediaPlayerGood;
    private MediaPlayer mMediaPlayerNormal;
    private MediaPlayer mMediaPlayerBad;

    public CompareDialog(Context context, ReqPageInfo.RangeInfo range, ReqStrokeScore1.RangeInfo compare) {
        super(context, R.style.Theme_Dialog);
        this.range = range;
        this.compare = compare;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_compare);
        btClose = findViewById(R.id.bt_close);
        btClose.setOnClickListener(this);
        if (getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // The window is sized from the shorter screen side, and at most half the width so
                // the 2:1 box fits in either orientation; e.g. on 1920x1080, height is 864 and
                // width 1728, and on 1080x1920 540 and 1080.
                int height = (int) Math.min(Math.min(metrics.widthPixels, metrics.heightPixels) * 0.8F, metrics.widthPixels / 2F);
                getWindow().getAttributes().height = height;
                getWindow().getAttributes().width = height * 2;
                getWindow().getAttributes().gravity = Gravity.CENTER;
            }
        }
        ((TextView) findViewById(R.id.score)).setText(getContext().getString(R.string.review_score, compare.count_fraction < 0 ? 0 : compare.count_fraction));
        ImageView monkey = findViewById(R.id.iv_monkey);
        // Below 60 shows the bad picture and 60 to 89 the normal one; 90 and above keeps whatever
        // the layout sets. A score of 0 gets the bad picture even though play() stays silent for
        // it.
        if (compare.count_fraction < 60) {
            monkey.setImageResource(R.drawable.score_bad);
        } else if (compare.count_fraction < 90) {
            monkey.setImageResource(R.drawable.score_normal);
        }
        // Each of the four feedback parts is optional and fills its own message view only when
        // present; a status of 1 switches the matching label to the bad-score background.
        if (compare.penStroke != null) {
            if (compare.penStroke.strokes != null) {
                ((TextView) findViewById(R.id.message1)).setText(compare.penStroke.strokes.rightText + "\n" + compare.penStroke.strokes.writeText);
                if (compare.penStroke.strokes.status == 1) findViewById(R.id.tv1).setBackgroundResource(R.drawable.score_bad_backgroud);
            }
            if (compare.penStroke.strokesOrder != null) {
                ((TextView) findViewById(R.id.message2)).setText(compare.penStroke.strokesOrder.text);
                if (compare.penStroke.strokesOrder.status == 1) findViewById(R.id.tv2).setBackgroundResource(R.drawable.score_bad_backgroud);
            }
            if (compare.penStroke.strokeStructure != null) {
                ((TextView) findViewById(R.id.message3)).setText(compare.penStroke.strokeStructure.text);
                if (compare.penStroke.strokeStructure.status == 1) findViewById(R.id.tv3).setBackgroundResource(R.drawable.score_bad_backgroud);
            }
            if (compare.penStroke.strokeLength != null) {
                ((TextView) findViewById(R.id.message4)).setText(compare.penStroke.strokeLength.text);
                if (compare.penStroke.strokeLength.status == 1) findViewById(R.id.tv4).setBackgroundResource(R.drawable.score_bad_backgroud);
            }
        }
        CompareView compareView = findViewById(R.id.compare);
        compareView.setOnFinishedListener(this);
        // The listener is set before the replay starts so that the replay's end reaches
        // onFinished.
        compareView.startCompare(range, compare);

        mMediaPlayerGood = MediaPlayer.create(getContext(), R.raw.m90);
        mMediaPlayerNormal = MediaPlayer.create(getContext(), R.raw.m60);
        mMediaPlayerBad = MediaPlayer.create(getContext(), R.raw.m59);
        // The sound matches the compare score shown above.
        play(compare.count_fraction);
    }

    /**
     * Called by CompareView when the replay ends. play() starts at most one player, so stopping
     * the first one found playing is enough; all three are then released whether or not they
     * played.
     */
    @Override
    public void onFinished() {
        try {
            if (mMediaPlayerGood.isPlaying()) {
                mMediaPlayerGood.stop();
            } else if (mMediaPlayerNormal.isPlaying()) {
                mMediaPlayerNormal.stop();
            } else if (mMediaPlayerBad.isPlaying()) {
                mMediaPlayerBad.stop();
            }
        } catch (Exception e) {

        }
        mMediaPlayerGood.release();
        mMediaPlayerNormal.release();
        mMediaPlayerBad.release();
        cancel();
    }

    /**
     * Picks one player by score: 90 and up plays the good sound, 60 to 89 the normal one, 1 to 59
     * the bad one, and 0 or less plays nothing. For example 75 plays the normal sound and 0 plays
     * none.
     */
    private void play(int count_fraction) {
        try {
            if (count_fraction >= 90) {
                mMediaPlayerGood.start();
            } else if (count_fraction >= 60) {
                mMediaPlayerNormal.start();
            } else if (count_fraction > 0) {
                mMediaPlayerBad.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The close button cancels the dialog at once; it does not wait for the replay to finish.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_close) {
            cancel();
        }
    }
}
