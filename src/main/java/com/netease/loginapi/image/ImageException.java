/*
 * Image-loading failure tagged NORMAL or SERIOUS; from() turns any exception into this type.
 */
package com.netease.loginapi.image;

public class ImageException extends Exception {

    public enum SeriousLevel {
        NORMAL, SERIOUS
    }

    /**
     * Set by whoever throws, and never changed afterwards.
     */
    private final SeriousLevel level;

    public ImageException(SeriousLevel level, String message) {
        super(message);
        this.level = level;
    }

    /**
     * Keeps an ImageException; any other failure becomes a NORMAL one with its message.
     */
    public static ImageException from(Exception e) {
        if (e instanceof ImageException) {
            return (ImageException) e;
        }
        // Wrapped failures are NORMAL; initCause keeps the original's stack trace reachable.
        ImageException ex = new ImageException(SeriousLevel.NORMAL, e.getMessage());
        ex.initCause(e);
        return ex;
    }

    public SeriousLevel getLevel() {
        return level;
    }
}
