package com.netease.loginapi.expose;

/**
 * Marks a class whose public methods belong to the SDK's public surface.
 */
public interface MethodReserved {
}
