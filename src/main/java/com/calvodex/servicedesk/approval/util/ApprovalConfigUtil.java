package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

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
        return GlobalConfigUtil.getParamValue("ApprovalConfig", parameter, category);
    }
}
