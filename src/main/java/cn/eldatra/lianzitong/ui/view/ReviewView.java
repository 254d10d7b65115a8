/*
 * Shows one unit of a practice page, cropped from full-page bitmaps and scaled to fit the view:
 * the page image, the stroke layer, a mask and score badges. setPageInfo clears the old state,
 * sizes the bitmaps from the page and the display, and asks Glide for the page image; the loaded
 * image starts a MaskThread. It also starts a FindThread to pick the unit and a DrawThread to
 * replay stored strokes and badges. Live pen dots arrive over EventBus and are drawn at once, and
 * each pen-down starts a new FindThread. The worker threads share the bitmaps and range lists and
 * serialise on the mStrokeDrawer monitor. Each thread compares itself with its field, so starting
 * a newer one makes the older one stop or discard its results.
 */
package cn.eldatra.lianzitong.ui.view;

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
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import cn.eldatra.lianzitong.request.ReqPageInfo;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.utils.StrokeDrawer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReviewView extends View implements ViewTreeObserver.OnWindowAttachListener,
    GestureDetector.OnGestureListener {
  /**
   * Identity of the page on screen, -1 until setPageInfo; getEvent drops any dot whose four IDs
   * don't all match these.
   */
  private int mSectionID = -1;
  private int mOwnerID = -1;
  private int mBookID = -1;
  private int mPageID = -1;
  private OnReviewListener mOnReviewListener;
  /**
   * Created on the constructing thread; worker threads post listener callbacks through it.
   */
  private Handler mHandler;
  private GestureDetector mGestureDetector;
  /**
   * Reused by onSingleTapUp to map a tap from view coordinates back to bitmap pixels.
   */
  private Matrix mTouchMatrix;
  private float[] mTouchPoints;
  /**
   * Where the unit crop is drawn in view coordinates; null means onDraw recomputes it, and
   * FindThread nulls it whenever the unit changes.
   */
  private RectF mDisplayRectF;
  private RectF mScoreDisplayRectF;
  /**
   * The unit's area in bitmap pixels, used as the source rect of every layer; while it is null
   * onDraw draws nothing.
   */
  private Rect mUnitRect;
  private RectF mUnitRectF;
  /**
   * All layers share one pixel size (page width and height times mScale), so the same mUnitRect
   * crops each of them.
   */
  private Bitmap mPageBitmap;
  private Bitmap mMaskBitmap;
  private Bitmap mScoreBitmap;
  private Canvas mMaskCanvas;
  private Canvas mScoreCanvas;
  /**
   * Each thread compares itself with its field and stops, or skips publishing, once the field
   * holds a newer thread.
   */
  private FindThread mFindThread;
  private DrawThread mDrawThread;
  private MaskThread mMaskThread;
  private ReqPageInfo.Data mPageInfo;
  /**
   * Unit currently displayed, chosen by the current FindThread.
   */
  private ReqPageInfo.UnitInfo mDrawUnit;
  /**
   * Index of the next dot within the live stroke, reset to 0 at each pen-down and passed to
   * drawDot.
   */
  private int mIndex = -1;
  /**
   * Its monitor is the lock shared by DrawThread, getEvent, clearCache and the stroke appends in
   * FindThread.
   */
  private final StrokeDrawer mStrokeDrawer;
  /**
   * White paint, used both to draw every bitmap layer and to draw the score text.
   */
  private Paint mPaint1;
  /**
   * CLEAR mode: it punches fully transparent holes in the mask.
   */
  private Paint mPaint2;
  /**
   * Badge colours for scores of at least 90, at least 60, and below 60.
   */
  private Paint mPaintGood;
  private Paint mPaintNormal;
  private Paint mPaintBad;
  /**
   * Held so clearCache can cancel the pending Glide load.
   */
  private SimpleTarget<Bitmap> mTarget;
  /**
   * Bitmap pixels per page-size unit, never below 0.5.
   */
  private float mScale;

  public ReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();

    // The final field is assigned only here; the other two constructors chain into this one.
    mStrokeDrawer = new StrokeDrawer();
  }

  public ReviewView(Context context) {
    this(context, null);
  }

  public ReviewView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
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
    mPaint1.setColor(Color.WHITE);
    mPaint2 = new Paint();
    mPaint2.setDither(true);
    mPaint2.setAntiAlias(true);
    mPaint2.setFilterBitmap(true);
    mPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    mPaintGood = new Paint();
    mPaintGood.setDither(true);
    mPaintGood.setAntiAlias(true);
    mPaintGood.setFilterBitmap(true);
    mPaintGood.setColor(0xff3fd68b);
    mPaintNormal = new Paint();
    mPaintNormal.setDither(true);
    mPaintNormal.setAntiAlias(true);
    mPaintNormal.setFilterBitmap(true);
    mPaintNormal.setColor(0xff37a8ff);
    mPaintBad = new Paint();
    mPaintBad.setDither(true);
    mPaintBad.setAntiAlias(true);
    mPaintBad.setFilterBitmap(true);
    mPaintBad.setColor(0xffff6262);

    // onWindowAttached and onWindowDetached tie the EventBus registration to the window and free
    // the bitmaps on detach.
    getViewTreeObserver().addOnWindowAttachListener(this);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until a FindThread has set the unit rect.
    if (mUnitRect == null)
      return;

    try {
      // Layout is computed once per unit. Example: a 200x100 unit in a 1000x400 view gives scale1
      // 5 and scale2 4, so the scale is 4 times 0.93 = 3.72. The crop is drawn at 744x372, offset
      // by (128, 14) to centre it.
      if (mDisplayRectF == null) {
        float width = mUnitRect.width();
        float height = mUnitRect.height();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float scale1 = viewWidth / width;
        float scale2 = viewHeight / height;
        float scale = Math.min(scale1, scale2);
        if (scale2 < scale1)
          scale *= 0.93f;
        mDisplayRectF = new RectF(0, 0, width * scale, height * scale);
        mDisplayRectF.offset((viewWidth - mDisplayRectF.width()) / 2.0f, (viewHeight - mDisplayRectF.height()) / 2.0f);
        mScoreDisplayRectF = new RectF(mDisplayRectF);
        // The upward shift of the score layer uses mPaint1's text size as it stands before the
        // update two lines below, converted from bitmap pixels to view pixels.
        float f = mPaint1.getTextSize() * scale / mScale;
        mScoreDisplayRectF.offset(0, -f);

        DisplayMetrics display = getResources().getDisplayMetrics();
        // Text size in bitmap pixels. Example: a 2000 px tall screen and mScale 1.5 give 60.
        mPaint1.setTextSize(display.heightPixels / 50f * mScale);
      }

      // Order matters: the mask covers the strokes, so ink shows only where MaskThread cleared
      // holes; the badges are drawn last.
      if (mPageBitmap != null && !mPageBitmap.isRecycled())
        canvas.drawBitmap(mPageBitmap, mUnitRect, mDisplayRectF, mPaint1);
      if (mStrokeDrawer.getStrokeBitmap() != null && !mStrokeDrawer.getStrokeBitmap().isRecycled())
        canvas.drawBitmap(mStrokeDrawer.getStrokeBitmap(), mUnitRect, mDisplayRectF, mPaint1);
      if (mMaskBitmap != null && !mMaskBitmap.isRecycled())
        canvas.drawBitmap(mMaskBitmap, mUnitRect, mDisplayRectF, mPaint1);
      if (mScoreBitmap != null && !mScoreBitmap.isRecycled())
        canvas.drawBitmap(mScoreBitmap, mUnitRect, mScoreDisplayRectF, mPaint1);
    } catch (Exception e) {
      Log.w("ReviewView", e);
    }
  }

  /**
   * Draws one range's score badge onto the score layer; invalidate says whether the view is
   * invalidated now, so batch callers can pass false and invalidate once at the end.
   */
  public void drawScore(ReqPageInfo.RangeInfo rangeInfo, boolean invalidate) {
    // Ranges with level 0 get no badge; clearDrawUnit resets level to 0, so cleared ranges lose
    // their badges on the next redraw.
    if (rangeInfo.level != 0 && rangeInfo.count_fraction >= 0) {
      float x0 = calculatePixel(rangeInfo.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
      float x1 = calculatePixel(rangeInfo.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
      float y0 = calculatePixel(rangeInfo.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
      float y1 = calculatePixel(rangeInfo.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
      Paint paint;
      // Example: a count_fraction of 75 fails the 90 test and passes 60, so its badge is blue.
      if (rangeInfo.count_fraction >= 90)
        paint = mPaintGood;
      else if (rangeInfo.count_fraction >= 60)
        paint = mPaintNormal;
      else
        paint = mPaintBad;

      String text = getResources().getString(R.string.review_score, rangeInfo.count_fraction);
      int size = text.length();
      float[] floats = new float[size];
      // The text is measured with mPaint1, the same paint that draws it, so the centring matches
      // what is drawn.
      mPaint1.getTextWidths(text, floats);

      float textWidth = 0;
      for (int ii = 0; ii < size; ii++)
        textWidth += floats[ii];

      // The pill covers the middle half of the range width. Example: x0 100 and x1 300 give a pill
      // from 150 to 250, one text height plus 2 px tall, with corner radius 12.
      mScoreCanvas.drawRoundRect(x0 + (x1 - x0) / 4, y0, x1 - (x1 - x0) / 4, y0 + mPaint1.getTextSize() + 2, 12, 12, paint);
      // The summed glyph widths (textWidth) centre the text across the whole range. The baseline
      // sits 2 px above the bottom of the pill.
      mScoreCanvas.drawText(text, x0 + ((x1 - x0) - textWidth) / 2, y0 + mPaint1.getTextSize() - 2, mPaint1);
    }

    // DrawThread passes false and invalidates once when its loop ends.
    if (invalidate)
      postInvalidate();
  }

  public void drawScore(ReqPageInfo.RangeInfo rangeInfo) {
    drawScore(rangeInfo, true);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Every touch goes straight to the gesture detector, bypassing onTouchEvent, and its result
    // becomes the dispatch result.
    return mGestureDetector.onTouchEvent(event);
  }

  @Override
  public void onWindowAttached() {
    EventBus.getDefault().register(this);
  }

  @Override
  public void onWindowDetached() {
    EventBus.getDefault().unregister(this);
    clearCache();
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true from down lets the detector go on to report the single tap.
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    // Taps outside the drawn crop, or before any unit is shown, are ignored.
    if (mUnitRectF == null || mDisplayRectF == null || !mDisplayRectF.contains(event.getX(), event.getY()))
      return false;

    mTouchMatrix.reset();
    // The display rect has the unit rect's aspect ratio, so FILL is the inverse of the uniform
    // draw scale. With scale 3.72, a tap 372 px right of the display's left edge maps to 100 px
    // right of the unit's left edge.
    mTouchMatrix.setRectToRect(mDisplayRectF, mUnitRectF, Matrix.ScaleToFit.FILL);

    mTouchPoints[0] = event.getX();
    mTouchPoints[1] = event.getY();
    mTouchMatrix.mapPoints(mTouchPoints);
    // Converts bitmap pixels to form coordinates, the units that the range rects use.
    mTouchPoints[0] = calculatePoint(mTouchPoints[0], mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
    mTouchPoints[1] = calculatePoint(mTouchPoints[1], mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);

    if (mDrawUnit == null)
      return false;
    for (ReqPageInfo.RangeInfo rangeInfo : mDrawUnit.form_range_list) {
      // Only writing ranges (type 2) respond to taps.
      if (rangeInfo.range_type != 2)
        continue;
      if (rangeInfo.rect.contains(mTouchPoints[0], mTouchPoints[1])) {
        if (mOnReviewListener != null) {
          // The model essay's author gets the range itself; any other user gets a comparison
          // against the unit.
          if (App.getInstance().getLoginUser().user_id == mPageInfo.form_base_info.model_essay_user_id)
            mOnReviewListener.onRangeClick(mSectionID, mOwnerID, mBookID, mPageID, rangeInfo);
          else
            mOnReviewListener.onCompareClick(mSectionID, mOwnerID, mBookID, mPageID, mDrawUnit, rangeInfo);
        }
        // The first matching range consumes the tap even when no listener is set.
        return true;
      }
    }
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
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
   * Interrupting the threads and dropping the bitmaps under the drawer lock, which the draw
   * thread holds while it draws, keeps them from drawing into recycled bitmaps. The fields are
   * nulled so later reuse allocates fresh ones.
   */
  private void clearCache() {
    if (mTarget != null) {
      // Cancels the pending Glide load, so its callback won't set a bitmap or start a MaskThread
      // for the old page.
      Glide.with(getContext().getApplicationContext()).clear(mTarget);
      mTarget = null;
    }
    // The page bitmap is only dropped here, not recycled.
    mPageBitmap = null;
    // Neither the find thread nor the draw thread is joined. Once their fields are nulled they no
    // longer count as current: FindThread skips publishing, and DrawThread stops at its next
    // check.
    if (mFindThread != null)
      mFindThread.interrupt();
    mFindThread = null;
    if (mDrawThread != null)
      mDrawThread.interrupt();
    mDrawThread = null;
    if (mMaskThread != null) {
      // The mask thread stops at its next range; it is waited for before the mask is recycled.
      mMaskThread.interrupt();
      try {
        mMaskThread.join();
      } catch (InterruptedException ignored) {
      }
    }
    mMaskThread = null;
    // Taking the lock waits for any DrawThread or getEvent in progress before the layers are
    // recycled.
    synchronized (mStrokeDrawer) {
      if (mMaskCanvas != null) {
        // Each canvas is detached before its bitmap is recycled.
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

  public void setPageInfo(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.Data pageInfo, ArrayList<String> stroke, float x, float y, int wordID) {
    // Old threads and bitmaps are released before anything for the new page is set up.
    clearCache();

    mIndex = -1;
    mSectionID = sectionID;
    mOwnerID = ownerID;
    mBookID = bookID;
    mPageID = pageID;
    mPageInfo = pageInfo;
    DisplayMetrics display = new DisplayMetrics();
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    // Without a window manager the IDs and page info are kept, but no bitmaps or threads are
    // created, so the view stays blank.
    if (wm == null)
      return;
    wm.getDefaultDisplay().getMetrics(display);
    float width = mPageInfo.form_page_info.page_width;
    float height = mPageInfo.form_page_info.page_height;
    // Fits the page into the display. Example: a 1000x1400 page on a 1080x2340 display gives 1.08
    // and about 1.67, so mScale is 1.08 and the layers are 1080x1512.
    float scale1 = display.widthPixels / width;
    float scale2 = display.heightPixels / height;
    mScale = Math.min(scale1, scale2);
    if (mScale < 0.5f)
      mScale = 0.5f;
    float screenWidth = width * mScale;
    float screenHeight = height * mScale;
    mMaskBitmap = Bitmap.createBitmap((int) screenWidth, (int) screenHeight, Bitmap.Config.ARGB_4444);
    mMaskCanvas = new Canvas(mMaskBitmap);
    // The target requests the image at the layer size; MaskThread copies it at the origin.
    mTarget = new SimpleTarget<Bitmap>((int) screenWidth, (int) screenHeight) {
      @Override
      public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        // The mask can only be built once the page image exists, so its thread starts here rather
        // than in setPageInfo.
        mPageBitmap = bitmap;
        mMaskThread = new MaskThread();
        mMaskThread.start();
        postInvalidate();
      }
    };
    Glide.with(getContext().getApplicationContext()).asBitmap().load(mPageInfo.form_page_info.form_pdf_img_path).into(mTarget);
    postInvalidate();
    mScoreBitmap = Bitmap.createBitmap((int) screenWidth, (int) screenHeight, Bitmap.Config.ARGB_4444);
    mScoreCanvas = new Canvas(mScoreBitmap);
    mStrokeDrawer.createDrawer((int) screenWidth, (int) screenHeight);
    // A negative wordID means the unit is looked up by the x, y position; otherwise it is looked
    // up by ID.
    if (wordID < 0)
      mFindThread = new FindThread(mPageInfo, stroke, x, y);
    else
      mFindThread = new FindThread(mPageInfo, stroke, wordID);
    mFindThread.start();
    // A delay of 0 redraws all stored strokes and badges without animation.
    mDrawThread = new DrawThread(0);
    mDrawThread.start();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void getEvent(Events.ReceiveDot event) {
    // A playback still running finishes without its delays, so the dot waits only for its drawing.
    DrawThread playback = mDrawThread;
    if (playback != null)
      playback.millis = 0;
    // Holding the lock keeps the dot from interleaving with a DrawThread redraw or a stroke
    // append.
    synchronized (mStrokeDrawer) {
      if (event.dot.SectionID != mSectionID || event.dot.OwnerID != mOwnerID || event.dot.BookID != mBookID || event.dot.PageID != mPageID)
        return;

      // Dots arriving before setPageInfo, or after clearCache, have no stroke layer and are
      // dropped.
      if (mStrokeDrawer.getStrokeBitmap() == null || mStrokeDrawer.getStrokeBitmap().isRecycled())
        return;

      if (event.dot.type == Dot.DotType.PEN_DOWN)
        mIndex = 0;
      else
        mIndex++;

      float x = calculatePixel(event.x, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
      float y = calculatePixel(event.y, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
      // A pen-down starts a new FindThread with this stroke and the pen-down position in form
      // coordinates. Its stroke append needs this same lock, so it waits until this handler
      // returns.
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

  public void clearDrawUnit(ReqPageInfo.UnitInfo unitInfo) {
    // Units not on the current page are ignored.
    if (!mPageInfo.form_def_list.contains(unitInfo))
      return;

    for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
      rangeInfo.level = 0;
      rangeInfo.count_fraction = 0;
      rangeInfo.min_fraction = 0;
      rangeInfo.min_fraction_number = 0;
      // Scores and stored strokes are wiped for every range in the unit; the string form matches
      // the now-empty list.
      rangeInfo.coordinate = "[]";
      rangeInfo.coordinate_list.clear();
    }
    // Replacing the field makes any running DrawThread stop at its next check; the new one waits
    // for the lock.
    mDrawThread = new DrawThread(0);
    mDrawThread.start();
  }

  public void redrawStrokes() {
    mDrawThread = new DrawThread(0);
    mDrawThread.start();
  }

  public void playbackStrokes() {
    // Playback sleeps 20 ms per dot if the speed setting is on, and 40 ms otherwise. A 100-dot
    // stroke takes about 2 s or 4 s.
    if (App.getInstance().getSpeed()) {
      mDrawThread = new DrawThread(20);
      mDrawThread.start();
    } else {
      mDrawThread = new DrawThread(40);
      mDrawThread.start();
    }
  }

  public void setOnReviewListener(OnReviewListener onReviewListener) {
    mOnReviewListener = onReviewListener;
  }

  public void playCourse() {
    // Nothing happens until a unit has been chosen.
    if (mOnReviewListener != null && mDrawUnit != null)
      mOnReviewListener.onCourseClick(mPageInfo.form_base_info, mDrawUnit, mDrawUnit.introduce);
  }

  /**
   * Form coordinates to bitmap pixels. Example: form_width 1524 and a 1080 px bitmap give
   * formLength 1000 and scale 1.08, so 500 maps to 540.
   */
  private float calculatePixel(float v, int screenLength, int realLength) {
    float formLength = realLength / 1.524f;
    float scale = screenLength / formLength;
    return v * scale;
  }

  /**
   * Inverse of calculatePixel: with the same numbers, 540 maps back to 500.
   */
  private float calculatePoint(float v, int screenLength, int realLength) {
    float formLength = realLength / 1.524f;
    float scale = screenLength / formLength;
    return v / scale;
  }

  /**
   * Calls made through mHandler or from a tap run on the main thread.
   */
  public interface OnReviewListener {
    void onUnitChanged(ReqPageInfo.BookInfo bookInfo, ReqPageInfo.UnitInfo unitInfo);

    void onCompareClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.UnitInfo unitInfo, ReqPageInfo.RangeInfo rangeInfo);

    void onRangeClick(int sectionID, int ownerID, int bookID, int pageID, ReqPageInfo.RangeInfo rangeInfo);

    void onCourseClick(ReqPageInfo.BookInfo bookInfo, ReqPageInfo.UnitInfo unitInfo, String text);
  }

  //查找当前点对应的单位信息
  private class FindThread extends Thread {
    private ReqPageInfo.Data pageInfo;
    private ArrayList<String> stroke;
    private float downX;
    private float downY;
    /**
     * -1 marks a lookup by coordinates. The ID constructor leaves downX and downY at 0, so a
     * wordId of 0 falls into the coordinate branch at (0, 0).
     */
    private int wordId = -1;

    private FindThread(ReqPageInfo.Data pageInfo, ArrayList<String> stroke, float downX, float downY) {
      this.pageInfo = pageInfo;
      this.stroke = stroke;
      this.downX = downX;
      this.downY = downY;
    }

    private FindThread(ReqPageInfo.Data pageInfo, ArrayList<String> stroke, int wordId) {
      this.pageInfo = pageInfo;
      this.stroke = stroke;
      this.wordId = wordId;
    }

    @Override
    public void run() {
      ReqPageInfo.UnitInfo unit = null;

      // The first match wins in each branch. Negative coordinates without an ID fall back to the
      // page's first unit, and unit stays null when nothing matches.
      if (wordId > 0) {
        for (ReqPageInfo.UnitInfo u : pageInfo.form_def_list) {
          if (u.form_def_id == wordId) {
            unit = u;
            break;
          }
        }
      } else if (downX >= 0 && downY >= 0) {
        for (ReqPageInfo.UnitInfo u : pageInfo.form_def_list) {
          if (u.rect.contains(downX, downY)) {
            unit = u;
            break;
          }
        }
      } else if (!pageInfo.form_def_list.isEmpty())
        unit = pageInfo.form_def_list.get(0);

      // Only the current find thread publishes. A superseded one still appends its stroke below
      // but triggers no callbacks.
      if (Thread.currentThread() == mFindThread) {
        mDrawUnit = unit;

        if (unit == null) {
          mUnitRectF = null;
          mUnitRect = null;
        } else {
          if (mOnReviewListener != null)
            mHandler.post(() -> mOnReviewListener.onUnitChanged(mPageInfo.form_base_info, mDrawUnit));
          mUnitRectF = new RectF(calculatePixel(unit.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width),
              calculatePixel(unit.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height),
              calculatePixel(unit.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width),
              calculatePixel(unit.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height));
          // The integer source rect truncates each edge of the float rect.
          mUnitRect = new Rect((int) mUnitRectF.left, (int) mUnitRectF.top,
              (int) mUnitRectF.right, (int) mUnitRectF.bottom);
        }
        // Forces onDraw to recompute the layout for the new unit's size.
        mDisplayRectF = null;
        postInvalidate();
      }

      if (unit == null)
        return;
      // Lookups with no pen-down position end here; only a pen-down inside a range continues.
      if (downX < 0 || downY < 0)
        return;

      for (ReqPageInfo.RangeInfo rangeInfo : unit.form_range_list) {
        if (rangeInfo.rect.contains(downX, downY)) {
          // Strokes are stored only for writing ranges. The append is done under the lock, so a
          // DrawThread never iterates a list while it changes.
          if (stroke != null && rangeInfo.range_type == 2)
            synchronized (mStrokeDrawer) {
              rangeInfo.coordinate_list.add(stroke);
            }

          if (mOnReviewListener != null && Thread.currentThread() == mFindThread)
            switch (rangeInfo.range_type) {
              case 3:
                for (ReqPageInfo.RangeInfo r : unit.form_range_list)
                  if (r.range_type == 2 && r.num == rangeInfo.num) {
                    mHandler.post(() -> mOnReviewListener.onCompareClick(mSectionID, mOwnerID, mBookID, mPageID, mDrawUnit, r));
                    break;
                  }
                break;
              case 4:
                mHandler.post(() -> mOnReviewListener.onCourseClick(mPageInfo.form_base_info, mDrawUnit, mDrawUnit.coures));
                break;
              case 5:
                mHandler.post(() -> mOnReviewListener.onCourseClick(mPageInfo.form_base_info, mDrawUnit, mDrawUnit.introduce));
                break;
            }
          // Only the first range containing the pen-down position is handled.
          return;
        }
      }
    }
  }

  private class DrawThread extends Thread {
    /**
     * Volatile, because getEvent zeroes it from the main thread to finish a playback early.
     */
    private volatile long millis;

    private DrawThread(long millis) {
      this.millis = millis;
    }

    @Override
    public void run() {
      // The whole redraw holds the lock, so a newer thread waits and then rebuilds the stroke and
      // score layers from scratch.
      synchronized (mStrokeDrawer) {
        if (isInterrupted() || Thread.currentThread() != mDrawThread)
          return;
        mStrokeDrawer.clearDrawer();
        mScoreCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        for (ReqPageInfo.UnitInfo unitInfo : mPageInfo.form_def_list)
          for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
            if (rangeInfo.range_type != 2)
              continue;

            drawScore(rangeInfo, false);
            for (List<String> list : rangeInfo.coordinate_list) {
              for (int ii = 0; ii < list.size(); ii++) {
                // Checked before every dot, so a superseded or interrupted thread stops after at
                // most one more dot.
                if (isInterrupted() || Thread.currentThread() != mDrawThread)
                  return;

                // Each stored point is "x,y" or "x,y,force" in form coordinates, with force
                // defaulting to 0. The index restarts at 0 for each stroke.
                String[] ss = list.get(ii).split(",");
                float x = calculatePixel(Float.parseFloat(ss[0]), mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
                float y = calculatePixel(Float.parseFloat(ss[1]), mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
                int f = 0;
                if (ss.length > 2) {
                  f = Integer.parseInt(ss[2]);
                }
                mStrokeDrawer.drawDot(ii, f, x, y);
                // With a delay, each dot is shown as it is drawn. An interrupted sleep clears the
                // flag, so interrupt() sets it again and the loop exits at its next check.
                if (millis > 0) {
                  postInvalidate();
                  try {
                    Thread.sleep(millis);
                  } catch (Exception e) {
                    interrupt();
                  }
                }
              }
            }
          }
        // Shows the finished layers once, whether or not there was a delay.
        postInvalidate();
      }
    }
  }

  private class MaskThread extends Thread {
    @Override
    public void run() {
      // Runs without the lock. The mask starts as a full copy of the page; clearing writing ranges
      // below leaves holes through which the stroke layer shows.
      mMaskCanvas.drawBitmap(mPageBitmap, 0, 0, mPaint1);
      for (ReqPageInfo.UnitInfo unitInfo : mPageInfo.form_def_list)
        for (ReqPageInfo.RangeInfo rangeInfo : unitInfo.form_range_list) {
          // Checked before each range, which lets clearCache interrupt and join this thread before
          // recycling the mask.
          if (isInterrupted() || Thread.currentThread() != mMaskThread)
            return;

          try {
            if (rangeInfo.range_type != 2)
              continue;

            float x0 = calculatePixel(rangeInfo.unit_x0, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
            float y0 = calculatePixel(rangeInfo.unit_y0, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
            float x1 = calculatePixel(rangeInfo.unit_x1, mScoreBitmap.getWidth(), mPageInfo.form_page_info.form_width);
            float y1 = calculatePixel(rangeInfo.unit_y1, mScoreBitmap.getHeight(), mPageInfo.form_page_info.form_height);
            mMaskCanvas.drawRect(x0, y0, x1, y1, mPaint2);
            // Invalidating after each hole lets the writing areas open up one range at a time.
            postInvalidate();
          } catch (Exception e) {
            // A failure on one range is logged and the loop moves on to the next.
            Log.d("MaskThread", e.getLocalizedMessage());
          }
        }
    }
  }
}
