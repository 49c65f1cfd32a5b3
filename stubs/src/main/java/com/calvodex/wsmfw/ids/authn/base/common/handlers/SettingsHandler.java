/* Stand-in for the sensitive-operation framework (com.calvodex.wsmfw): see README, "Stand-ins". */
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The sensitive resources and their access rule. The resources are the product's
 * WEB-INF/tfaConfiguration.xml (actions > action[name, ids-urls-id] > permission[name, ids-url-id]),
 * named "action" or "action.permission"; the rule is the first IDSFwEndpointAccessRule the request
 * may read, with its authn settings and protected resources.
 */
public class SettingsHandler
{
    /**
     * [{id, name, attributes: {authnsettings: {is_mfa_enabled, mfa_trust_period,
     * mfa_trust_period_unit_type, resources: {actions: [{action_name, is_protected, permissions:
     * [{permission_name, is_protected}]}]}}}}]; empty without a rule.
     */
    public static JSONArray getProductEndpointSensitiveResourcesSettings() throws Exception
    {
        JSONArray data = new JSONArray();
        Row rule = getAccessRule();
        if (rule == null)
        {
            return data;
        }
        List<String> protectedResources = new ArrayList<String>();
        Iterator<Row> rows = DataAccess.get("IDSFwEndpointAccessRuleVsResources", ruleCriteria("IDSFwEndpointAccessRuleVsResources", rule)).getRows("IDSFwEndpointAccessRuleVsResources");
        while (rows.hasNext())
        {
            protectedResources.add(rows.next().getString("RESOURCE_NAME"));
        }
        JSONArray actions = new JSONArray();
        for (Element action : getActions())
        {
            String actionName = action.getAttribute("name");
            boolean isProtected = protectedResources.contains(actionName);
            JSONArray permissions = new JSONArray();
            for (Element permission : RuleSetParser.getChildNodesByTagName(action, "permission"))
            {
                String name = actionName + "." + permission.getAttribute("name");
                permissions.put(new JSONObject().put("permission_name", permission.getAttribute("name")).put("is_protected", protectedResources.contains(name)));
                isProtected = isProtected || protectedResources.contains(name);
            }
            JSONObject json = new JSONObject().put("action_name", actionName).put("is_protected", isProtected);
            actions.put(permissions.isEmpty() ? json : json.put("permissions", permissions));
        }
        DataObject settings = DataAccess.get("IDSFwEndpointAccessRuleAuthnSettings", ruleCriteria("IDSFwEndpointAccessRuleAuthnSettings", rule));
        JSONObject authnSettings = new JSONObject().put("is_mfa_enabled", Long.valueOf(3).equals(rule.getLong("ACCESS_TYPE_FLAG")))
                .put("resources", new JSONObject().put("actions", actions));
        if (settings.containsTable("IDSFwEndpointAccessRuleAuthnSettings"))
        {
            Row row = settings.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings");
            authnSettings.put("mfa_trust_period", row.getLong("MFA_TRUST_PERIOD")).put("mfa_trust_period_unit_type", row.getLong("MFA_TRUST_PERIOD_UNIT_TYPE"));
        }
        return data.put(new JSONObject().put("id", rule.getLong("ACCESS_RULE_ID")).put("name", rule.getString("DISPLAY_NAME"))
                .put("attributes", new JSONObject().put("authnsettings", authnSettings)));
    }

    /** Whether the name is a resource of tfaConfiguration.xml; with checkProtected, also one the access rule protects. */
    public static boolean isValidResource(String resourceName, boolean checkProtected) throws Exception
    {
        boolean isResource = false;
        for (Element action : getActions())
        {
            isResource = isResource || resourceName.equals(action.getAttribute("name"));
            for (Element permission : RuleSetParser.getChildNodesByTagName(action, "permission"))
            {
                isResource = isResource || resourceName.equals(action.getAttribute("name") + "." + permission.getAttribute("name"));
            }
        }
        Row rule = checkProtected ? getAccessRule() : null;
        return isResource && (!checkProtected || rule != null && DataAccess.get("IDSFwEndpointAccessRuleVsResources", ruleCriteria("IDSFwEndpointAccessRuleVsResources", rule)
                .and(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "RESOURCE_NAME"), resourceName, QueryConstants.EQUAL))).containsTable("IDSFwEndpointAccessRuleVsResources"));
    }

    /** The resource a URL rule's id stands for (an action's ids-urls-id, a permission's ids-url-id), or null. */
    public static String getResourceName(String urlId) throws Exception
    {
        for (Element action : getActions())
        {
            if (urlId != null && urlId.equals(action.getAttribute("ids-urls-id")))
            {
                return action.getAttribute("name");
            }
            for (Element permission : RuleSetParser.getChildNodesByTagName(action, "permission"))
            {
                if (urlId != null && urlId.equals(permission.getAttribute("ids-url-id")))
                {
                    return action.getAttribute("name") + "." + permission.getAttribute("name");
                }
            }
        }
        return null;
    }

    /** Whether a user who is enrolled in no second factor may pass the resource unchecked (reauthn_bypass_notenrolled). */
    public static boolean isBypassForNotEnrolled(String resourceName) throws Exception
    {
        for (Element action : getActions())
        {
            if (resourceName.equals(action.getAttribute("name")))
            {
                return Boolean.parseBoolean(action.getAttribute("reauthn_bypass_notenrolled"));
            }
            for (Element permission : RuleSetParser.getChildNodesByTagName(action, "permission"))
            {
                if (resourceName.equals(action.getAttribute("name") + "." + permission.getAttribute("name")))
                {
                    return Boolean.parseBoolean(permission.getAttribute("reauthn_bypass_notenrolled"));
                }
            }
        }
        return false;
    }

    /** How long a passed check holds: MFA_TRUST_PERIOD in its unit (2 minutes, 3 hours, 4 days); 0 without settings. */
    public static long getTrustPeriodMillis(long accessRuleId) throws Exception
    {
        DataObject settings = DataAccess.get("IDSFwEndpointAccessRuleAuthnSettings", new Criteria(Column.getColumn("IDSFwEndpointAccessRuleAuthnSettings", "ENDPOINT_ACCESS_RULE_ID"), accessRuleId, QueryConstants.EQUAL));
        if (!settings.containsTable("IDSFwEndpointAccessRuleAuthnSettings"))
        {
            return 0;
        }
        Row row = settings.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings");
        long unit = row.getLong("MFA_TRUST_PERIOD_UNIT_TYPE");
        return row.getLong("MFA_TRUST_PERIOD") * (unit == 4 ? 86400000L : unit == 3 ? 3600000L : 60000L);
    }

    /** The access rule of the request (the persistence layer scopes the table per portal), or null. */
    public static Row getAccessRule() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
        query.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRule", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), true));
        DataObject rules = DataAccess.get(query);
        return rules.containsTable("IDSFwEndpointAccessRule") ? rules.getFirstRow("IDSFwEndpointAccessRule") : null;
    }

    private static Criteria ruleCriteria(String table, Row rule)
    {
        return new Criteria(Column.getColumn(table, "ENDPOINT_ACCESS_RULE_ID"), rule.get("ACCESS_RULE_ID"), QueryConstants.EQUAL);
    }

    private static List<Element> getActions() throws Exception
    {
        File file = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "tfaConfiguration.xml");
        Element root = SecurityUtil.getDocumentBuilder().parse(file).getDocumentElement();
        List<Element> actions = new ArrayList<Element>();
        for (Element group : RuleSetParser.getChildNodesByTagName(root, "actions"))
        {
            actions.addAll(RuleSetParser.getChildNodesByTagName(group, "action"));
        }
        return actions;
    }
}
