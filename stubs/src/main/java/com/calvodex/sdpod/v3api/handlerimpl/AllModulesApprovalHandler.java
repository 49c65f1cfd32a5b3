/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals of every module (entity all_modules_approval, /approvals): those not deleted, on
 * levels not deleted; the filter my_pending_approvals keeps the ones in Pending Approval that the
 * acting user approves, in person or on behalf of the approver. Each one's level names its record.
 */
public class AllModulesApprovalHandler extends PreDefaultEntityHandler
{
    @Override
    public JSONArray list(APIRequest request) throws Exception
    {
        Column isDeleted = Column.getColumn("ApprovalDetails", "ISDELETED");
        Criteria criteria = new Criteria(isDeleted, false, 0).or(new Criteria(isDeleted, null, 0));
        JSONObject filter = request.inputData.getInputJSON().optJSONObject("list_info", new JSONObject()).optJSONObject("filter_by");
        if (filter != null && "my_pending_approvals".equals(filter.optString("name")))
        {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), statusId("Pending Approval"), 0))
                    .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), request.userId, 0)
                            .or(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), request.userId, 0)));
        }
        JSONArray approvals = new JSONArray();
        for (Row row : rows("ApprovalDetails", criteria))
        {
            JSONObject level = ApprovalLevelHandler.level(row.getLong("approval_level_id"), null, false);
            if (!level.getBoolean("deleted"))
            {
                for (Entity module : Entity.getAll())
                {
                    Field levels = module.getFieldByName("approval_levels");
                    List<Row> mapping = levels == null ? null : rows(levels.getRelationTable(), "LevelID", level.get("id"));
                    if (mapping != null && !mapping.isEmpty())
                    {
                        level.put(module.getName(), new JSONObject().put("id", mapping.get(0).get("EntityID")));
                    }
                }
                approvals.put(ApprovalHandler.approval(row, level));
            }
        }
        return approvals;
    }
}
