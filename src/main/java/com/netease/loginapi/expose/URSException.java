/*
 * Carries a type (I/O, runtime or business) and a numeric code beside the message, plus an
 * optional tag. Instances come only from the static factories: ofIO, ofRuntime and ofBisuness set
 * the type with no cause, while from wraps any Throwable.
 */
package com.netease.loginapi.expose;

import java.io.IOException;

public class URSException extends Exception {

    /**
     * TYPE_BUSINESS equals TYPE_IO | TYPE_RUNTIME, so a bit test against either of these also
     * matches it.
     */
    public static final int TYPE_IO = 0x20000000;
    public static final int TYPE_RUNTIME = 0x40000000;
    /**
     * A server's or the SDK's own business rule said no; not logged as an API failure.
     */
    public static final int TYPE_BUSINESS = 0x60000000;

    /**
     * Codes of errors that were wrapped.
     */
    public static final int CODE_IO = 2000;
    public static final int CODE_RUNTIME = 1000;

    private final int type;

    private final int code;

    private Object tag;

    private URSException(int type, int code, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
        this.code = code;
    }

    public static URSException ofIO(int code, String message) {
        return new URSException(TYPE_IO, code, message, null);
    }

    public static URSException ofRuntime(int code, String message) {
        return new URSException(TYPE_RUNTIME, code, message, null);
    }

    public static URSException ofBisuness(int code, String message) {
        return new URSException(TYPE_BUSINESS, code, message, null);
    }

    /**
     * Keeps a URSException; wraps an IOException as TYPE_IO and anything else as TYPE_RUNTIME.
     */
    public static URSException from(Throwable t) {
        // An existing URSException is returned as is, keeping its type, code and tag.
        if (t instanceof URSException) {
            return (URSException) t;
        }
        if (t instanceof IOException) {
            // The message is t.toString(), class name and message, and t stays as the cause.
            return new URSException(TYPE_IO, CODE_IO, t.toString(), t);
        }
        return new URSException(TYPE_RUNTIME, CODE_RUNTIME, t.toString(), t);
    }

    public static void throwError(Throwable t) throws URSException {
        throw from(t);
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Object getTag() {
        return tag;
    }

    public URSException setTag(Object tag) {
        // Returns this so a tag can be set inside a throw or return expression.
        this.tag = tag;
        return this;
    }

    @Override
    public String toString() {
        // A wrapped IOException, for example, prints as "URSException[2000] java.io.IOException: "
        // followed by its message.
        return "URSException[" + code + "] " + getMessage();
    }
}
