package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;

/** The change module's approvals: levels mapped to ChangeDetails records in ChangeApprovalLevel, per stage. */
public class ChangeApprovalHandler extends MLAModuleHandler
{
    private static final ChangeApprovalHandler INSTANCE = new ChangeApprovalHandler();

    public static ChangeApprovalHandler getInstance()
    {
        return INSTANCE;
    }

    public String getModuleMappingTable()
    {
        return "ChangeApprovalLevel";
    }

    public String getBaseTableName()
    {
        return "ChangeDetails";
    }

    public String getBaseColumnName()
    {
        return "CHANGEID";
    }

    /** The STAGEID of the change; null when the record is not there. */
    public Long getCurrentStageId(Long moduleId) throws Exception
    {
        return (Long) DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), moduleId, 0)).getFirstValue("ChangeDetails", "STAGEID");
    }
}
