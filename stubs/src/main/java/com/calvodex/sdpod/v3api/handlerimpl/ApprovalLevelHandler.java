/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval levels of a module's record (entity approval_level): the ApprovalLevel rows that
 * the module's mapping table maps to the record, each with its stage and its approvals.
 */
public class ApprovalLevelHandler extends PreDefaultEntityHandler
{
    @Override
    public JSONArray list(APIRequest request) throws Exception
    {
        JSONArray levels = new JSONArray();
        for (Row mapping : rows(mappingTable(request.navigationInfo), "EntityID", request.navigationInfo.getParentId()))
        {
            levels.put(level(mapping.getLong("LevelID"), mapping.getLong("StageID"), true));
        }
        return levels;
    }

    @Override
    public JSONObject get(APIRequest request) throws Exception
    {
        Row mapping = mapping(request.navigationInfo, request.entityId);
        return level(request.entityId, mapping.getLong("StageID"), true);
    }

    /** Sets the level's status and name from the input. */
    @Override
    public JSONObject update(APIRequest request) throws Exception
    {
        mapping(request.navigationInfo, request.entityId);
        JSONObject input = request.inputData.getInputJSON();
        Row row = row("ApprovalLevel", "id", request.entityId);
        if (input.has("status"))
        {
            row.set("status_id", input.getJSONObject("status").getLong("id"));
        }
        if (input.has("name"))
        {
            row.set("name", input.getString("name"));
        }
        write(row);
        return get(request);
    }

    @Override
    public JSONObject getPartialData(Long id) throws Exception
    {
        return level(id, null, false);
    }

    /** The mapping table of the record's module. */
    static String mappingTable(NavigationInfo nav)
    {
        return nav.getParentEntity().getFieldByName("approval_levels").getRelationTable();
    }

    /** The mapping row of the level, which must belong to the record in the path. */
    static Row mapping(NavigationInfo nav, Long levelId) throws Exception
    {
        String table = mappingTable(nav);
        List<Row> rows = rows(table, new Criteria(Column.getColumn(table, "LevelID"), levelId, 0).and(new Criteria(Column.getColumn(table, "EntityID"), nav.getParentId(), 0)));
        if (rows.isEmpty())
        {
            throw new IllegalArgumentException("No approval level " + levelId + " of " + nav.getParentEntity().getName() + " " + nav.getParentId());
        }
        return rows.get(0);
    }

    /** {id, name, level, status, deleted, stage, approvals}: the stage when there is one, the approvals when asked. */
    static JSONObject level(Long levelId, Long stageId, boolean withApprovals) throws Exception
    {
        Row row = row("ApprovalLevel", "id", levelId);
        JSONObject level = new JSONObject().put("id", levelId).put("name", row.get("name")).put("level", row.get("level"))
                .put("status", status(row.getLong("status_id"))).put("deleted", row.getBoolean("is_deleted"));
        if (stageId != null)
        {
            level.put("stage", new JSONObject().put("id", stageId));
        }
        if (withApprovals)
        {
            JSONArray approvals = new JSONArray();
            for (Row approval : rows("ApprovalDetails", "approval_level_id", levelId))
            {
                approvals.put(ApprovalHandler.approval(approval, null));
            }
            level.put("approvals", approvals);
        }
        return level;
    }
}
