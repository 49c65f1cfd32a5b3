package com.calvodex.servicedesk.purchase.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/** The purchase order module's approvals: levels mapped to PurchaseOrder records in PurchaseOrderApprovalLevel. */
public class PurchaseApprovalHandler extends MLAModuleHandler
{
    private static final PurchaseApprovalHandler INSTANCE = new PurchaseApprovalHandler();

    public static PurchaseApprovalHandler getInstance()
    {
        return INSTANCE;
    }

    public String getModuleMappingTable()
    {
        return "PurchaseOrderApprovalLevel";
    }

    public String getBaseTableName()
    {
        return "PurchaseOrder";
    }

    public String getBaseColumnName()
    {
        return "PURCHASEORDERID";
    }

    /** A purchase order has no stages. */
    public Long getCurrentStageId(Long moduleId)
    {
        return null;
    }
}
