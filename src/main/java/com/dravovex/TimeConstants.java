/*
 * Durations in milliseconds; SESSION_TIME works out to 10,800,000, which is three hours.
 */
package com.dravovex;

public final class TimeConstants {
    public final static long SESSION_TIME = 3 * 1000 * 60 * 60;

    public final static long DAY_MILLIS = 24 * 3600 * 1000;
    public final static long HOUR_MILLIS = 3600 * 1000;
    public final static long MINUTE_MILLIS =  60 * 1000;
}
