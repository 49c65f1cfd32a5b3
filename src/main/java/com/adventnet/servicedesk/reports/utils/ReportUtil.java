package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.tools.ConnectionUtil;

/**
 * Report helpers.
 */
public class ReportUtil
{
    private static final ReportUtil REPORT_UTIL = new ReportUtil();

    public static ReportUtil getInstance()
    {
        return REPORT_UTIL;
    }

    /** The database server the reports run on: "postgres" or "mssql". */
    public String getActiveDBServer() throws Exception
    {
        return ConnectionUtil.getActiveDBServer();
    }
}
