package com.inmobi.media;

/**
 * Stand-in for an internal InMobi SDK error that app.util.StringHelper makes from an exception.
 */
public class gk {
    public final Exception cause;

    public gk(Exception cause) {
        this.cause = cause;
    }
}
