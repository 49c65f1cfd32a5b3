/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The approvals of an approval level (entity approval): its ApprovalDetails rows. */
public class ApprovalHandler extends PreDefaultEntityHandler
{
    @Override
    public JSONArray list(APIRequest request) throws Exception
    {
        ApprovalLevelHandler.mapping(request.navigationInfo.getGrandParentInfo(), request.navigationInfo.getParentId());
        JSONObject level = ApprovalLevelHandler.level(request.navigationInfo.getParentId(), null, false);
        JSONArray approvals = new JSONArray();
        for (Row row : rows("ApprovalDetails", "approval_level_id", request.navigationInfo.getParentId()))
        {
            approvals.put(approval(row, level));
        }
        return approvals;
    }

    @Override
    public JSONObject get(APIRequest request) throws Exception
    {
        return approval(approvalRow(request), ApprovalLevelHandler.level(request.navigationInfo.getParentId(), null, false));
    }

    /** Sets the status, action_taken_on and action_by of the input. */
    @Override
    public JSONObject update(APIRequest request) throws Exception
    {
        Row row = approvalRow(request);
        JSONObject input = request.inputData.getInputJSON();
        if (input.has("status"))
        {
            row.set("STATUSID", input.getJSONObject("status").getLong("id"));
        }
        if (input.has("action_taken_on"))
        {
            row.set("ACTION_TAKEN_ON", input.getLong("action_taken_on"));
        }
        if (input.has("action_by"))
        {
            row.set("ACTION_BY", input.getJSONObject("action_by").getLong("id"));
        }
        write(row);
        return get(request);
    }

    /** The approval of the path, which must be of the level and the record in it. */
    private static Row approvalRow(APIRequest request) throws Exception
    {
        ApprovalLevelHandler.mapping(request.navigationInfo.getGrandParentInfo(), request.navigationInfo.getParentId());
        List<Row> rows = rows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), request.entityId, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), request.navigationInfo.getParentId(), 0)));
        if (rows.isEmpty())
        {
            throw new IllegalArgumentException("No approval " + request.entityId + " in level " + request.navigationInfo.getParentId());
        }
        return rows.get(0);
    }

    /** {id, status, deleted, approver, on_behalf_of, action_taken_on, approval_level} (the level when given). */
    static JSONObject approval(Row row, JSONObject level) throws Exception
    {
        return new JSONObject().put("id", row.get("APPROVALID")).put("status", status(row.getLong("STATUSID")))
                .put("deleted", Boolean.TRUE.equals(row.getBoolean("ISDELETED"))).put("approver", user(row.getLong("APPROVERID")))
                .put("on_behalf_of", user(row.getLong("OBO_APPROVERID"))).put("action_taken_on", row.get("ACTION_TAKEN_ON"))
                .put("approval_level", level);
    }
}
