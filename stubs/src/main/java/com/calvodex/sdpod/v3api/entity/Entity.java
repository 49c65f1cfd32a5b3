/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.AllModulesApprovalHandler;
import com.calvodex.sdpod.v3api.handlerimpl.ApprovalHandler;
import com.calvodex.sdpod.v3api.handlerimpl.ApprovalLevelHandler;
import com.calvodex.sdpod.v3api.handlerimpl.ClarificationHandler;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entities of the API: a name, the path of its collection when it is reached from the root,
 * the key of one record in an answer, the handler that reads and writes its records, and the
 * fields that lead to child entities. Only the approval paths are defined here: the approval
 * levels of requests, changes, releases, purchase orders and purchase requests, their approvals
 * and clarifications with their replies, every module's approvals, and the notifications of requests.
 */
public class Entity
{
    private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();

    static
    {
        define("request", "/requests", "request", null, new Field("approval_levels", "approval_level", "WorkOrderApprovalLevel"), new Field("notifications", "request_notification", null));
        define("change", "/changes", "change", null, new Field("approval_levels", "approval_level", "ChangeApprovalLevel"));
        define("release", "/releases", "release", null, new Field("approval_levels", "approval_level", "ReleaseApprovalLevel"));
        define("purchase_order", "/purchase_orders", "purchase_order", null, new Field("approval_levels", "approval_level", "PurchaseOrderApprovalLevel"));
        define("purchase_request", "/purchase_requests", "purchase_request", null, new Field("approval_levels", "approval_level", "PurchaseRequestApprovalLevel"));
        define("approval_level", null, "approval_level", new ApprovalLevelHandler(), new Field("approvals", "approval", null));
        define("approval", null, "approval", new ApprovalHandler(), new Field("clarifications", "approval_clarification", null));
        define("approval_clarification", "/approval_clarifications", "clarification", new ClarificationHandler(false), new Field("replies", "clarification_reply", null));
        define("clarification_reply", null, "reply", new ClarificationHandler(true));
        define("all_modules_approval", "/approvals", "approval", new AllModulesApprovalHandler());
        define("request_notification", null, "notification", new NotificationHandler());
    }

    private final String name;
    private final String path;
    private final String key;
    private final PreDefaultEntityHandler handler;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private Entity(String name, String path, String key, PreDefaultEntityHandler handler)
    {
        this.name = name;
        this.path = path;
        this.key = key;
        this.handler = handler;
    }

    private static void define(String name, String path, String key, PreDefaultEntityHandler handler, Field... fields)
    {
        Entity entity = new Entity(name, path, key, handler);
        for (Field field : fields)
        {
            entity.fields.put(field.getName(), field);
        }
        ENTITIES.put(name, entity);
    }

    /** The entity of the name; null when there is none. */
    public static Entity getByName(String name)
    {
        return ENTITIES.get(name);
    }

    public static Collection<Entity> getAll()
    {
        return ENTITIES.values();
    }

    /** No entity here is defined as a kind of another (as a custom module's level is a kind of approval_level). */
    public boolean isDescendantOf(Entity entity)
    {
        return false;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    /** The key of one record of the entity in an answer. */
    public String getKey()
    {
        return key;
    }

    /** The field of the name; null when the entity has none. */
    public Field getFieldByName(String name)
    {
        return fields.get(name);
    }

    public Object getHandlerInstance()
    {
        return handler;
    }
}
