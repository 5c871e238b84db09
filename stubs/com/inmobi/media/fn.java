package com.inmobi.media;

/**
 * Stand-in for an internal InMobi SDK listener that app.util.StringHelper hands an error (gk) to.
 */
public interface fn {
    void a(gk error);
}
