/*
 * Draws a ruler of repeated line images that scrolls with a horizontal offset. The owner sets the
 * limit, feeds drag deltas to addOffset, reads the clamped offset back and invalidates to redraw.
 * Line size, spacing and padding come from resources and can be changed through setScale and
 * setPadding.
 */
package com.dorridex.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WheelView extends View {
    Bitmap mLine;

    int mLineWidth = 0;
    int mLineHeight = 0;
    int mSpaceWidth = 0;
    int mGroupWidth = 0;
    int mXOffset = 0;
    int mXMax = 0;

    int paddingLeft = 0;
    int paddingTop = 0;

    float mScale = 1;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mLine = BitmapFactory.decodeResource(getResources(), R.drawable.flashlight_tiao);
        mLineWidth = getResources().getDimensionPixelSize(R.dimen.strobe_line_width);
        mLineHeight = getResources().getDimensionPixelSize(R.dimen.strobe_height);
        mSpaceWidth = getResources().getDimensionPixelSize(R.dimen.strobe_line_space);
        // The width of one line plus its gap; it must be positive, since onDraw takes the offset
        // modulo this value.
        mGroupWidth = mLineWidth + mSpaceWidth ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starting one group to the left of the offset's remainder makes the pattern slide and
        // wrap. With a group of 20 and an offset of 47, the remainder is 7, so lines are drawn at
        // -13, 7, 27 and onward (plus the left padding) until they pass mXMax.
        int w = mXOffset % mGroupWidth;
        int drawOffset = w - mGroupWidth + paddingLeft;

        Paint paint = new Paint();

        canvas.clipRect(paddingLeft, paddingTop, getWidth() - paddingLeft, paddingTop + mLineHeight);

        mLine = Bitmap.createScaledBitmap(mLine, mLineWidth, getHeight() - paddingTop, true);
        Log.d("clip", paddingLeft + ":" + paddingTop + ":" + (getWidth() - paddingLeft) + ":" + (paddingTop + mLineHeight));
        for (int x = drawOffset; x <= mXMax; x+=mGroupWidth) {
            canvas.drawBitmap(mLine, x, paddingTop, paint);
        }
    }

    public void setLimit(int maxX) {
        mXMax = maxX;
    }

    /**
     * Each call multiplies the current sizes again, so two calls with 2 give four times the sizes,
     * while the bitmap is reloaded and scaled only once per call.
     */
    public void setScale(float scale) {
        mScale = scale;
        mLine = BitmapFactory.decodeResource(getResources(), R.drawable.flashlight_tiao);

        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        mLine = Bitmap.createBitmap(mLine, 0, 0, mLine.getWidth(), mLine.getHeight(), matrix, true);

        mGroupWidth = (int)(mGroupWidth * mScale);
        mSpaceWidth = (int)(mSpaceWidth * mScale);
        mLineWidth = (int)(mLineWidth * mScale);
        mLineHeight = (int)(mLineHeight * mScale);
        paddingTop = (int)(paddingTop * mScale);
    }

    public void setPadding(int l, int t) {
        paddingLeft = l;
        paddingTop = t;
    }

    /**
     * The sum is truncated to an int and clamped to 0..mXMax, so with the default limit of 0 the
     * offset never moves.
     */
    public void addOffset(float xPx) {
        mXOffset += xPx;
        if (mXOffset < 0) {
            mXOffset = 0;
        }

        if (mXOffset > mXMax) {
            mXOffset = mXMax;
        }
    }

    public float getOffset() {
        return mXOffset;
    }
}
