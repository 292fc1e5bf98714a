/*
 * Draws a slider: a background image stretched over the whole view, and a thumb image placed along
 * it in proportion to progress over max. setProgress stores the value and requests a redraw
 * through postInvalidate, which may be called from any thread, and onDraw recomputes every size
 * from the current bounds.
 */
package com.dorridex.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FlashlightProgress extends View {
    private int mProgress = 0;
    private int mMax = 100;

    private Paint mPaint;
    private Bitmap BgBitmap;
    private Bitmap ProBitmap;

    private int mSidePadding = 0;
    private int mTopPadding = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    public FlashlightProgress(Context context) {
        super(context);
        init();
    }

    public FlashlightProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlashlightProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setMax(int max) {
        mMax = max;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        BgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flashlightprogress_pro_icon);
        ProBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jog);

        mSidePadding = (int) getResources().getDimension(R.dimen.flashlight_progress_pading);
        mTopPadding = (int) getResources().getDimension(R.dimen.flashlight_progress_pading_top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = getWidth() - mSidePadding * 2;
        mHeight = getHeight() - mTopPadding * 2;

        // Both bitmaps are rescaled on every draw to match the current view size.
        BgBitmap = Bitmap.createScaledBitmap(BgBitmap, getWidth(), getHeight(), true);
        ProBitmap = Bitmap.createScaledBitmap(ProBitmap, (int)getResources().getDimension(R.dimen.flashlight_progress_icon_width), mHeight, true);

        canvas.drawBitmap(BgBitmap, 0, 0, mPaint);

        // The thumb's x is the side padding plus the inner width times progress/max. For a 300 px
        // view with 20 px padding and progress 50 of 100, that is 20 + 260 × 0.5 = 150. mMax must
        // be non-zero.
        float percent = (mProgress * 1.f) / (mMax * 1.f);
        canvas.drawBitmap(ProBitmap, mSidePadding + mWidth *percent, mTopPadding, mPaint);
    }
}
