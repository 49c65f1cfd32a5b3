package com.adventnet.servicedesk.util;

import java.util.TimeZone;

public class TimeZoneUtil
{
    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    private static TimeZoneUtil timeZoneUtil = new TimeZoneUtil();

    public static TimeZoneUtil getInstance()
    {
        return timeZoneUtil;
    }

    /**
     * The current time moved by the difference between IST and this server's time zone, so that a
     * Timestamp of it reads as the wall-clock time in IST.
     */
    public Long getCurrentTimeInISTMillis()
    {
        long now = System.currentTimeMillis();
        return now + IST.getOffset(now) - TimeZone.getDefault().getOffset(now);
    }
}
