package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The approval settings: table ApprovalConfig, a PARAMVALUE per CATEGORY and PARAMETER. */
public class ApprovalConfigUtil
{
    private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

    public static ApprovalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    /** The setting's value, or null when it is not set. */
    public String getApprovalConfigValue(String parameter, String category) throws Exception
    {
        DataObject dataObject = DataAccessUtil.getInstance().get("ApprovalConfig", new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, 0)
                .and(new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, 0)));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ApprovalConfig", "PARAMVALUE");
    }
}
