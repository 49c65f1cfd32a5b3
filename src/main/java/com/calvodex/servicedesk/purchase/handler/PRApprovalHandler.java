package com.calvodex.servicedesk.purchase.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/** The purchase request module's approvals: levels mapped to PurchaseRequest records in PurchaseRequestApprovalLevel. */
public class PRApprovalHandler extends MLAModuleHandler
{
    private static final PRApprovalHandler INSTANCE = new PRApprovalHandler();

    public static PRApprovalHandler getInstance()
    {
        return INSTANCE;
    }

    public String getModuleMappingTable()
    {
        return "PurchaseRequestApprovalLevel";
    }

    public String getBaseTableName()
    {
        return "PurchaseRequest";
    }

    public String getBaseColumnName()
    {
        return "PURCHASEREQUESTID";
    }

    /** A purchase request has no stages. */
    public Long getCurrentStageId(Long moduleId)
    {
        return null;
    }
}
