package com.bridalio.fpb.server.utils;

public final class FpbUtils {

    private FpbUtils() {
    }

    /**
     * A time of the protocol (milliseconds) in whole seconds, rounded up.
     */
    public static int fpbTimeToSeconds(final int fpbTime) {
        return (fpbTime + 999) / 1000;
    }
}
