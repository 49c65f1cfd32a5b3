package com.calvodex.servicedesk.workorder.approval.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/** The request module's approvals: levels mapped to WorkOrder records in WorkOrderApprovalLevel. */
public class RequestMLAHandler extends MLAModuleHandler
{
    private static final RequestMLAHandler INSTANCE = new RequestMLAHandler();

    public static RequestMLAHandler getInstance()
    {
        return INSTANCE;
    }

    public String getModuleMappingTable()
    {
        return "WorkOrderApprovalLevel";
    }

    public String getBaseTableName()
    {
        return "WorkOrder";
    }

    public String getBaseColumnName()
    {
        return "WORKORDERID";
    }

    /** A request has no stages. */
    public Long getCurrentStageId(Long moduleId)
    {
        return null;
    }
}
