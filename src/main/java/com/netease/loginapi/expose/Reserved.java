package com.netease.loginapi.expose;

/**
 * Marks a class of the SDK's public surface.
 */
public interface Reserved {
}
