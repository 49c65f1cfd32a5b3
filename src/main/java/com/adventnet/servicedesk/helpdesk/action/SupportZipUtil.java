package com.adventnet.servicedesk.helpdesk.action;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SupportZipUtil
{
    /** The base name of a support file: the time it is made, e.g. support_2026_12_16_07_05_33. */
    public static String getFileName()
    {
        return "support_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
    }
}
