/*
 * Result of ImageLoader.fetch: the downloaded file's path and the decoded bitmap, both fixed at
 * construction.
 */
package com.netease.loginapi.image;

import android.graphics.Bitmap;

public class ImageResult {

    private final String path;

    private final Bitmap bitmap;

    public ImageResult(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    /**
     * The downloaded file, "" when none could be made.
     */
    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
