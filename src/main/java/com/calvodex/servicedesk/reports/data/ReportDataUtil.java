package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The report settings: table ReportConfig, a PARAMVALUE per CATEGORY and PARAMETER. */
public class ReportDataUtil
{
    private static final ReportDataUtil INSTANCE = new ReportDataUtil();

    public static ReportDataUtil getInstance()
    {
        return INSTANCE;
    }

    /** The setting's value, or null when it is not set. */
    public String getReportConfigParamValue(String category, String parameter) throws Exception
    {
        return GlobalConfigUtil.getParamValue("ReportConfig", parameter, category);
    }
}
