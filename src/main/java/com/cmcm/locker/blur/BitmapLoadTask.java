/*
 * Loads a blurred background bitmap off the main thread and sets it as a view's background. The
 * background step first reuses an image already saved at the given path, if it decodes. Otherwise
 * it blurs the single bitmap passed to execute and has ExecutorHolder write the result to that
 * path. The result is applied on the main thread in onPostExecute.
 */
package com.cmcm.locker.blur;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;

public class BitmapLoadTask extends AsyncTask<Bitmap, Integer, Bitmap> {

    private View targetView;
    private String imagePath;

    public BitmapLoadTask(View targetView, String imagePath) {
        this.imagePath = imagePath;
        this.targetView = targetView;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        return blur(params);
    }

    /**
     * Returns null when no saved file decodes and the caller did not pass exactly one bitmap.
     */
    protected Bitmap blur(Bitmap... ps) {
        Bitmap blurBitmap = null;
        if(!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()){
            blurBitmap = BitmapFactory.decodeFile(imagePath);
            Log.d("BlurImageTask", "blurBitmap is not null, use old one");
        }
        if(blurBitmap == null && ps != null && ps.length == 1){
            blurBitmap = ExecutorHolder.blurAndSave(ps[0], imagePath, false);
            Log.d("BlurImageTask", "blurBitmap is null, make new blur");
        }
        return blurBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        applyBackground(bitmap);
    }

    /**
     * A null or recycled bitmap leaves the view's current background unchanged.
     */
    protected final void applyBackground(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled()){
            BitmapDrawable drawable = new BitmapDrawable(targetView.getContext().getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                targetView.setBackground(drawable);
            }else {
                targetView.setBackgroundDrawable(drawable);
            }
        }
    }
}
