/*
 * Extends the platform's access rule settings API for the portal's multi-factor rule. Reads are
 * filtered so only mapped sensitive actions remain, each with a display key. Updates are validated
 * and the portal's rule ID is resolved, or the rule is created. The "resources" list is split off
 * and stored by updateResourceBasedOnPortal, while the other attributes go through the parent.
 * Afterwards the request is compared with a snapshot of the previously stored settings, kept in
 * the shared tfaConfig field, to write admin audit history.
 */
package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the parent's read and update of access rule settings; the lookup map and the two lists
 * are filled once in the constructor and only read afterwards.
 */
public class MFAConfigAuditImpl extends SettingsAPI {

    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static volatile MFAConfigAuditImpl instance = null;
    /**
     * Snapshot of the stored "authnsettings" object, refetched at the start of every update that
     * passes validation and then changed during the diff so that it follows the request's values.
     */
    private JSONObject tfaConfig = null;
    /**
     * Maps an action name to the resource bundle key placed in "display_name"; actions whose name
     * is not a key here are dropped from read responses.
     */
    private Map<String, String> resourceKeyMap = new HashMap<>();
    /**
     * Actions that belong to a single portal; with the OPERATION_TFA rule in an ESM directory
     * these are hidden unless also listed as common.
     */
    private List<String> portalSpecificConfigurations = new ArrayList<>();
    /**
     * Actions shown with every rule name, whatever the directory.
     */
    private List<String> commonConfigurations = new ArrayList<>();

    private static Logger logger = Logger.getLogger(MFAConfigAuditImpl.class.getName());

    /**
     * Returns the shared instance, constructing it on first use.
     */
    public static MFAConfigAuditImpl getInstance() {
        if (instance == null) {
            instance = new MFAConfigAuditImpl();
        }
        return instance;
    }

    /**
     * Password_Policy has a display key but is in neither list, so it is shown only for the
     * OPERATION_TFA rule: outside an ESM directory, or inside one because it is not
     * portal-specific.
     */
    protected MFAConfigAuditImpl() {
        resourceKeyMap.put("Security_Settings", "mfa.config.operation.securitysettings.general.name");
        resourceKeyMap.put("Password_Policy", "mfa.config.operation.securitysettings.passworpolicy.name");
        resourceKeyMap.put("field_form_rules", "mfa.config.operation.pagescripts");
        portalSpecificConfigurations.add("field_form_rules");
        commonConfigurations.add("Security_Settings");
    }

    @Override
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
        // Starts from the parent's response; with an MSP license the response is first reduced to
        // the default access rule before the actions are filtered.
        JSONObject mfaResponse = super.getAccessRuleSettings(requestObject);
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getMSPDeskUtil().retainDefaultAccessRuleOnlyForMSP(mfaResponse);
        }
        // The rule name decides which actions survive in addDisplayNamesForHistory.
        String accessRuleName = MFAConfigurationUtil.getPortalAccessRuleName();
        addDisplayNamesForHistory(mfaResponse, accessRuleName);
        JSONArray authenticatorDetailsList = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
        List<String> authenticatorNames = new ArrayList<String>();
        // Collects MODE_DISPLAY_NAME from each enabled two-factor configuration;
        // "authenticatorList" is added only when at least one exists, so clients must treat it as
        // optional.
        for (int i = 0; i < authenticatorDetailsList.length(); i++) {
            authenticatorNames.add(((JSONObject) authenticatorDetailsList.get(i)).get("MODE_DISPLAY_NAME").toString());
        }
        if (!authenticatorNames.isEmpty()) {
            mfaResponse.put("authenticatorList", authenticatorNames);
        }
        // Always added, so the client can tell whether updates will be refused by the demo check
        // in updateAccessRuleSettings.
        mfaResponse.put("is_demo_build", SDDataManager.getInstance().isDemoBuild());
        return mfaResponse;
    }

    /**
     * Rewrites the "actions" array of the first "data" element so it holds only the allowed
     * actions, each given a "display_name"; a missing or empty "data" array leaves the response
     * untouched.
     */
    private void addDisplayNamesForHistory(JSONObject mfaResponse, String accessRuleName) {
        if (mfaResponse.has("data") && !mfaResponse.getJSONArray("data").isEmpty()) {
            JSONArray criticalActions = mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions");
            JSONArray validAction = new JSONArray();
            for (int i = 0; i < criticalActions.length(); i++) {
                JSONObject action = criticalActions.getJSONObject(i);
                // Unmapped actions never reach either branch, so they are removed when the
                // filtered array replaces the original.
                if (resourceKeyMap.containsKey(action.get("action_name"))) {
                    // With any rule other than OPERATION_TFA, only field_form_rules and
                    // Security_Settings pass.
                    if (!accessRuleName.equals("OPERATION_TFA") && (portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name")))) {
                        action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                        validAction.put(action);
                    }
                    // With OPERATION_TFA in an ESM directory, field_form_rules is dropped and
                    // Security_Settings and Password_Policy pass; outside ESM every mapped action
                    // passes. The two branches test opposite rule names, so an action is appended
                    // at most once.
                    if (accessRuleName.equals("OPERATION_TFA") &&
                            ((MDHThreadLocal.isESMDirectory() && (!portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name"))) || !MDHThreadLocal.isESMDirectory()))) {
                        action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                        validAction.put(action);
                    }
                }
            }
            // Replaces the stored actions with the filtered array built above.
            mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").put("actions", validAction);
        }
    }

    @Override
    public synchronized JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        // A demo build refuses every update with a localized failure message before anything is
        // read or written.
        if (SDDataManager.getInstance().isDemoBuild()) {
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            response.put("status_msg", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
            return response;
        }

        // Resolving the rule may insert a new rule; its ID then overwrites any "id" sent by the
        // client.
        long endPointAccessRuleID = getPortalAccessRuleID();
        requestObject.getJSONObject("data").put("id", endPointAccessRuleID);
        // Returns null when valid, otherwise a message key with an optional argument array;
        // validation also appends fixed names to the request's "resources" array.
        Object[] validation = validateAccessRuleSettings(requestObject, endPointAccessRuleID);
        if (validation != null) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            // Two elements mean the message needs arguments, e.g. the trust period upper bound of
            // 24 for unit type 3.
            if (validation.length == 2) {
                response.put("status_msg", bnd.getString(validation[0].toString(), (Object[]) validation[1]));
            } else {
                response.put("status_msg", bnd.getString(validation[0].toString()));
            }
            return response;
        }
        // The pre-update snapshot is the baseline for the audit diff, so it must be read before
        // the parent update runs.
        tfaConfig = super.getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings");

        // Keep page scripts protected in ESM directory when they are already protected
        if (MDHThreadLocal.isESMDirectory()) {
            JSONObject currentResources = new JSONObject();
            currentResources = (JSONObject) tfaConfig.get("resources");
            if (currentResources.has("actions")) {
                JSONArray currentActions = (JSONArray) currentResources.get("actions");
                for (int actionCount = 0; actionCount < currentActions.length(); actionCount++) {
                    JSONObject actionDetails = (JSONObject) currentActions.get(actionCount);
                    // Re-adding an already protected "field_form_rules" keeps this update from
                    // unprotecting it. A request without a "resources" array leaves the stored
                    // resources as they are.
                    if (actionDetails.get("action_name").toString().equals("field_form_rules") && (actionDetails.has("is_protected")) && (actionDetails.get("is_protected").toString().equals("true"))) {
                        // The request's "resources" array here already holds the names appended
                        // during validation, so the added entry sits beside them.
                        JSONObject updatedTFAPortalDetails = (JSONObject) ((JSONObject) requestObject.get("data")).get("attributes");
                        JSONArray updatedResource = updatedTFAPortalDetails.optJSONArray("resources");
                        if (updatedResource != null) {
                            updatedResource.put("field_form_rules");
                        }
                    }
                }
            }
        }
        // Audit entries gathered by the diff; nothing is written to history if this stays empty.
        List<FieldDiff> fieldsToBeAddedInHistory = new ArrayList<>();

        JSONObject attributes = requestObject.getJSONObject("data").getJSONObject("attributes");
        JSONArray portalSpecificResources = null;
        // Resources are taken out so the parent does not handle them; they are stored for the
        // resolved rule ID by updateResourceBasedOnPortal.
        if (attributes.has("resources")) {
            portalSpecificResources = attributes.getJSONArray("resources");
            attributes.remove("resources");
        }
        // Stores the remaining attributes through the parent, whose status decides whether history
        // is written.
        JSONObject responseObject = super.updateAccessRuleSettings(requestObject);

        if (portalSpecificResources != null) {
            // If any resource name is invalid, the stored resources stay unchanged and the
            // response is marked as failed.
            updateResourceBasedOnPortal(endPointAccessRuleID, portalSpecificResources, responseObject);
            // Restored so the diff loop below sees the requested resources and can audit
            // protection changes.
            attributes.put("resources", portalSpecificResources);
        }

        // The status may come from the parent or may have been set to failure by
        // updateResourceBasedOnPortal; the resource step runs whatever the parent returned.
        if (responseObject.getString("status").equals("success")) {
            JSONObject updatedFields = requestObject.getJSONObject("data").getJSONObject("attributes");
            // A lambda cannot assign a local variable, so the flag is held in an AtomicBoolean.
            AtomicBoolean updatedAuthDuration = new AtomicBoolean(false);
            updatedFields.keys().forEachRemaining(key -> {
                // This attribute is never audited or copied into the snapshot.
                if ("action_not_enrolled".equals(key)) {
                    return;
                }
                Object newValue = updatedFields.get(key);
                // A key absent from the snapshot is recorded there without an audit entry, since
                // there is no old value to compare.
                if (!tfaConfig.has(key)) {
                    tfaConfig.put(key, newValue);
                    return;
                }
                Object oldValue = tfaConfig.get(key);
                // Each stored action is compared with the requested names. Example: stored
                // Security_Settings protected and field_form_rules unprotected, request
                // ["field_form_rules"] gives field_form_rules disabled to enabled and
                // security_settings enabled to disabled. Requested names with no stored action
                // produce no entry.
                if (key.equals("resources")) {
                    List<Object> newResources = ((JSONArray) newValue).toList();
                    ((JSONObject) oldValue).getJSONArray("actions").forEach(action -> {
                        JSONObject actionJson = (JSONObject) action;
                        String actionName = actionJson.getString("action_name");
                        if (newResources.contains(actionName)) {
                            if (!actionJson.has("is_protected") || !actionJson.getBoolean("is_protected")) {
                                fieldsToBeAddedInHistory.add(new FieldDiff(actionName.toLowerCase(), "disabled", "enabled"));
                                actionJson.put("is_protected", true);
                            }
                        } else {
                            if (actionJson.has("is_protected") && actionJson.getBoolean("is_protected")) {
                                fieldsToBeAddedInHistory.add(new FieldDiff(actionName.toLowerCase(), "enabled", "disabled"));
                                actionJson.put("is_protected", false);
                            }
                        }
                    });
                } else if (!oldValue.equals(newValue)) {
                    // Changing either trust period field sets one flag instead of adding per-field
                    // entries, so a change to both still yields a single history record.
                    if (!(key.equals("mfa_trust_period") || key.equals("mfa_trust_period_unit_type"))) {
                        fieldsToBeAddedInHistory.add(new FieldDiff(key, checkAndUpdateValuesToShownInHistory(oldValue), checkAndUpdateValuesToShownInHistory(newValue)));
                    } else {
                        updatedAuthDuration.set(true);
                    }
                    // Turning MFA on in the default helpdesk turns off the ESM security banner; a
                    // failure there is logged and does not stop the update or its audit.
                    if (key.equals("is_mfa_enabled") && newValue.equals(true) && MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                        try {
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM", "SECURITY_BANNER", "false");
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception occured while disabling schedule banner");
                            e.printStackTrace();
                        }
                    }
                    // Updating the snapshot keeps it matching the stored settings for the rest of
                    // this call.
                    tfaConfig.put(key, newValue);
                }
            });
            if (updatedAuthDuration.get()) {
                fieldsToBeAddedInHistory.add(new FieldDiff("is_mfa_trust_configuration", null, null));
            }

            // History is written only when at least one change was found; the param map is first
            // filled by the global TFA helper and then marked as an edit.
            if (fieldsToBeAddedInHistory.size() != 0) {
                Map<String, Object> paramMap = new HashMap<>();
                SDTFAUtil.getInstance().populateParamMapForGlobalTFA(paramMap);
                paramMap.put("operation", "edit");
                // Outside an MDH setup, or when the current helpdesk ID is negative, the entry is
                // marked as common data rather than helpdesk data.
                if (!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.getHelpdesk() < 0) {
                    paramMap.put("isCommonData", true);
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldsToBeAddedInHistory, null, paramMap);
            }
        }
        return responseObject;
    }

    /**
     * Only Boolean values match, since the literals autobox to Boolean; true becomes "enabled",
     * false becomes "disabled", and a string such as "true" is returned as is.
     */
    private Object checkAndUpdateValuesToShownInHistory(Object value) {
        if (value.equals(true)) {
            return "enabled";
        }
        if (value.equals(false)) {
            return "disabled";
        }
        return value;
    }


    /**
     * Returns null when there is nothing to check or all checks pass. A request without
     * "data.attributes" is not validated here and is still sent on to the parent.
     */
    private Object[] validateAccessRuleSettings(JSONObject requestObject, long endPointAccessRuleID) throws Exception {
        try {
            if (!requestObject.has("data") || !requestObject.getJSONObject("data").has("attributes")) {
                return null;
            }
           // From here the parameter points to the request's attributes object, so the later puts
           // change the request seen by the caller.
           requestObject = requestObject.getJSONObject("data").getJSONObject("attributes");
            // Turning MFA on is refused while no two-factor mode is enabled.
            if (!ADSTwoFactorHandler.isTwoFactorModeEnabled() && requestObject.has("is_mfa_enabled") && requestObject.getBoolean("is_mfa_enabled")) {
                return new Object[]{"ads.admin.logon_settings.tfa_settings.enable_atleast_one_config"};
            }
            if (requestObject.has("resources")) {
                JSONArray resources = new JSONArray();
                resources = (JSONArray) requestObject.get("resources");
                // An empty "resources" array is refused, so the resource step never receives zero
                // names from this path.
                if(resources.isEmpty()){
                    return new Object[]{"mfa.config.status.msg.invalid.resources"};
                }
               // For OPERATION_TFA three fixed names are appended to the request's own array; for
               // any other rule only saveAdminConfigTFA is added, so these resources are stored
               // whatever the client sent.
               boolean isPortalSpecific = !MFAConfigurationUtil.getPortalAccessRuleName().equals("OPERATION_TFA");
               if(!isPortalSpecific) {
                resources.put("saveTwoFactorModeConfig");
                resources.put("saveAdminConfigTFA");
                resources.put("deleteEnrolledUsers");
                requestObject.put("resources", resources);

               } else if (isPortalSpecific) {
                resources.put("saveAdminConfigTFA");
               }
            }
            // Without "mfa_trust_period" no range check is done; when it is present,
            // "mfa_trust_period_unit_type" must be present too, or the lookup fails and is
            // rethrown wrapped.
            if (!requestObject.has("mfa_trust_period")) {
                return null;
            }
            // Values go through toString and parseInt, so both 5 and "5" are accepted, while 5.5
            // fails parsing and is rethrown wrapped.
            int trustPeriod = Integer.parseInt(requestObject.get("mfa_trust_period").toString());
            int trustPeriodUnit = Integer.parseInt(requestObject.get("mfa_trust_period_unit_type").toString());
            return validateTrustPeriod(trustPeriod, trustPeriodUnit);

        } catch (Exception e) {
            // Every failure, including JSON lookups and parsing, is rethrown wrapped in a plain
            // Exception.
            throw new Exception(e);
        }
    }

    /**
     * Outside an MDH setup the rule is looked up by the portal's rule name; in an MDH setup no
     * criteria is built and the first IDSFwEndpointAccessRule row returned is used. If no row is
     * found, a rule is created for the current helpdesk ID.
     */
    public long getPortalAccessRuleID() throws Exception {
        try {
            long endpointAccessRuleId = 0;
            long portalID = MDHThreadLocal.getHelpdesk();
            Criteria crit = null;
            if (!MDHSettings.getInstance().isMDHSetup()) {
                crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), MFAConfigurationUtil.getPortalAccessRuleName(), QueryConstants.EQUAL);
            }
            DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointAccessRule", crit);
            if (!endpointAccessRuleDO.isEmpty()) {
                endpointAccessRuleId = (Long) endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
            } else {
                endpointAccessRuleId = addAccessRuleAndFactorConfig(portalID);
            }
            return endpointAccessRuleId;
        } catch (Exception e) {
            // Only the cause's message is kept in the new exception, not the cause itself.
            throw new Exception("MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables\n" + e.getMessage());
        }
    }

    /**
     * Creates a disabled rule named "OPERATION_TFA_<portalID>" with default timeouts, the three
     * default resources, and one factor link per enabled supported provider mode. A failed insert
     * is logged and thrown.
     */
    private long addAccessRuleAndFactorConfig(long portalID) throws Exception {
        HashMap<String, Long> authnFactorVsID = null;
        // The repository is cast only when it is an SDPCacheRepositoryImpl, the type that offers
        // the common cache calls below.
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }

        // These tables are passed with the cached factor map as its related tables.
        List<String> tableNames = new ArrayList<>();
        tableNames.add("IDSAuthnFwFactorConfig");
        tableNames.add("IDSAuthnFwFactor");

        // Map from factor NAME to FACTOR_CONFIG_ID; it is built from the database only when the
        // cache returns null.
        authnFactorVsID = (HashMap<String, Long>) cacheRepository.getFromCommonCache("TFA_FACTOR_NAME_VS_ID", tableNames, false);
        if (authnFactorVsID == null) {
            Table table = Table.getTable("IDSAuthnFwFactor");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "NAME"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID"));
            // The left join keeps factors that have no config row, but only factors with a
            // matching config row get an entry in the map.
            Join join = new Join("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", new String[]{"FACTOR_ID"}, new String[]{"AUTHN_FACTOR_ID"}, QueryConstants.LEFT_JOIN);
            sql.addJoin(join);
            DataObject authnFactorDO = DataAccessUtil.getInstance().get(sql);
            if (!authnFactorDO.isEmpty()) {
                Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
                authnFactorVsID = new HashMap<>();
                while (authnFactorItr.hasNext()) {
                    Row authnFactorow = authnFactorItr.next();
                    Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig", new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"), QueryConstants.EQUAL));
                    if (authnConfigRow != null) {
                        authnFactorVsID.put((String) authnFactorow.get("NAME"), (Long) authnConfigRow.get("FACTOR_CONFIG_ID"));
                    }
                }
            }
            cacheRepository.addToCommonCache("TFA_FACTOR_NAME_VS_ID", authnFactorVsID, tableNames);
        }
        WritableDataObject writableDataObject = new WritableDataObject();
        DataObject accessRuleObject = null;
        // The new rule is attached to the "SensitiveResources" endpoint module, whose row must
        // exist for the module ID lookup to succeed.
        Criteria crit = new Criteria(new Column("IDSFwEndpointModule", "NAME"), "SensitiveResources", QueryConstants.EQUAL);
        DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointModule", crit);
        Row accessRule = new Row("IDSFwEndpointAccessRule");
        // For helpdesk 7 the rule is named "OPERATION_TFA_7"; it is created disabled with priority
        // 1 and access type flag 2.
        accessRule.set("DISPLAY_NAME", "OPERATION_TFA_" + portalID);
        accessRule.set("IS_ENABLED", "f");
        accessRule.set("PRIORITY", 1);
        accessRule.set("ACCESS_TYPE_FLAG", 2);
        accessRule.set("ENDPOINT_MODULE_ID", endpointAccessRuleDO.getFirstRow("IDSFwEndpointModule").get("ENDPOINT_MODULE_ID"));
        writableDataObject.addRow(accessRule);

        Row accessRuleVsAuthnSettings = new Row("IDSFwEndpointAccessRuleAuthnSettings");
        // Default trust period is 5 with unit type 2, inside the 1 to 60 range validateTrustPeriod
        // allows for that unit.
        accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT", 1);
        accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 2);
        accessRuleVsAuthnSettings.set("TXN_IDLE_TIMEOUT", 120);
        accessRuleVsAuthnSettings.set("TXN_SESSION_TIMEOUT", 300);
        accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD", 5);
        accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD_UNIT_TYPE", 2);
        // Child rows take ACCESS_RULE_ID from the rule row in the same WritableDataObject, so the
        // rule and all its links are inserted by the single add call below.
        accessRuleVsAuthnSettings.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        writableDataObject.addRow(accessRuleVsAuthnSettings);

        Row saveAdminConfigResources = new Row("IDSFwEndpointAccessRuleVsResources");
        saveAdminConfigResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        saveAdminConfigResources.set("RESOURCE_NAME", "saveAdminConfigTFA");
        writableDataObject.addRow(saveAdminConfigResources);

        Row pageSriptsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        pageSriptsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        pageSriptsResources.set("RESOURCE_NAME", "field_form_rules");
        writableDataObject.addRow(pageSriptsResources);

        Row securitySettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        securitySettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        securitySettingsResources.set("RESOURCE_NAME", "Security_Settings");
        writableDataObject.addRow(securitySettingsResources);

        DataObject providerModesDO = DataAccessUtil.getInstance().get("ADSTFAProviderModes", (Criteria) null);
        if (!providerModesDO.isEmpty()) {
            Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
            while (providerModesDORows.hasNext()) {
                Row row = (Row) providerModesDORows.next();
                String modeName = (String) row.get("MODE_NAME");
                // Maps the three supported mode names, case-insensitively, to factor names; any
                // other mode maps to null and is skipped by the next check.
                String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "GoogleAuthenticator" : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator" : "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" : null;
                if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
                    Long modeId = (Long) row.get("MODE_ID");
                    Boolean isEnabled = (Boolean) row.get("ENABLED");
                    // Only enabled modes are linked; each link is optional and uses the mode's
                    // MODE_ID as its verification order.
                    if (isEnabled) {
                        logger.log(Level.INFO, "Enabled Authentication method Name" + authnFactorName);
                        Row accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
                        accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
                        accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
                        // The factor config ID comes from the name map built or cached above.
                        accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorVsID.get(authnFactorName));
                        accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
                        writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
                    }
                }
            }
        }
        try {
            // The ID is read from the DataObject returned by add, not from the row built above.
            accessRuleObject = DataAccessUtil.getInstance().add(writableDataObject);
            return (Long) accessRuleObject.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables", e);
            throw e;
        }
    }

    /**
     * Parses each resource as "action" or "action.permission", with only the first two
     * dot-separated parts used. Any name rejected by SettingsHandler returns failure at once,
     * before stored rows change. A whole action replaces its permissions:
     * ["field_form_rules.view", "field_form_rules"] in either order stores only
     * "field_form_rules". The same responseObject is returned in every case.
     */
    public static org.json.JSONObject updateResourceBasedOnPortal(Long endpointAccessRuleId, JSONArray resources, JSONObject responseObject) throws Exception {
        Set<String> validResourceSet = new HashSet<String>();
        HashMap<String, HashSet<String>> permissionData = new HashMap<String, HashSet<String>>();

        for (int i = 0; resources != null && i < resources.length(); i++) {
            String resource = resources.optString(i);
            String[] actionPermissionData = resource.split("\\.");
            boolean isAction = (actionPermissionData.length == 1);
            String actionName = actionPermissionData[0];

            boolean isValidResourceData = SettingsHandler.isValidResource(resource, false);
            if (!isValidResourceData) {
                logger.log(
                        Level.INFO,
                        "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Invalid resource name:: {0}",
                        resource);
                return responseObject.put("status", "failure").put("status_msg", "Invalid resource " + resource);
            }

            if (isAction) {
                validResourceSet.add(actionName);
                permissionData.remove(actionName);
            } else {
                if (!validResourceSet.contains(actionName)) {
                    String permissionName = actionPermissionData[1];
                    permissionData.computeIfAbsent(actionName, k -> new HashSet<>());

                    HashSet<String> permissionList = permissionData.get(actionName);
                    permissionList.add(permissionName);
                }
            }
        }

        // Surviving permission groups are turned back into "action.permission" names beside the
        // whole actions.
        for (String actionName : permissionData.keySet()) {
            List<String> permissionSet = new ArrayList<>(permissionData.get(actionName));
            for (String permissionName : permissionSet) {
                validResourceSet.add(actionName + "." + permissionName);
            }
        }

        // The rule's existing resource rows are deleted and the new set is inserted in a separate
        // add call; duplicates were already merged by the set.
        if (validResourceSet.size() > 0) {
            Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(crit);
            List<String> resourceList = new ArrayList<String>(validResourceSet);

            WritableDataObject writableDataObject = new WritableDataObject();

            for (String resourceName : resourceList) {
                Row row = new Row("IDSFwEndpointAccessRuleVsResources");
                row.set("RESOURCE_NAME", resourceName);
                row.set("ENDPOINT_ACCESS_RULE_ID", endpointAccessRuleId);
                writableDataObject.addRow(row);
            }

            DataAccessUtil.getInstance().add(writableDataObject);
        } else if (resources != null) {
            logger.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Unable to update the authnSettings because authnSetting is enabled but no authnResources are configured...");
            return responseObject;
        }
        return responseObject;
    }

    /**
     * Allowed upper bounds are 30 for unit type 4, 24 for 3 and 60 for 2; any other unit throws.
     * Example: unit 3 with period 25 returns the trust period key with argument 24, and period 0
     * fails for every unit.
     */
    private Object[] validateTrustPeriod(int trustPeriod, int trustPeriodUnit) throws Exception {
        int range;
        if (trustPeriodUnit == 4) {
            range = 30;
        } else if (trustPeriodUnit == 3) {
            range = 24;
        } else if (trustPeriodUnit == 2) {
            range = 60;
        } else {
            throw new Exception("Invalid mfa_trust_period_unit_type provided");
        }

        if (trustPeriod > range || trustPeriod < 1) {
            return new Object[] { "mfa.config.status_msg.trust_period", new Object[] { range } };
        }
        return null;
    }
}
