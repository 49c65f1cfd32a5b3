package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;

/** The release module's approvals: levels mapped to ReleaseDetails records in ReleaseApprovalLevel, per stage. */
public class ReleaseApprovalHandler extends MLAModuleHandler
{
    private static final ReleaseApprovalHandler INSTANCE = new ReleaseApprovalHandler();

    public static ReleaseApprovalHandler getInstance()
    {
        return INSTANCE;
    }

    public String getModuleMappingTable()
    {
        return "ReleaseApprovalLevel";
    }

    public String getBaseTableName()
    {
        return "ReleaseDetails";
    }

    public String getBaseColumnName()
    {
        return "RELEASEID";
    }

    /** The STAGEID of the release; null when the record is not there. */
    public Long getCurrentStageId(Long moduleId) throws Exception
    {
        return (Long) DataAccessUtil.getInstance().get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), moduleId, 0)).getFirstValue("ReleaseDetails", "STAGEID");
    }
}
