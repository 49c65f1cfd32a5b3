package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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
        DataObject dataObject = DataAccessUtil.getInstance().get("ReportConfig", new Criteria(Column.getColumn("ReportConfig", "CATEGORY"), category, 0)
                .and(new Criteria(Column.getColumn("ReportConfig", "PARAMETER"), parameter, 0)));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ReportConfig", "PARAMVALUE");
    }
}
