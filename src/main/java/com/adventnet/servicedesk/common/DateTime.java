package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime
{
    /** The time in milliseconds, in the given date format (or the date's own text when none is given). */
    public static String longdateToString(Long date, String format)
    {
        return format == null ? new Date(date).toString() : new SimpleDateFormat(format).format(new Date(date));
    }
}
