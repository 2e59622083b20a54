package com.netease.loginapi.http;

import com.netease.loginapi.expose.URSException;

/**
 * A pretask failed; the cause is its URSException.
 */
public class PretaskException extends Exception {

    private final a task;

    public PretaskException(a task, URSException e) {
        super(e.getMessage(), e);
        this.task = task;
    }

    public a getTask() {
        return task;
    }
}
