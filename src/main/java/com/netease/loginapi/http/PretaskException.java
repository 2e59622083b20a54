package com.netease.loginapi.http;

import com.netease.loginapi.expose.URSException;

/**
 * A pretask failed; the cause is its URSException.
 */
public class PretaskException extends Exception {

    private final Pretask task;

    public PretaskException(Pretask task, URSException e) {
        // e must not be null. Its message becomes this exception's message, and e becomes its
        // cause.
        super(e.getMessage(), e);
        this.task = task;
    }

    public Pretask getTask() {
        return task;
    }
}
