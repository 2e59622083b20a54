package com.netease.loginapi.image;

/**
 * MAX_IN_MEM_SIZE is 3 * 1024 * 1024 = 3145728 bytes.
 */
public interface ImageLoader {

    /**
     * Three times the largest body, in bytes, that is read in memory rather than from a file.
     */
    int MAX_IN_MEM_SIZE = 3 * 1024 * 1024;

    ImageResult fetch(TaskInput input) throws ImageException;

    void stop();
}
