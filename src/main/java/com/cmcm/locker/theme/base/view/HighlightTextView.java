/*
 * Draws a light sweep across a text view. A repeating animator moves a highlight bitmap from left
 * to right, and on each frame its listener redraws an offscreen mask. The mask holds the crop
 * background clipped to the highlight's shape, and the listener then invalidates the view. onDraw
 * paints that mask over the normal text at the highlight's current position, using a fading alpha.
 * startHighlight and stopHighlight run and cancel the animator.
 */
package com.cmcm.locker.theme.base.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cmcm.locker.theme.base.R;

public class HighlightTextView extends TextView {

    private ValueAnimator animator;
    private Drawable bg;
    private Bitmap highlightBitmap;
    private Bitmap maskBitmap;
    private Rect currentRect;
    private Paint paint;
    private PorterDuffXfermode xfermode;
    private Paint fadePaint;
    private Rect highlightRect;

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new Paint();
        fadePaint = new Paint();
        bg = getResources().getDrawable(R.drawable.crop_bg);
        // SRC_IN keeps highlight pixels only where the crop background has already drawn into
        // maskBitmap, so the sweep takes the background's shape.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        paint.setXfermode(xfermode);
        // The mask and highlightRect both take the highlight bitmap's size, so the mask covers
        // exactly the highlight area.
        highlightBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.button_high_light)).getBitmap();
        highlightRect = new Rect(0, 0, highlightBitmap.getWidth(), highlightBitmap.getHeight());
        maskBitmap = Bitmap.createBitmap(highlightBitmap.getWidth(), highlightBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Values above 1.0 do nothing in the listener, so the end of each cycle leaves the last
        // frame still on screen; the 1000 ms start delay applies only before the first sweep.
        animator = ValueAnimator.ofFloat(0, 1.5f);
        animator.setDuration(2100);
        animator.setStartDelay(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // the highlight sweeps across the view during the first part of each cycle
                if (f <= 1.0f) {
                    // currentRect is created on the first sweep frame, so onDraw paints no
                    // highlight before the animation has run.
                    if (currentRect == null) {
                        currentRect = new Rect(0, 0, highlightBitmap.getWidth(), highlightBitmap.getHeight());
                    }
                    // step is the whole distance travelled, from fully left of the view to fully
                    // right of it. Example: a 300 px view and a 50 px highlight give step 400, and
                    // f = 0.5 puts startLeft at 400 * 0.5 - 50 = 150.
                    int step = getWidth() + 2 * highlightBitmap.getWidth();
                    int startLeft = (int) (step * f - highlightBitmap.getWidth());
                    currentRect.offsetTo(startLeft, 0);
                    // left equals minus startLeft, so the background lands in the mask where it
                    // lies under the highlight; in the example left is 50 - 200 = -150.
                    int left = (int) (highlightBitmap.getWidth() - step * f);

                    // Cleared each frame, so the mask holds only this frame's background.
                    maskBitmap.eraseColor(0);
                    Canvas canvas = new Canvas(maskBitmap);
                    bg.setBounds(left, 0, left + getWidth(), getHeight());
                    bg.draw(canvas);
                    // Alpha stays full below 0.5, then falls linearly to zero at 0.8; f = 0.6
                    // gives -3 * -0.2 * 255 = 153, and past 0.8 the sweep is invisible.
                    if (f < 0.5f) {
                        fadePaint.setAlpha(255);
                    } else if (f >= 0.5f && f <= 0.8f) {
                        fadePaint.setAlpha((int) (-3f * (f - 0.8f) * 255));
                    } else {
                        fadePaint.setAlpha(0);
                    }
                    // The highlight fills the whole mask from its origin, and only pixels where
                    // the background drew survive.
                    canvas.drawBitmap(highlightBitmap, null, highlightRect, paint);
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (currentRect != null && maskBitmap != null) {
            // The source and target rectangles are the same size, so the mask is copied unscaled
            // to the sweep position.
            canvas.drawBitmap(maskBitmap, highlightRect, currentRect, fadePaint);
        }
    }

    /**
     * Cancelling leaves the last frame in maskBitmap and currentRect, and onDraw keeps painting it.
     */
    public void stopHighlight() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
    }

    /**
     * Does nothing while running, so repeated calls do not restart the sweep.
     */
    public void startHighlight() {
        if (animator != null) {
            if (!animator.isRunning()) {
                animator.start();
            }
        }
    }
}
