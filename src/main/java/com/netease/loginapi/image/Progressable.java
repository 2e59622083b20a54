package com.netease.loginapi.image;

/**
 * Callers must accept -1 as well as the range 0 to 1.
 */
public interface Progressable {

    /**
     * A fraction from 0 to 1, or -1 when the length is not known.
     */
    void onProgress(float percent);
}
