/* Stand-in for the sensitive-operation framework (com.calvodex.wsmfw): see README, "Stand-ins". */
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/** The settings of the access rule for sensitive operations, read and written as JSON. */
public class SettingsAPI
{
    /** {"data": SettingsHandler.getProductEndpointSensitiveResourcesSettings()}. */
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception
    {
        return new JSONObject().put("data", SettingsHandler.getProductEndpointSensitiveResourcesSettings());
    }

    /**
     * Writes {data: {id, attributes}} to the rule: is_mfa_enabled (flag 3 and enabled, else flag 2
     * and disabled), mfa_trust_period and its unit, and resources (the rule's whole list).
     */
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception
    {
        long ruleId = requestObject.getJSONObject("data").getLong("id");
        JSONObject attributes = requestObject.getJSONObject("data").optJSONObject("attributes") == null ? new JSONObject() : requestObject.getJSONObject("data").getJSONObject("attributes");
        DataObject rule = DataAccess.get("IDSFwEndpointAccessRule", new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
        if (!rule.containsTable("IDSFwEndpointAccessRule"))
        {
            return new JSONObject().put("status", "failure").put("status_msg", "No access rule " + ruleId);
        }
        if (attributes.has("is_mfa_enabled"))
        {
            Row row = rule.getFirstRow("IDSFwEndpointAccessRule");
            row.set("ACCESS_TYPE_FLAG", attributes.getBoolean("is_mfa_enabled") ? 3 : 2);
            row.set("IS_ENABLED", attributes.getBoolean("is_mfa_enabled"));
            rule.updateRow(row);
            DataAccess.update(rule);
        }
        Criteria ofRule = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleAuthnSettings", "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL);
        DataObject settings = DataAccess.get("IDSFwEndpointAccessRuleAuthnSettings", ofRule);
        if (settings.containsTable("IDSFwEndpointAccessRuleAuthnSettings") && attributes.has("mfa_trust_period"))
        {
            Row row = settings.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings");
            row.set("MFA_TRUST_PERIOD", Integer.parseInt(attributes.get("mfa_trust_period").toString()));
            row.set("MFA_TRUST_PERIOD_UNIT_TYPE", Integer.parseInt(attributes.get("mfa_trust_period_unit_type").toString()));
            settings.updateRow(row);
            DataAccess.update(settings);
        }
        if (attributes.has("resources"))
        {
            JSONArray resources = attributes.getJSONArray("resources");
            for (int i = 0; i < resources.length(); i++)
            {
                if (!SettingsHandler.isValidResource(resources.getString(i), false))
                {
                    return new JSONObject().put("status", "failure").put("status_msg", "Invalid resource " + resources.getString(i));
                }
            }
            DataAccess.delete(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
            WritableDataObject added = new WritableDataObject();
            for (int i = 0; i < resources.length(); i++)
            {
                Row row = new Row("IDSFwEndpointAccessRuleVsResources");
                row.set("ENDPOINT_ACCESS_RULE_ID", ruleId);
                row.set("RESOURCE_NAME", resources.getString(i));
                added.addRow(row);
            }
            DataAccess.add(added);
        }
        return new JSONObject().put("status", "success").put("status_msg", "Access rule settings updated");
    }
}
