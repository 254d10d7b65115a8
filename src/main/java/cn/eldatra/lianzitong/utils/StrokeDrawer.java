/*
 * Owns one ARGB bitmap and its canvas. createDrawer has to run before drawing, because drawDot and
 * clearDrawer do nothing while the canvas is null, and destroyDrawer recycles the bitmap. drawDot
 * remembers the last point so that the next dot with a non-zero index draws its line from there.
 */
package cn.eldatra.lianzitong.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import cn.eldatra.lianzitong.ui.App;

/**
 * Draws strokes dot by dot into a transparent bitmap: a dot with index 0 starts a stroke, every
 * later dot is joined to the one before it. The line is App's thickness times the scale.
 */
public class StrokeDrawer {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private final Paint mPaint = new Paint();
    private float mScale = 1;
    private float mLastX, mLastY;

    public StrokeDrawer() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void createDrawer(int width, int height) {
        destroyDrawer();
        // Zero or negative sizes are raised to 1, because createBitmap rejects them; for example,
        // a view not yet laid out at 0×0 gets a 1×1 bitmap.
        mBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    public void destroyDrawer() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        mCanvas = null;
    }

    public void clearDrawer() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    public Bitmap getStrokeBitmap() {
        return mBitmap;
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
    }

    public void setStrokeScale(float scale) {
        mScale = scale;
    }

    public void drawDot(int index, int force, float x, float y) {
        if (mCanvas == null) {
            return;
        }
        // The thickness is read on every dot, so a change applies from the next dot; thickness 2
        // at scale 1.5 gives a 3 px line.
        mPaint.setStrokeWidth(App.getInstance().getThickness() * mScale);
        if (index == 0) {
            mCanvas.drawPoint(x, y, mPaint);
        } else {
            mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
        }
        mLastX = x;
        mLastY = y;
    }
}
