package com.zaltafen.pmx_client.utils;

import android.graphics.Bitmap;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

/**
 * Box blur of a bitmap, computed in plain Java. The source bitmap is left unchanged.
 */
public class Blur {

    /**
     * Each pixel becomes the average of the (2 * radius + 1) pixels around it, first along the
     * rows, then along the columns; pixels past an edge repeat the edge pixel.
     */
    public static Bitmap getBitmapBlurredWithMath(Bitmap source, int radius) {
        // width * height pixels are copied into an int array in ARGB order. The blurred result is
        // a new ARGB_8888 bitmap.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[width * height];
        // Rows first: a line is a row, pixels are 1 apart, and row starts are width apart.
        blurLines(pixels, buffer, width, height, 1, width, radius);
        // Then columns: arrays swap roles, pixels are width apart and columns start 1 apart. The
        // result ends up back in pixels.
        blurLines(buffer, pixels, height, width, width, 1, radius);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Runs the same blur through Utils.executeBackgroundTask; the bitmap goes to listener, not a
     * return value.
     */
    public static void getBitmapBlurredWithMathAsync(final Bitmap source, final int radius,
                                                    AutomaticInvokerTaskListener<Bitmap> listener) {
        AutomaticInvokerTask<Bitmap> task = new AutomaticInvokerTask<Bitmap>(listener) {
            @Override
            protected Bitmap doInBackground() throws Exception {
                return getBitmapBlurredWithMath(source, radius);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    /**
     * Blurs lineCount lines of lineLength pixels each. step is the distance between two pixels of
     * one line, lineStep the distance between the starts of two lines.
     */
    private static void blurLines(int[] in, int[] out, int lineLength, int lineCount, int step,
                                  int lineStep, int radius) {
        // Radius 0 gives a window of 1, so the copy is unchanged.
        int window = 2 * radius + 1;

        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            // Running sums per channel, reset for every line. 255 * window stays far below int
            // overflow for any radius that fits a line.
            int a = 0, r = 0, g = 0, b = 0;

            // Seeds the sums with the window around pixel 0. Indices before the start repeat the
            // first pixel.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, lineLength) * step];
                // >>> keeps alpha unsigned, since the top byte sets the int's sign bit.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }

            for (int i = 0; i < lineLength; i++) {
                // The sums are written before they slide. Truncating division: a line of 10, 20,
                // 30, 40 with radius 1 gives 13, 20, 30, 36.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);

                // Sliding the window one step drops the pixel at i - radius and adds the one at i
                // + radius + 1. This keeps each pixel's cost constant regardless of radius.
                int leaving = in[start + clamp(i - radius, lineLength) * step];
                int entering = in[start + clamp(i + radius + 1, lineLength) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        // Repeating the edge pixel keeps a wide radius near the border inside the array.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
