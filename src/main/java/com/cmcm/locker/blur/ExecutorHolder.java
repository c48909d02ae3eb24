/*
 * Blurs a bitmap with StackBlur at radius 25 and writes the result as a JPEG at quality 80 to a
 * file path, plus a helper that builds a blur.jpg path in the app's files directory.
 * BitmapLoadTask calls blurAndSave when no saved blur can be decoded, so the file written here is
 * what later loads read back first.
 */
package com.cmcm.locker.blur;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.locker.theme.core.ThemeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExecutorHolder {

    public static String getCachePath(){
        return new File(ThemeApplication.getAppContext().getFilesDir(), "blur.jpg").getAbsolutePath();
    }

    public static Bitmap blurAndSave(Bitmap bmp, String path, boolean isReuseBmp){
        Bitmap blurBitmap = null;
        if(bmp != null && !bmp.isRecycled()) {
            // The input is blurred in place only when the caller allows it and the bitmap is
            // mutable; otherwise StackBlur works on a mutable copy and the input stays as it was.
            blurBitmap = StackBlur.blur(bmp, 25, isReuseBmp && bmp.isMutable());
            if (bmp != null && !bmp.isRecycled() && !TextUtils.isEmpty(path)) {
                saveBitmap(blurBitmap, new File(path));
            }
        }
        return blurBitmap;
    }

    private static boolean saveBitmap(Bitmap bitmap, File file) {
        boolean result = false;
        if (file != null) {
            FileOutputStream outputStream = null;
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                // Closing here and then clearing the reference keeps the finally block from
                // closing the stream a second time; any failure before this leaves the result
                // false.
                outputStream.close();
                outputStream = null;
                result = true;
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e("WallPaper", "saveBitmap failed:" + t.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("WallPaper", "outputStream close failed:" + e.getMessage());
                    }
                }
            }
        }
        return result;
    }
}
