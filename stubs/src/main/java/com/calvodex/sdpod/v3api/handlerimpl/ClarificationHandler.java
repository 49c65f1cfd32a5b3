/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clarifications asked on approvals (entity approval_clarification) and their replies (entity
 * clarification_reply): ApprovalClarification rows, a reply being one whose PARENTID is its
 * clarification. The clarifications are listed under an approval, or from /approval_clarifications
 * for a module's record ({"entity": {module: {"id"}}}), optionally of one approval_level.
 */
public class ClarificationHandler extends PreDefaultEntityHandler
{
    private final boolean replies;

    public ClarificationHandler(boolean replies)
    {
        this.replies = replies;
    }

    @Override
    public JSONArray list(APIRequest request) throws Exception
    {
        Criteria criteria;
        Column parent = Column.getColumn("ApprovalClarification", "PARENTID");
        if (replies)
        {
            criteria = new Criteria(parent, request.navigationInfo.getParentId(), 0);
        }
        else if (request.navigationInfo != null)
        {
            criteria = new Criteria(parent, null, 0).and(new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), request.navigationInfo.getParentId(), 0));
        }
        else
        {
            JSONObject input = request.inputData.getInputJSON();
            String module = input.getJSONObject("entity").keys().next();
            String table = Entity.getByName(module).getFieldByName("approval_levels").getRelationTable();
            Criteria levelCriteria = new Criteria(Column.getColumn(table, "EntityID"), input.getJSONObject("entity").getJSONObject(module).getLong("id"), 0);
            if (input.has("approval_level"))
            {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn(table, "LevelID"), input.getJSONObject("approval_level").getLong("id"), 0));
            }
            List<Object> levelIds = new ArrayList<>();
            for (Row mapping : rows(table, levelCriteria))
            {
                levelIds.add(mapping.get("LevelID"));
            }
            List<Object> approvalIds = new ArrayList<>();
            for (Row approval : rows("ApprovalDetails", "approval_level_id", levelIds))
            {
                approvalIds.add(approval.get("APPROVALID"));
            }
            criteria = new Criteria(parent, null, 0).and(new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds, 8));
        }
        JSONArray clarifications = new JSONArray();
        for (Row row : rows("ApprovalClarification", criteria))
        {
            clarifications.put(clarification(row));
        }
        return clarifications;
    }

    @Override
    public JSONObject get(APIRequest request) throws Exception
    {
        return clarification(row("ApprovalClarification", "COMMENTID", request.entityId));
    }

    /** {id, content, is_resolved, to_user_id, created_by, created_time {value, display_value}, reply_count, approval}. */
    private static JSONObject clarification(Row row) throws Exception
    {
        Long time = row.getLong("CREATEDTIME");
        JSONObject created = new JSONObject().put("value", time).put("display_value", time == null ? null : new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(time)));
        return new JSONObject().put("id", row.get("COMMENTID")).put("content", row.get("CONTENT")).put("is_resolved", row.getBoolean("ISRESOLVED"))
                .put("to_user_id", row.get("TO_USER_ID")).put("created_by", user(row.getLong("CREATEDBY"))).put("created_time", created)
                .put("reply_count", rows("ApprovalClarification", "PARENTID", row.get("COMMENTID")).size())
                .put("approval", new JSONObject().put("id", row.get("APPROVALID")));
    }
}
