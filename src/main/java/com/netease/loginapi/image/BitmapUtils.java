/*
 * Decodes an image in two passes over the same Options: a bounds-only pass learns its size without
 * pixels, then a real decode runs at the power-of-two sample size that sampled picks.
 */
package com.netease.loginapi.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the image, sampled down by powers of two until it fits the args; null args keep the
     * full size.
     */
    public static Bitmap compress(byte[] bytes, ImageCompressArgs args) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampled(options, args));
    }

    public static Bitmap compress(String path, ImageCompressArgs args) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        return BitmapFactory.decodeFile(path, sampled(options, args));
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, ImageCompressArgs args) {
        int sampleSize = 1;
        // Example: 4000x3000 against 1000x1000 tries 1 (4000), 2 (2000), then 4, where 1000 and
        // 750 no longer exceed the limits, so about 1000x750 is decoded; the division is integer.
        while (args != null && (bounds.outWidth / sampleSize > args.maxWidth
                || bounds.outHeight / sampleSize > args.maxHeight)) {
            sampleSize *= 2;
        }
        // Must be cleared, or the second decode would again return no bitmap.
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sampleSize;
        return bounds;
    }
}
