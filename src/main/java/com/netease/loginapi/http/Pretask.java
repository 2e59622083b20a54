package com.netease.loginapi.http;

import com.netease.loginapi.expose.URSAPI;

/**
 * A task that must run before the API requests that depend on it.
 */
public abstract class Pretask {

    /**
     * What this returns is up to the subclass; callers cast it.
     */
    public abstract Object execute() throws PretaskException;

    public abstract URSAPI getAPI();
}
