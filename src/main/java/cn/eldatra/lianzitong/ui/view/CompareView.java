/*
 * Animates a comparison between a model character and the user's handwriting of it, drawing the
 * model strokes in light grey and the user's strokes on top, point by point. startCompare stores
 * the coordinate range and the two point lists, then requests a redraw. The first onDraw that has
 * both sizes the target rectangle, creates one bitmap-backed StrokeDrawer per layer and starts
 * DrawThread. The thread plots points into those drawers and calls postInvalidate after each one,
 * so onDraw repaints both bitmaps. The listener fires five seconds after the last point, and
 * detaching from the window stops the thread and releases the drawers.
 */
package cn.eldatra.lianzitong.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.request.ReqStrokeScore1;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.utils.StrokeDrawer;

import java.util.List;

public class CompareView extends View implements ViewTreeObserver.OnWindowAttachListener {
    private DrawThread mDrawThread;
    private StrokeDrawer mModelDrawer;// 标准 -1907998
    private StrokeDrawer mUserDrawer;
    private Paint mPaint;
    private Rect mRangeRectSrc;
    private RectF mRectF;
    private ReqPageInfo.RangeInfo mRangeInfo;
    private ReqStrokeScore1.RangeInfo mCompareInfo;
    private Handler mHandler;
    private CompareListener mListener;

    public CompareView(Context context) {
        this(context, null);
    }

    public CompareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mRectF=new RectF();
        // The Handler binds to the looper of the thread that constructs the view, so the finish
        // callback posted from DrawThread runs there.
        mHandler=new Handler();
        mModelDrawer = new StrokeDrawer();
        mModelDrawer.setStrokeScale(3);
        mUserDrawer = new StrokeDrawer();
        mUserDrawer.setStrokeScale(3);
        getViewTreeObserver().addOnWindowAttachListener(this);
    }

    @Override
    public void onWindowAttached() {

    }

    /**
     * The thread is interrupted so it returns at its next check; onDraw then skips any drawer
     * bitmap that is null or already recycled.
     */
    @Override
    public void onWindowDetached() {
        getViewTreeObserver().removeOnWindowAttachListener(this);
        if (mDrawThread != null) {
            mDrawThread.interrupt();
        }
        mDrawThread = null;
        mModelDrawer.destroyDrawer();
        mUserDrawer.destroyDrawer();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until startCompare has supplied both objects.
        if (mRangeInfo != null && mCompareInfo != null) {
            // The target rectangle is computed once, keeping the range's aspect ratio and centring
            // it in the view. Example: a range of 100 by 50 units in a 600 by 400 view gives scale
            // min(6, 8) = 6, a 600 by 300 rectangle, offset by (0, 50).
            if (mRectF.width() == 0 || mRectF.height() == 0) {
                float xRange = mRangeInfo.unit_x1 - mRangeInfo.unit_x0;
                float yRange = mRangeInfo.unit_y1 - mRangeInfo.unit_y0;
                float width = getMeasuredWidthAndState();
                float height = getMeasuredHeightAndState();
                float scale = Math.min(width / xRange, height / yRange);

                mRectF.set(0, 0, xRange * scale, yRange * scale);
                mRectF.offset((width - mRectF.width()) / 2, (height - mRectF.height()) / 2);
            }
            // This block runs only on the first frame that has data. Later startCompare calls
            // reuse the same bitmaps and start no second thread.
            if (mRangeRectSrc == null) {
                mRangeRectSrc = new Rect(0, 0, (int) mRectF.width(), (int) mRectF.height());
                mModelDrawer.createDrawer(mRangeRectSrc.width(), mRangeRectSrc.height());
                mUserDrawer.createDrawer(mRangeRectSrc.width(), mRangeRectSrc.height());
                mDrawThread = new DrawThread();
                mDrawThread.start();

            }
            // The model bitmap is drawn first so that the user's strokes appear over it, both
            // scaled from the bitmap-sized source rectangle into mRectF.
            if (mRangeRectSrc != null && mModelDrawer.getStrokeBitmap() != null && !mModelDrawer.getStrokeBitmap().isRecycled()) {
                canvas.drawBitmap(mModelDrawer.getStrokeBitmap(), mRangeRectSrc, mRectF, mPaint);
            }
            if (mRangeRectSrc != null && mUserDrawer.getStrokeBitmap() != null && !mUserDrawer.getStrokeBitmap().isRecycled()) {
                canvas.drawBitmap(mUserDrawer.getStrokeBitmap(), mRangeRectSrc, mRectF, mPaint);
            }
        }
    }

    /**
     * Maps a unit coordinate to a bitmap pixel by its fraction of the range, counting from 0 and
     * not from unit_x0 or unit_y0. Example: 25 in a range of 100 on a 600-pixel bitmap gives 150.
     */
    private float calculatePixel(float src, float range, int drawSize) {
        float p = src / range;
        return p * drawSize;
    }


    /**
     * Runs stroke by stroke. Within each stroke the user's points start halfway through the
     * model's points, so the two overlap in time.
     */
    private class DrawThread extends Thread {
        @Override
        public void run() {
            try {
                boolean speed = App.getInstance().getSpeed();
                // Any exception, such as a malformed point string, ends the thread silently
                // without calling the listener.
                int size1 = mCompareInfo.model_coordinate_list.size();
                int size2 = mCompareInfo.coordinate_list.size();
                int maxSize = Math.max(size1, size2);

                for (int i = 0; i < maxSize; i++) {
                    int pointSize1 = 0;
                    int pointSize2 = 0;
                    if (i < size1) {
                        pointSize1 = mCompareInfo.model_coordinate_list.get(i).size();
                    }
                    if (i < size2) {
                        pointSize2 = mCompareInfo.coordinate_list.get(i).size();
                    }
                    // Example: 10 model points and 8 user points give stopRang1 = 5, stopRang2 =
                    // 13 and maxP = 13. Model points are drawn at steps 0 to 9, and user points 0
                    // to 7 at steps 5 to 12.
                    int stopRang1 = pointSize1 / 2;
                    int stopRang2 = stopRang1 + pointSize2;
                    int maxP = Math.max(pointSize1, stopRang2);

                    for (int p = 0; p < maxP; p++) {
                        if (isInterrupted()) {
                            return;
                        }
                        if (i < size1 && p < pointSize1) {
                            // Each point is a comma-separated string "x,y" with an optional third
                            // integer that defaults to 0.
                            String[] s = mCompareInfo.model_coordinate_list.get(i).get(p).split(",");
                            float x = calculatePixel(Float.parseFloat(s[0]), mRangeInfo.unit_x1 - mRangeInfo.unit_x0, mRangeRectSrc.width());
                            float y = calculatePixel(Float.parseFloat(s[1]), mRangeInfo.unit_y1 - mRangeInfo.unit_y0, mRangeRectSrc.height());
                            int pre = 0;
                            if (s.length > 2) {
                                pre = Integer.parseInt(s[2]);
                            }
                            mModelDrawer.setStrokeColor(Color.parseColor("#e2e2e2"));
                            mModelDrawer.drawDot(p, pre, x, y);
                        }
                        if (i < size2 && p < stopRang2 && p >= stopRang1) {
                            List<String> points = mCompareInfo.coordinate_list.get(i);
                            String[] s = points.get(p - stopRang1).split(",");
                            float x = calculatePixel(Float.parseFloat(s[0]), mRangeInfo.unit_x1 - mRangeInfo.unit_x0, mRangeRectSrc.width());
                            float y = calculatePixel(Float.parseFloat(s[1]), mRangeInfo.unit_y1 - mRangeInfo.unit_y0, mRangeRectSrc.height());
                            int pre = 0;
                            if (s.length > 2) {
                                pre = Integer.parseInt(s[2]);
                            }
                            // min_fraction_number counts strokes from 1, so stroke index
                            // min_fraction_number-1 is drawn red and all other user strokes blue.
                            if (i == mCompareInfo.min_fraction_number-1) {
                                mUserDrawer.setStrokeColor(Color.RED);
                            } else {
                                mUserDrawer.setStrokeColor(Color.BLUE);
                            }
                            mUserDrawer.drawDot(p - stopRang1, pre, x, y);
                        }

                        // The view is invalidated once per step, whether or not a point was drawn
                        // in that step.
                        postInvalidate();
                        doSleep(speed);
                    }
                }
                // The listener is posted only after every step has completed, meaning the thread
                // was not interrupted.
                if (mListener!=null){
                    mHandler.postDelayed(() -> mListener.onFinished(),5000);

                }
            } catch (Exception e) {

            }
        }

        /**
         * The pause per step is 20 ms in fast mode and 40 ms otherwise, so the 13 steps in the
         * example above take about 520 ms at normal speed.
         */
        private void doSleep(boolean speed) {
            try {
                if (speed) {
                    Thread.sleep(20L);
                } else {
                    Thread.sleep(40L);
                }
            } catch (Exception e) {
                // The sleep clears the interrupt; it is set again for the loop's check.
                interrupt();
            }

        }
    }


    public void setOnFinishedListener(CompareListener listener) {
        mListener = listener;
    }

    /**
     * This method must be called for anything to appear. The listener should be set before the
     * thread finishes, because the thread checks it only once, at the end.
     */
    public void startCompare(ReqPageInfo.RangeInfo rangeInfo, ReqStrokeScore1.RangeInfo compareInfo) {
        mRangeInfo = rangeInfo;
        mCompareInfo = compareInfo;
        postInvalidate();
    }


    public interface CompareListener{
        void onFinished();
    }
}
