/*
 * Shows one unit of a worksheet page as four stacked bitmaps (page image, pen strokes, score text,
 * mask), cropped to the unit's rectangle and scaled to fit the view. setPageInfo sizes the bitmaps
 * from the screen, loads the page image through Glide and starts worker threads: FindThread picks
 * the unit and files a stroke into a range, MaskThread covers the page and cuts out answer ranges,
 * and DrawThread redraws stored strokes and scores. Live pen dots arrive through EventBus and draw
 * into the same stroke bitmap. The StrokeDrawer instance is the lock shared by drawing, stroke
 * filing and teardown, and each thread checks that it is still the newest of its kind before it
 * changes state.
 */
package cn.eldatra.lianzitong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.utils.StrokeDrawer;
import cn.eldatra.lianzitong.ui.App;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * EventBus registration follows window attach and detach, and taps are routed through a
 * GestureDetector to the listener methods below.
 */
public class ReviewView extends View implements ViewTreeObserver.OnWindowAttachListener,
        GestureDetector.OnGestureListener {

    /**
     * These four IDs stay -1 until setPageInfo sets them, and each incoming dot must match all
     * four or it is ignored.
     */
    private int mSectionID;                     // 区域ID
    private int mOwnerID;                       // 所有者ID
    private int mBookID;                        // 书本ID
    private int mPageID;                        // 页码ID
    /**
     * setPageInfo resets this to -1, a pen-down sets it to 0 and each later dot adds one; the
     * value is passed to drawDot as the dot's position in its stroke.
     */
    private int mIndex;                         // 当前笔画中已画点的索引

    private OnReviewListener mOnReviewListener; // 批阅时的监听

    private Handler mHandler;

    private ReqPageInfo.Data mPageInfo;         // 作业信息
    private ReqPageInfo.UnitInfo mDrawUnit;     // 当前显示的单元

    /**
     * Besides drawing strokes, this object is the monitor that serialises DrawThread, live dots,
     * range list updates in FindThread and bitmap release in clearCache.
     */
    private final StrokeDrawer mStrokeDrawer;   // 书写绘制类
    private GestureDetector mGestureDetector;   // 手势

    /**
     * Reused on every tap, so it is reset before each mapping.
     */
    private Matrix mTouchMatrix;                // 用于处理手势坐标映射到绘制矩形
    private float[] mTouchPoints;               // 用于处理手势坐标映射到绘制矩形

    /**
     * Kept so clearCache can cancel a load that is still pending.
     */
    private SimpleTarget<Bitmap> mTarget;       // 获取静态作业图的图片任务
    private Bitmap mPageBitmap;                 // 作业静态图

    /**
     * Drawn last in onDraw, so it hides everything below it except where MaskThread has cleared
     * answer ranges.
     */
    private Bitmap mMaskBitmap;                 // 遮罩图
    private Canvas mMaskCanvas;                 // 遮罩绘制

    private Bitmap mScoreBitmap;                // 批阅分数图
    private Canvas mScoreCanvas;                // 批阅分数绘制

    /**
     * Both rects are in bitmap pixels; FindThread rebuilds them whenever the shown unit changes,
     * and null means no unit is shown.
     */
    private RectF mDrawRectF;                   // 单元所在矩形，用于把触摸坐标映射回书写区域
    private Rect mDrawRect;                     // 单元所在矩形，作为绘制时的源区域

    /**
     * Null means onDraw must recompute it; it is reset when the view is measured and when the unit
     * changes.
     */
    private RectF mDisplayRectF;                // 确定静态作业页的显示区域

    private Paint mPaint1;                      // 用于绘制图层和批阅信息
    /**
     * The CLEAR transfer mode makes whatever this paint draws fully transparent, which is how
     * ranges are cut out of the mask and old scores are erased.
     */
    private Paint mPaint2;                      // 用于挖范围时的擦除

    private FindThread mFindThread;             // 找到当前点所在的单元和范围线程
    private MaskThread mMaskThread;             // 先全蒙住,然后挖被阅读内容的线程
    private DrawThread mDrawThread;             // 画线程

    public ReviewView(Context context) {
        this(context, null);
    }

    public ReviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSectionID = -1;
        mOwnerID = -1;
        mBookID = -1;
        mPageID = -1;
        mIndex = -1;
        init();
        // Assigned after init(), which does not touch it.
        mStrokeDrawer = new StrokeDrawer();
    }

    private void init() {
        mHandler = new Handler();

        mGestureDetector = new GestureDetector(getContext(), this);

        mTouchMatrix = new Matrix();
        mTouchPoints = new float[2];

        mPaint1 = new Paint();
        mPaint1.setDither(true);
        mPaint1.setAntiAlias(true);
        mPaint1.setFilterBitmap(true);

        mPaint2 = new Paint();
        mPaint2.setDither(true);
        mPaint2.setAntiAlias(true);
        mPaint2.setFilterBitmap(true);
        mPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Listening for attach and detach keeps the EventBus subscription and the bitmaps tied to
        // the window's lifetime.
        getViewTreeObserver().addOnWindowAttachListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A new size needs a new fitted rectangle, which onDraw computes lazily on the next pass.
        mDisplayRectF = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until FindThread has chosen a unit.
        if (mDrawRect == null) {
            return;
        }
        if (mDisplayRectF == null) {
            float w = mDrawRect.width();
            float h = mDrawRect.height();
            float dw = getMeasuredWidthAndState();
            float dh = getMeasuredHeightAndState();
            // Fits the unit inside the view while keeping its aspect ratio, then centres it; for
            // example, a 400x200 unit in a 1080x1920 view gives rate min(2.7, 9.6) = 2.7, so a
            // 1080x540 area offset by (0, 690).
            float rate = Math.min(dw / w, dh / h);
            mDisplayRectF = new RectF(0, 0, w * rate, h * rate);
            mDisplayRectF.offset((dw - mDisplayRectF.width()) / 2.0f, (dh - mDisplayRectF.height()) / 2.0f);
        }
        // Every layer uses the same source and destination rects, so the page, strokes, scores and
        // mask stay aligned.
        if (mPageBitmap != null && !mPageBitmap.isRecycled()) {
            canvas.drawBitmap(mPageBitmap, mDrawRect, mDisplayRectF, mPaint1);
        }
        if (mStrokeDrawer.getStrokeBitmap() != null && !mStrokeDrawer.getStrokeBitmap().isRecycled()) {
            canvas.drawBitmap(mStrokeDrawer.getStrokeBitmap(), mDrawRect, mDisplayRectF, mPaint1);
        }
        if (mScoreBitmap != null && !mScoreBitmap.isRecycled()) {
            canvas.drawBitmap(mScoreBitmap, mDrawRect, mDisplayRectF, mPaint1);
        }
        if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
            canvas.drawBitmap(mMaskBitmap, mDrawRect, mDisplayRectF, mPaint1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; the view itself does no other touch handling.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowAttached() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onWindowDetached() {
        EventBus.getDefault().unregister(this);
        // Stops the worker threads and recycles the bitmaps once the view leaves its window.
        clearCache();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector keep tracking the gesture, which it needs before it can
        // report onSingleTapUp.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Ignores taps before a unit is chosen and taps in the letterbox margins around the fitted
        // area.
        if (mDrawRectF == null || mDisplayRectF == null || !mDisplayRectF.contains(e.getX(), e.getY())) {
            return false;
        }

        mTouchMatrix.reset();
        // Maps the on-screen display area onto the unit's bitmap rectangle, turning view
        // coordinates into bitmap pixels.
        mTouchMatrix.setRectToRect(mDisplayRectF, mDrawRectF, Matrix.ScaleToFit.FILL);
        mTouchPoints[0] = e.getX();
        mTouchPoints[1] = e.getY();
        mTouchMatrix.mapPoints(mTouchPoints);

        // Converts bitmap pixels back into the dot coordinate units that calculatePixel takes, the
        // same units FindThread tests range rects against.
        mTouchPoints[0] = calculatePoint(mTouchPoints[0], mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
        mTouchPoints[1] = calculatePoint(mTouchPoints[1], mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);

        if (mDrawUnit == null) {
            return false;
        }

        // Only answer ranges (type 2) react to a tap, and the first one containing the point wins.
        for (ReqPageInfo.RangeInfo rangeInfo : mDrawUnit.form_range_list) {
            if (rangeInfo.range_type != 2) {
                continue;
            }
            if (rangeInfo.rect.contains(mTouchPoints[0], mTouchPoints[1])) {
                if (mOnReviewListener != null) {
                    // The logged-in user is compared with the model essay author to choose which
                    // callback runs.
                    if (App.getInstance().getLoginUser().user_id == mPageInfo.form_base_info.model_essay_user_id) {
                        //当前用户是范文作者时查看答案范围
                        mOnReviewListener.onRangeClick(mSectionID, mOwnerID, mBookID, mPageID, rangeInfo);
                    } else {
                        //由学生自己对比跳转至答案
                        mOnReviewListener.onCompareClick(mSectionID, mOwnerID, mBookID, mPageID, mDrawUnit, rangeInfo);
                    }
                }
                // The tap counts as handled even when no listener is set.
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Glide is cleared first so a late page load cannot start a MaskThread on a cleared view. The
     * threads are then interrupted, and their canvases and bitmaps are detached and recycled under
     * the drawer lock, which the draw thread holds while it draws.
     */
    private void clearCache() {
        if (mTarget != null) {
            Glide.with(getContext().getApplicationContext()).clear(mTarget);
            mTarget = null;
        }
        mPageBitmap = null;
        // The find and draw threads are only interrupted; both also check that they are still the
        // current thread, so nulling the fields stops them at their next check.
        if (mFindThread != null) {
            mFindThread.interrupt();
        }
        mFindThread = null;
        if (mDrawThread != null) {
            mDrawThread.interrupt();
        }
        mDrawThread = null;
        if (mMaskThread != null) {
            // The mask thread stops at its next range; it is waited for before the mask is
            // recycled.
            mMaskThread.interrupt();
            try {
                mMaskThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        mMaskThread = null;
        synchronized (mStrokeDrawer) {
            if (mMaskCanvas != null) {
                // Each canvas is detached from its bitmap before that bitmap is recycled.
                mMaskCanvas.setBitmap(null);
                mMaskCanvas = null;
            }
            if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                mMaskBitmap.recycle();
                mMaskBitmap = null;
            }
            if (mScoreCanvas != null) {
                mScoreCanvas.setBitmap(null);
                mScoreCanvas = null;
            }
            if (mScoreBitmap != null && !mScoreBitmap.isRecycled()) {
                mScoreBitmap.recycle();
                mScoreBitmap = null;
            }
            mStrokeDrawer.destroyDrawer();
        }
    }

    /**
     * A stroke and down point with negative coordinates make FindThread show the first unit and
     * file nothing.
     */
    public void setPageInfo(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.Data pageInfo,
                            ArrayList<String> stroke, float downX, float downY) {
        // Clears the previous page's threads, load and bitmaps before any new state is set.
        clearCache();

        mIndex = -1;
        mSectionID = sectionID;
        mOwnerID = ownerID;
        mBookID = bookID;
        mPageID = pageID;
        mPageInfo = pageInfo;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the method ends after clearing, and the view stays blank
        // because no unit is ever chosen.
        if (windowManager == null) {
            return;
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float w = pageInfo.form_page_info.page_width;
        float h = pageInfo.form_page_info.page_height;
        // Uses the larger ratio so the bitmaps cover the screen in both directions; for example, a
        // 210x297 page on a 1080x1920 screen gives rate max(5.14, 6.46) ≈ 6.46, so about 1357x1920
        // pixels.
        float rate = Math.max(displayMetrics.widthPixels / w, displayMetrics.heightPixels / h);
        int bitmapWidth = (int) (w * rate);
        int bitmapHeight = (int) (h * rate);
        // Score text is 1% of the shorter bitmap side, about 13.6 px in the example above.
        mPaint1.setTextSize(Math.min(bitmapWidth, bitmapHeight) / 100.0f);

        // ARGB_4444 keeps an alpha channel, so areas cleared with mPaint2 become see-through.
        mMaskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
        mMaskCanvas = new Canvas(mMaskBitmap);
        mTarget = new SimpleTarget<Bitmap>(bitmapWidth, bitmapHeight) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // MaskThread copies this image, so it can only start once the page image has
                // arrived.
                mPageBitmap = resource;
                mMaskThread = new MaskThread();
                mMaskThread.start();
                postInvalidate();
            }
        };
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pageInfo.form_page_info.form_pdf_img_path)
                .into(mTarget);

        // All three layers share one size, so the single mDrawRect crops each of them the same
        // way.
        mScoreBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
        mScoreCanvas = new Canvas(mScoreBitmap);

        mStrokeDrawer.createDrawer(bitmapWidth, bitmapHeight);

        // The initial stroke is filed into the range under the down point, if there is one.
        mFindThread = new FindThread(mPageInfo, stroke, downX, downY);
        mFindThread.start();

        // A delay of 0 redraws the stored strokes and scores in one pass without per-dot pauses.
        mDrawThread = new DrawThread(0);
        mDrawThread.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.ReceiveDot event) {
        // The lock is shared with DrawThread, so a live dot waits until a full redraw has
        // finished. Otherwise the dot could be wiped by clearDrawer. A playback still running
        // finishes without its delays, so the wait is only for its drawing.
        DrawThread playback = mDrawThread;
        if (playback != null) {
            playback.millis = 0;
        }
        synchronized (mStrokeDrawer) {
            // Dots from any other page are dropped.
            if (event.dot.SectionID != mSectionID || event.dot.OwnerID != mOwnerID
                    || event.dot.BookID != mBookID || event.dot.PageID != mPageID) {
                return;
            }

            // Before setPageInfo or after clearCache there is no stroke bitmap, so dots are
            // ignored.
            if (mStrokeDrawer.getStrokeBitmap() == null || mStrokeDrawer.getStrokeBitmap().isRecycled()) {
                return;
            }

            // 记录当前笔画中已画点的序号，落笔时归零
            if (event.dot.type == Dot.DotType.PEN_DOWN) {
                mIndex = 0;
            } else {
                mIndex ++;
            }

            // Both axes are scaled against the score bitmap, which matches the stroke bitmap's
            // size.
            float x = calculatePixel(event.x, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
            float y = calculatePixel(event.y, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);

            // Each pen-down starts a new FindThread that becomes the newest one, so it alone may
            // change the shown unit and fire range callbacks for this stroke.
            if (event.dot.type == Dot.DotType.PEN_DOWN) {
                mFindThread = new FindThread(mPageInfo, event.stroke, event.x, event.y);
                mFindThread.start();
            }

            mStrokeDrawer.drawDot(mIndex, event.dot.force, x, y);

            postInvalidate();
        }
    }

    public int getSectionID() {
        return mSectionID;
    }

    public int getOwnerID() {
        return mOwnerID;
    }

    public int getBookID() {
        return mBookID;
    }

    public int getPageID() {
        return mPageID;
    }

    public ReqPageInfo.UnitInfo getDrawUnit() {
        return mDrawUnit;
    }

    /**
     * 根据当前的范围绘制批阅结果
     */
    public void drawScore(ReqPageInfo.RangeInfo rangeInfo) {
        // The range corners are converted to bitmap pixels, and the rectangle is cleared on the
        // score layer to erase any earlier score.
        float fx0 = calculatePixel(rangeInfo.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
        float fy0 = calculatePixel(rangeInfo.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
        float fx1 = calculatePixel(rangeInfo.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
        float fy1 = calculatePixel(rangeInfo.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
        mScoreCanvas.drawRect(fx0, fy0, fx1, fy1, mPaint2);

        // Text is drawn only for ranges with a scoring count and a score of at least 0, with the
        // baseline one text height below the range's top-left corner.
        if (rangeInfo.min_fraction_number > 0 && rangeInfo.count_fraction > -1) {
            String score = getResources().getString(R.string.review_score, rangeInfo.count_fraction);
            mScoreCanvas.drawText(score, fx0, fy0 + mPaint1.getTextSize(), mPaint1);
        }
        postInvalidate();
    }

    /**
     * 清空一组答案，重新绘制
     */
    public void clearDrawUnit(ReqPageInfo.UnitInfo unitInfo) {
        // Units from any other page are ignored.
        if (!mPageInfo.form_def_list.contains(unitInfo)) {
            return;
        }

        for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
            // Resets the scoring fields and removes every stored stroke for each range of the
            // unit, so the full redraw below leaves them empty.
            rangeInfo.level = 0;
            rangeInfo.count_fraction = 0;
            rangeInfo.min_fraction = 0;
            rangeInfo.min_fraction_number = 0;
            rangeInfo.coordinate = "[]";
            rangeInfo.coordinate_list.clear();
        }

        mDrawThread = new DrawThread(0);
        mDrawThread.start();
    }

    public void redrawStrokes() {
        mDrawThread = new DrawThread(0);
        mDrawThread.start();
    }

    public void playbackStrokes() {
        // The faster setting waits 20 ms per dot and the slower one 40 ms.
        if (App.getInstance().getSpeed()) {
            mDrawThread = new DrawThread(20);
        } else {
            mDrawThread = new DrawThread(40);
        }
        mDrawThread.start();
    }

    public void setOnReviewListener(OnReviewListener listener) {
        mOnReviewListener = listener;
    }

    /**
     * Scales dot coordinates into bitmap pixels; with bitmapWidth 1357 and formWidth 1524, density
     * is 1357 / 1000 = 1.357, so x = 100 becomes 135.7.
     */
    private float calculatePixel(float x, int bitmapWidth, int formWidth) {
        float density = bitmapWidth / (formWidth / 1.524f);
        return x * density;
    }

    /**
     * Inverse of calculatePixel with the same density: 135.7 becomes 100 again.
     */
    private float calculatePoint(float x, int bitmapWidth, int formWidth) {
        float density = bitmapWidth / (formWidth / 1.524f);
        return x / density;
    }

    /**
     * Copies the whole page image into the mask and then clears each answer range, so the stroke
     * and score layers show through only inside those ranges.
     */
    private class MaskThread extends Thread {

        @Override
        public void run() {
            // The page image was requested at the mask's size, so it is drawn 1:1 at the origin.
            mMaskCanvas.drawBitmap(mPageBitmap, 0, 0, mPaint1);

            for (ReqPageInfo.UnitInfo unitInfo : mPageInfo.form_def_list) {
                for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
                    // Stops once cleared or replaced by a newer mask thread.
                    if (isInterrupted() || Thread.currentThread() != mMaskThread) {
                        return;
                    }
                    if (rangeInfo.range_type != 2) {
                        continue;
                    }

                    float fx0 = calculatePixel(rangeInfo.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
                    float fy0 = calculatePixel(rangeInfo.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
                    float fx1 = calculatePixel(rangeInfo.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
                    float fy1 = calculatePixel(rangeInfo.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
                    mMaskCanvas.drawRect(fx0, fy0, fx1, fy1, mPaint2);
                    // Invalidating after each range lets the cut-outs appear one by one.
                    postInvalidate();
                }
            }
        }
    }

    /**
     * Each instance keeps its own page, stroke and down point, so a later setPageInfo does not
     * change what an earlier search works on.
     */
    private class FindThread extends Thread {

        private ReqPageInfo.Data pageInfo;
        private ArrayList<String> stroke;
        private float downX;
        private float downY;

        private FindThread(ReqPageInfo.Data pageInfo, ArrayList<String> stroke, float downX, float downY) {
            this.pageInfo = pageInfo;
            this.stroke = stroke;
            this.downX = downX;
            this.downY = downY;
        }

        @Override
        public void run() {
            // 找当前所点位置所在的单元
            ReqPageInfo.UnitInfo drawUnit = null;
            // With a real down point, the first unit whose rect contains it is chosen; otherwise
            // the first unit on the page, or none if the page has none.
            if (downX >= 0 && downY >= 0) {
                for (ReqPageInfo.UnitInfo unitInfo : pageInfo.form_def_list){
                    if (unitInfo.rect.contains(downX, downY)) {
                        drawUnit = unitInfo;
                        break;
                    }
                }
            } else {
                if (!pageInfo.form_def_list.isEmpty()) {
                    drawUnit = pageInfo.form_def_list.get(0);
                }
            }
            // 只有最新启动的查找线程才更新显示的单元
            if (Thread.currentThread() == mFindThread) {
                mDrawUnit = drawUnit;
                if (mOnReviewListener != null) {
                    // The callback is posted to mHandler, which belongs to the thread that built
                    // the view.
                    mHandler.post(() -> {
                                mOnReviewListener.onUnitChanged(mPageInfo.form_base_info, mDrawUnit);
                            }
                    );
                }
                if (drawUnit == null) {
                    mDrawRectF = null;
                    mDrawRect = null;
                } else {
                    // The unit's corners in bitmap pixels; the integer copy truncates them for use
                    // as the draw source.
                    mDrawRectF = new RectF(
                            calculatePixel(drawUnit.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width),
                            calculatePixel(drawUnit.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height),
                            calculatePixel(drawUnit.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width),
                            calculatePixel(drawUnit.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height)
                    );
                    mDrawRect = new Rect(
                            (int) mDrawRectF.left,
                            (int) mDrawRectF.top,
                            (int) mDrawRectF.right,
                            (int) mDrawRectF.bottom
                    );
                }
                // A new unit can have a different aspect ratio, so the fitted area is recomputed
                // on the next draw.
                mDisplayRectF = null;
                postInvalidate();
            }

            if (drawUnit == null) {
                return;
            }

            // A default unit choice carries no real down point, so there is no range to file a
            // stroke into.
            if (downX < 0 || downY < 0) {
                return;
            }

            // 所点位置如果在范围之中,则把笔画加进去
            for (ReqPageInfo.RangeInfo rangeInfo : drawUnit.form_range_list) {
                if (rangeInfo.rect.contains(downX, downY)) {
                    // Strokes go into any range except type 1, under the lock so DrawThread never
                    // iterates a list while it grows.
                    if (stroke != null && rangeInfo.range_type != 1) {
                        synchronized (mStrokeDrawer) {
                            rangeInfo.coordinate_list.add(stroke);
                        }
                    }

                    // Callbacks fire only for the newest search, so a stale pen-down does not open
                    // a dialog for an older position.
                    if (mOnReviewListener != null && Thread.currentThread() == mFindThread) {
                        switch (rangeInfo.range_type) {
                            case 4: {
                                // 原题
                                mHandler.post(() -> {
                                            mOnReviewListener.onCourseClick(mPageInfo.form_base_info, mDrawUnit, mDrawUnit.coures);
                                        }
                                );
                                break;
                            }
                            case 5: {
                                // 解析
                                mHandler.post(() -> {
                                            mOnReviewListener.onCourseClick(mPageInfo.form_base_info, mDrawUnit, mDrawUnit.introduce);
                                        }
                                );
                                break;
                            }
                            case 3: {
                                //题号
                                for (ReqPageInfo.RangeInfo correctRange : drawUnit.form_range_list) {
                                    // A question-number range looks for the answer range with the
                                    // same num, and only the first match is reported.
                                    if (correctRange.range_type != 2 || correctRange.num != rangeInfo.num) {
                                        continue;
                                    }
                                    //由学生自己对比跳转至答案
                                    mHandler.post(() -> {
                                                mOnReviewListener.onCompareClick(mSectionID, mOwnerID, mBookID, mPageID, mDrawUnit, correctRange);
                                            }
                                    );
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // 答案
                                break;
                            }
                            case 1: {
                                // 排除
                                break;
                            }
                        }
                    }
                    // Only the first range containing the down point is handled.
                    break;
                }
            }
        }
    }

    private class DrawThread extends Thread {

        /**
         * Volatile because getEvent sets it to 0 from the main thread while this thread reads it
         * between dots.
         */
        private volatile long millis;

        private DrawThread(long millis) {
            this.millis = millis;
        }

        @Override
        public void run() {
            // 已经画好的线画到新的页面.并画批阅结果
            synchronized (mStrokeDrawer) {
                // Checked after taking the lock, because a newer redraw or clearCache may have
                // replaced this thread while it waited.
                if (isInterrupted() || Thread.currentThread() != mDrawThread) {
                    return;
                }
                // Both the stroke and score layers are wiped and rebuilt from the stored range
                // data.
                mStrokeDrawer.clearDrawer();
                mScoreCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                for (ReqPageInfo.UnitInfo unitInfo : mPageInfo.form_def_list) {
                    // 画范围内已批阅的分数
                    for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
                        if (rangeInfo.min_fraction_number > 0) {
                            float fx0 = calculatePixel(rangeInfo.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
                            float fy0 = calculatePixel(rangeInfo.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
                            if (rangeInfo.count_fraction > -1) {
                                String score = getResources().getString(R.string.review_score, rangeInfo.count_fraction);
                                mScoreCanvas.drawText(score, fx0, fy0 + mPaint1.getTextSize(), mPaint1);
                            }
                        }

                        // 画已圈画的线
                        for (List<String> stroke : rangeInfo.coordinate_list) {
                            for (int i = 0; i < stroke.size(); i++) {
                                if (isInterrupted() || Thread.currentThread() != mDrawThread) {
                                    return;
                                }
                                // Each point is an "x,y" or "x,y,force" string; "12.5,30.1,200"
                                // gives x = 12.5, y = 30.1 and force 200, and a missing force
                                // counts as 0.
                                String[] dot = stroke.get(i).split(",");
                                float x = calculatePixel(Float.parseFloat(dot[0]), mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
                                float y = calculatePixel(Float.parseFloat(dot[1]), mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
                                int f = dot.length > 2 ? Integer.parseInt(dot[2]) : 0;
                                // The index restarts at 0 for each stored stroke, matching how
                                // live dots count from a pen-down.
                                mStrokeDrawer.drawDot(i, f, x, y);
                                // Only playback invalidates and pauses after each dot; a plain
                                // redraw invalidates once at the end.
                                if (this.millis > 0) {
                                    postInvalidate();
                                    try {
                                        Thread.sleep(this.millis);
                                    } catch (Exception e) {
                                        // The interrupt flag is restored so the check before the
                                        // next dot ends the thread.
                                        interrupt();
                                    }
                                }
                            }
                        }
                    }
                }
                postInvalidate();
            }
        }
    }

    /**
     * 回调接口
     */
    public interface OnReviewListener {

        /**
         * 当单元变更时回调
         */
        void onUnitChanged(ReqPageInfo.BookInfo bookInfo, ReqPageInfo.UnitInfo unitInfo);

        /**
         * 当原题或者解析点击时回调
         */
        void onCourseClick(ReqPageInfo.BookInfo bookInfo, ReqPageInfo.UnitInfo unitInfo, String content);

        /**
         * 当前用户是范文作者时点击答案范围回调
         */
        void onRangeClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.RangeInfo rangeInfo);

        /**
         * 学生看答案与自己对比时
         */
        void onCompareClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unitInfo, ReqPageInfo.RangeInfo rangeInfo);
    }
}
