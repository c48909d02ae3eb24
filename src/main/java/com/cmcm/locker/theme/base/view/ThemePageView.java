/*
 * Draws one bitmap centred in the view, scaled to fit while keeping its aspect ratio; setBitmap
 * swaps the bitmap and asks for a redraw.
 */
package com.cmcm.locker.theme.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class ThemePageView extends View {


    private Matrix matrix = new Matrix();
    private Paint paint;
    private Bitmap bitmap;

    public ThemePageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        matrix.reset();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The smaller ratio makes the whole bitmap fit: a 540x1200 bitmap in a 1080x1920 view
        // gives min(2.0, 1.6) = 1.6, so it is drawn at 864x1920 and shifted 108 px right.
        float scale = Math.min((1.0f * getWidth()) / w * 1.0f, (1.0f * getHeight()) / h * 1.0f);
        canvas.save();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - w * scale) / 2.0f,
                (getHeight() - h * scale) / 2.0f);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
}
