/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Reads an API URL and runs the call on the entity's handler. */
public class APIFrameworkUtil
{
    private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

    /** The ids of the records in the path, by entity name, from the nearest parent to the root. */
    public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo)
    {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo())
        {
            ids.put(nav.getParentEntity().getName(), nav.getParentId());
        }
        return ids;
    }

    /**
     * Fills the request from its URL: /{collection}[/{id}[/{field}[/{id}...]]][/_total_count]. The
     * first collection is an entity's path, each later one a field of the entity before it.
     */
    public static void resolve(APIRequest request)
    {
        String[] parts = request.url.replaceAll("^/+|/+$", "").split("/+");
        Entity entity = null;
        for (Entity each : Entity.getAll())
        {
            entity = ("/" + parts[0]).equals(each.getPath()) ? each : entity;
        }
        if (entity == null)
        {
            throw new IllegalArgumentException("No entity has the path " + request.url);
        }
        NavigationInfo nav = null;
        String collection = parts[0];
        Long id = null;
        for (int i = 1; i < parts.length; i++)
        {
            if (parts[i].matches("\\d+"))
            {
                id = Long.valueOf(parts[i]);
            }
            else if (parts[i].equals("_total_count"))
            {
                request.convenienceOperationName = parts[i];
            }
            else
            {
                Field field = entity.getFieldByName(parts[i]);
                if (field == null || id == null)
                {
                    throw new IllegalArgumentException("No path " + request.url);
                }
                nav = new NavigationInfo(entity, id, nav);
                entity = field.getRefEntity();
                collection = parts[i];
                id = null;
            }
        }
        request.entity = entity;
        request.entityId = id;
        request.navigationInfo = nav;
        request.collectionName = collection;
    }

    /**
     * Runs the call as the current API request and sets its answer: {key: record} for a record,
     * {collection: [records]} for a list, {"_total_count": {collection: n}} for a count, each with
     * its response_status; a failure answers with the failed status and its message.
     */
    public static APIRequest execute(APIRequest request)
    {
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(request);
        JSONObject result = new JSONObject();
        try
        {
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) request.entity.getHandlerInstance();
            String key = request.entity.getKey();
            switch (request.operation)
            {
                case ADD:
                    result.put(key, handler.add(request));
                    break;
                case UPDATE:
                    result.put(key, handler.update(request));
                    break;
                default:
                    if (request.entityId != null)
                    {
                        result.put(key, handler.get(request));
                        break;
                    }
                    JSONArray records = handler.list(request);
                    ListInfo listInfo = new ListInfo(request.inputData.getInputJSON().optJSONObject("list_info"));
                    if ("_total_count".equals(request.convenienceOperationName))
                    {
                        result.put("_total_count", new JSONObject().put(request.collectionName, listInfo.count(records)));
                    }
                    else
                    {
                        result.put(request.collectionName, listInfo.apply(records));
                    }
            }
            result.put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "API call " + request.operation + " " + request.url + " failed", e);
            result = new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
                    .put("messages", new JSONArray().put(new JSONObject().put("message", String.valueOf(e.getMessage())))));
        }
        finally
        {
            APIContext.setAPIRequest(previous);
        }
        request.er = new APIResponse(result);
        return request;
    }
}
