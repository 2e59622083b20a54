package com.netease.loginapi.image;

/**
 * The largest width and height wanted of a decoded image.
 */
public class ImageCompressArgs {

    public final int maxWidth;

    public final int maxHeight;

    /**
     * Both limits are in pixels. A side equal to its limit is not sampled further.
     */
    public ImageCompressArgs(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
