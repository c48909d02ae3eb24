/*
 * Applies a stack blur, which weights pixels in a triangle around each point, to a bitmap's RGB
 * channels while keeping each pixel's alpha. Each pass keeps running weighted sums that are
 * updated as a window slides along a row or column, so per-pixel work stays constant whatever the
 * radius. On an exception or out-of-memory error the original bitmap is returned.
 */
package com.cmcm.locker.blur;

import android.graphics.Bitmap;

public class StackBlur
{
    // Stack blur: a horizontal pass into per-channel arrays, then a vertical pass back into the pixels
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap)
    {
        Bitmap outBitmap;
        if (canReuseInBitmap)
        {
            outBitmap = bitmap;
        }
        else
        {
            try
            {
                // A mutable copy is needed because the output bitmap is written with setPixels at
                // the end.
                outBitmap = bitmap.copy(bitmap.getConfig(), true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return bitmap;
            }
            catch(OutOfMemoryError e)
            {
                return bitmap;
            }
        }

        // A radius below 1 yields null instead of a bitmap.
        if (radius < 1)
            return null;

        try
        {
            int[] sum;
            int stackpointer;
            int stackstart;
            int routsum;
            int rinsum;
            int goutsum;
            int ginsum;
            int boutsum;
            int binsum;

            int w = outBitmap.getWidth();
            int h = outBitmap.getHeight();

            int[] pix = new int[w * h];

            outBitmap.getPixels(pix, 0, w, 0, 0, w, h);

            int wm = w - 1;
            int hm = h - 1;
            int wh = w * h;
            int div = radius + radius + 1;

            int r[] = new int[wh];
            int g[] = new int[wh];
            int b[] = new int[wh];
            int rsum, gsum, bsum, x, y, i, p, yp, yi = 0, yw = 0;
            int vmin[] = new int[Math.max(w, h)];

            // divsum is (radius+1) squared, the total of all triangle weights. For radius 25, div
            // is 51, divsum is 676 and dv has 256*676 entries, so dv[s] = s / 676 turns a weighted
            // sum into an average by lookup. The largest sum, 255*676, stays inside the table.
            int divsum = (div + 1) >> 1;
            divsum *= divsum;
            int dv[] = new int[256 * divsum];
            for (i = 0; i < 256 * divsum; i++)
            {
                dv[i] = (i / divsum);
            }

            // A ring buffer of div RGB triples holding the pixels now inside the window;
            // stackpointer marks the centre entry.
            int stack[][] = new int[div][3];
            int radiusPlus1 = radius + 1;
            int weight;

            for (y = 0; y < h; y++)
            {
                rsum = gsum = bsum = 0;
                // outsum totals the centre and left half of the window, insum the right half. Each
                // step the weighted sum drops by outsum and gains insum.
                routsum = goutsum = boutsum = rinsum = ginsum = binsum = 0;

                for (i = -radius; i <= radius; i++)
                {
                    // Positions left of the row start clamp to column 0 and those past the end to
                    // wm, so edges repeat the border pixel.
                    p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    sum = stack[i + radius];
                    sum[0] = (p & 0xff0000) >> 16;
                    sum[1] = (p & 0x00ff00) >> 8;
                    sum[2] = (p & 0x0000ff);
                    weight = radiusPlus1 - Math.abs(i);

                    rsum += sum[0] * weight;
                    gsum += sum[1] * weight;
                    bsum += sum[2] * weight;

                    if (i > 0)
                    {
                        rinsum += sum[0];
                        ginsum += sum[1];
                        binsum += sum[2];
                    }
                    else
                    {
                        routsum += sum[0];
                        goutsum += sum[1];
                        boutsum += sum[2];
                    }
                }
                stackpointer = radius;

                for (x = 0; x < w; x++)
                {
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];

                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;

                    // Adding div before the modulo keeps the index non-negative while selecting
                    // the oldest, leftmost entry. For example, radius 1 with stackpointer 1 gives
                    // (1-1+3)%3 = 0.
                    stackstart = stackpointer - radius + div;
                    sum = stack[stackstart % div];

                    routsum -= sum[0];
                    goutsum -= sum[1];
                    boutsum -= sum[2];

                    // The clamped incoming column x+radius+1 is the same for every row, so it is
                    // computed on the first row only and cached in vmin.
                    if (y == 0)
                    {
                        vmin[x] = Math.min(x + radius + 1, wm);
                    }
                    p = pix[yw + vmin[x]];

                    sum[0] = (p & 0xff0000) >> 16;
                    sum[1] = (p & 0x00ff00) >> 8;
                    sum[2] = (p & 0x0000ff);

                    rinsum += sum[0];
                    ginsum += sum[1];
                    binsum += sum[2];

                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;

                    // Moving the centre forward shifts that pixel's channels from the right half
                    // to the left half.
                    stackpointer = (stackpointer + 1) % div;
                    sum = stack[stackpointer % div];

                    routsum += sum[0];
                    goutsum += sum[1];
                    boutsum += sum[2];

                    rinsum -= sum[0];
                    ginsum -= sum[1];
                    binsum -= sum[2];

                    yi++;
                }
                yw += w;
            }
            for (x = 0; x < w; x++)
            {
                rinsum = ginsum = binsum = boutsum = routsum = goutsum = 0;
                rsum = gsum = bsum = 0;
                // The vertical pass reads the horizontally blurred r, g, b arrays. yp starts
                // radius rows above the column, and Math.max clamps those rows to row 0.
                yp = -radius * w;
                for (i = -radius; i <= radius; i++)
                {
                    yi = Math.max(0, yp) + x;

                    sum = stack[i + radius];

                    sum[0] = r[yi];
                    sum[1] = g[yi];
                    sum[2] = b[yi];

                    weight = radiusPlus1 - Math.abs(i);

                    rsum += r[yi] * weight;
                    gsum += g[yi] * weight;
                    bsum += b[yi] * weight;

                    if (i > 0)
                    {
                        rinsum += sum[0];
                        ginsum += sum[1];
                        binsum += sum[2];
                    }
                    else
                    {
                        routsum += sum[0];
                        goutsum += sum[1];
                        boutsum += sum[2];
                    }

                    // yp stops advancing once i reaches hm, which keeps reads inside the image
                    // when it is shorter than the window.
                    if (i < hm)
                    {
                        yp += w;
                    }
                }
                yi = x;
                stackpointer = radius;
                for (y = 0; y < h; y++)
                {
                    // The alpha byte is kept from the source pixel and the averaged channels
                    // replace its RGB.
                    pix[yi] = 0xff000000 & pix[yi] | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;

                    stackstart = stackpointer - radius + div;
                    sum = stack[stackstart % div];

                    routsum -= sum[0];
                    goutsum -= sum[1];
                    boutsum -= sum[2];

                    if (x == 0)
                    {
                        // Here vmin caches, for each y, the offset of the incoming row already
                        // multiplied by w.
                        vmin[y] = Math.min(y + radiusPlus1, hm) * w;
                    }
                    p = x + vmin[y];

                    sum[0] = r[p];
                    sum[1] = g[p];
                    sum[2] = b[p];

                    rinsum += sum[0];
                    ginsum += sum[1];
                    binsum += sum[2];

                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;

                    stackpointer = (stackpointer + 1) % div;
                    sum = stack[stackpointer];

                    routsum += sum[0];
                    goutsum += sum[1];
                    boutsum += sum[2];

                    rinsum -= sum[0];
                    ginsum -= sum[1];
                    binsum -= sum[2];

                    yi += w;
                }
            }
            // Pixels are written back to the output bitmap only here.
            outBitmap.setPixels(pix, 0, w, 0, 0, w, h);
            return outBitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return bitmap;
        }
        catch(OutOfMemoryError e)
        {
            return bitmap;
        }
    }
}
