package com.talritor.com;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a background image scaled down to fit the largest bitmap the GPU can draw.
 */
final class BackgroundLoader {

    /** The maximum bitmap size; 0 or less while it is not known yet. */
    static int maxWidth = 0;
    static int maxHeight = 0;

    /** While the bounds are unknown the image is loaded at full size. */
    static void loadBackground(ImageView imageView, Resources resources, int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableResId, options);
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            // The sample size doubles until both sides fit. For example, 4000x3000 against a
            // 2048x2048 limit fails at 1 and fits at 2 (2000x1500).
            while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        // This value is always a power of two.
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableResId, options));
    }
}
