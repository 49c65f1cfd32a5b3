/*
 * Holds a fixed set of public static boolean feature flags, gives them values once when the class
 * is first initialized, and exposes a subset of them as a JSON object. The static initializer
 * picks one of three value profiles. It first asks ServiceDeskUtil whether the build is
 * MSP-or-SCP, and inside that case whether it holds an MSP license; every other build gets the
 * third profile. Callers either read the flags directly as static fields, or get the single
 * instance through getInstance and call getFeaturesStatus to receive them under string keys. The
 * flags are the only shared state, and the instance itself carries none.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class FeatureConfigurator
{

    private static final Logger LOGGER = Logger.getLogger(FeatureConfigurator.class.getName());
    /**
     * Created by getInstance on its first call and then reused. It holds no per-instance data, so
     * it serves only as the receiver for getFeaturesStatus.
     */
    private static FeatureConfigurator featureConfigurator = null;

    /**
     * Each flag below is public, static and non-final. The static block gives it its starting
     * value, but any code can reassign it later, and getFeaturesStatus reports whatever value it
     * holds at call time. A flag that a branch leaves unset keeps Java's default of false.
     */
    public static boolean IS_FEATURE1_ENABLED;
    public static boolean IS_FEATURE2_ENABLED;
    public static boolean IS_REQUEST_PROPS_IN_TASK_ENABLED;
    public static boolean IS_BACKUP_APPROVER_ENABLED;
    public static boolean IS_SSO_ENABLED;
    public static boolean IS_OP_TO_OD_MIGRATION_ENABLED;
    public static boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS;
    public static boolean IS_MOBILE_PUSH_NOTIFICATION_ENABLED;
    public static boolean IS_REDIS_CACHE_ENABLED;
    public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI;
    public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI;

    public static boolean IS_SITE_GROUP_BROADCAST_ENABLED;              //Site Group Broadcast
    public static boolean IS_SEARCH_ACROSS_ENABLED;
    public static boolean IS_LDAP_DOMAINBOX_ENABLED;
    public static boolean IS_OFFICE_365_ENABLED;
    public static boolean IS_SOFTWARE_METERING_ENABLED;

    public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI;
    public static boolean IS_MSCALENDAR_VISIBLE_IN_UI;
    public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI;
    public static boolean IS_ZOOM_VISIBLE_IN_UI;

    public static boolean IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE;
    public static boolean IS_MY_ASSETS_WIDGET_ENABLED;
    public static boolean IS_SCANNED_XML_ENABLED;
    public static boolean IS_SOFTWARE_RECONCILE_ENABLED;
    public static boolean IS_ADSSP_INTEGRATION_ENABLED;
    public static boolean IS_PRODUCT_IMAGES_ENABLED;
    public static boolean IS_SOFTWARE_IMAGES_ENABLED;
    public static boolean IS_JIRA_VISIBLE_IN_UI;
    public static boolean IS_ZOOM_INTEGRATION_ENABLED;
    public static boolean IS_SAML_ADDITIONAL_CLAIM_ENABLED;
    public static boolean IS_OTP_LOGIN_ENABLED;
    public static boolean IS_DC_BUNDLED;
    public static boolean IS_ASSET_REPLENISHMENT_ENABLED;
    public static boolean IS_SCAN_NOW_ENABLED; //ondemand
    public static boolean IS_SELF_MONITORING_SERVICE_ENABLED;
    public static boolean IS_CTI_KBSHORTCUT_ENABLED;

    public static boolean IS_TAA_ONLINE_TECHS_ENABLED;
    public static boolean IS_APIKEY_GEN_OPTION_ENABLED;

    public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT;
    public static boolean IS_CUSTOM_MOBILE_APP_ENABLED;
    public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT;
    public static boolean IS_CRIT_COST_FIELDS_IN_CT_ENABLED;

    /**
     * For each of these nine account flags, the MSP-license arm and the other MSP-or-SCP arm
     * assign opposite values. For example, IS_ACCOUNT_ARCHIVE_ENABLED is true only under an MSP
     * license, while IS_ACCOUNT_INACTIVE_ENABLED is true only in the other arm. Outside
     * MSP-or-SCP, all nine start as false.
     */
    public static boolean IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED;
    public static boolean IS_ACCOUNT_ARCHIVE_ENABLED;
    public static boolean IS_ACCOUNT_INACTIVE_ENABLED;
    public static boolean IS_ACCOUNT_ACTIVATION_ENABLED;
    public static boolean IS_ACCOUNT_BULK_EDIT_ENABLED;
    public static boolean IS_ACCOUNT_ROLE_ENABLED;
    public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED;
    public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED;
    public static boolean IS_ACCOUNT_GROUP_ENABLED;

    public static boolean IS_TOPICGROUPS_ENABLED;
    public static boolean IS_REQUESTERS_ADVISORY_ENABLED;
    public static boolean IS_SGT_BASED_REPORTS_ENABLED;

    public static boolean IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED; //version 3.0 API support for change template
    public static boolean SHOW_REQUESTER_PENDING_REQUEST_COUNT;
    public static boolean IS_SERVLETAPI_ENABLED;
    public static boolean IS_SALESREP_ENABLED;
    public static boolean IS_SALES_REP_GLOBAL;
    public static boolean IS_RECOMMENDED_TEMPLATE_ENABLED;
    public static boolean IS_SERVICECATALOG_GUIDEDTOUR_ENABLED;
    public static boolean IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED;
    public static boolean IS_AUTO_ASSIGN_ACCOUNT_ENABLED;
    public static boolean IS_WORKLOG_COUNT_ENABLED;
    public static boolean IS_UNAPPROVED_REQUESTER_ENABLED;
    public static boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED;
    public static boolean IS_CHAT_PUSH_NOTIFICATION_ENABLED;
    public static boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED;
    public static boolean IS_ORG_ROLE_ENABLED_IN_REGION;
    public static boolean IS_GLOBAL_VARIABLE_ENABLED;
    public static boolean IS_FLOWAGENT_ENABLED;
    public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED;
    public static boolean IS_ORGUSER_FEATURE_ENABLED;
    public static boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED;
    public static boolean IS_FAFR_API_FOR_MOBILE_ENABLED;
    public static boolean NOTIFY_CSV_USER_IMPORT_FAILURE;

    static{
        // Runs once, when the JVM initializes this class, so the flags reflect what
        // ServiceDeskUtil reports at that moment. ServiceDeskUtil must already answer correctly by
        // then, because nothing recomputes the flags later. An unchecked exception from either
        // check surfaces as ExceptionInInitializerError, and the class cannot be used afterwards.
        if(ServiceDeskUtil.isMSPOrSCP()){
            // The assignments before the nested license check are shared by both MSP-or-SCP
            // profiles. The license-specific values follow inside it.
            IS_FEATURE2_ENABLED=false;
            IS_REQUEST_PROPS_IN_TASK_ENABLED=true;
            IS_SITE_GROUP_BROADCAST_ENABLED=false;
            IS_OP_TO_OD_MIGRATION_ENABLED=false;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI=true;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI=true;
            IS_REDIS_CACHE_ENABLED=false;
            IS_TAA_ONLINE_TECHS_ENABLED=true;
            IS_APIKEY_GEN_OPTION_ENABLED=true;
            IS_USER_GROUPS_ENABLED_IN_CHAT=false;
            IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT=false;
            IS_SERVLETAPI_ENABLED=false;
            IS_ZOHO_ASSIST_VISIBLE_IN_UI=true;
            IS_ZOOM_VISIBLE_IN_UI=true;
            IS_CRIT_COST_FIELDS_IN_CT_ENABLED=true;
            IS_SALES_REP_GLOBAL=true;
            IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED=false;
            IS_MSCALENDAR_VISIBLE_IN_UI=true;
            IS_RECOMMENDED_TEMPLATE_ENABLED=false;
            IS_PRODUCT_IMAGES_ENABLED=false;
            IS_SOFTWARE_IMAGES_ENABLED=false;
            IS_SERVICECATALOG_GUIDEDTOUR_ENABLED=false;
            IS_DC_BUNDLED =false;
            IS_TOPICGROUPS_ENABLED=false;
            IS_REQUESTERS_ADVISORY_ENABLED=false;
            IS_WORKLOG_COUNT_ENABLED=true;
            IS_SSO_ENABLED=false;
            IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED=false;
            IS_SELF_MONITORING_SERVICE_ENABLED=false;
            IS_SGT_BASED_REPORTS_ENABLED=false;
            IS_UNAPPROVED_REQUESTER_ENABLED=true;
            IS_CHAT_PUSH_NOTIFICATION_ENABLED=false;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED=false;
            IS_ORG_ROLE_ENABLED_IN_REGION=false;
            IS_GLOBAL_VARIABLE_ENABLED=false;
            IS_FLOWAGENT_ENABLED=false;
            IS_SOFTWARE_METERING_ENABLED=false;
            // IS_WORKLOG_TYPE_MANDATORY_ENABLED and IS_WORKLOG_COUNT_ENABLED are true in both
            // MSP-or-SCP arms and false outside, so their starting value follows isMSPOrSCP alone.
            IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
            IS_SEARCH_ACROSS_ENABLED=false;
            IS_CTI_KBSHORTCUT_ENABLED=true;
            IS_ORGUSER_FEATURE_ENABLED=false;
            IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED=true;
            NOTIFY_CSV_USER_IMPORT_FAILURE = true;
            // Splits the MSP-or-SCP case by license. Both arms assign the same 33 flags with
            // opposite values, except IS_FEATURE1_ENABLED, which is false in both, and
            // IS_JIRA_VISIBLE_IN_UI, which is true in both.
            if(ServiceDeskUtil.isMSPLicense()){
                IS_FEATURE1_ENABLED=false;
                IS_SOFTWARE_RECONCILE_ENABLED=true;
                IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=true;
                IS_ASSET_REPLENISHMENT_ENABLED=true;
                IS_SCAN_NOW_ENABLED=true;
                IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=false;
                IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED=false;
                IS_ACCOUNT_INACTIVE_ENABLED=false;
                IS_ACCOUNT_ARCHIVE_ENABLED=true;
                IS_ACCOUNT_ACTIVATION_ENABLED=false;
                IS_ACCOUNT_BULK_EDIT_ENABLED=false;
                IS_ACCOUNT_ROLE_ENABLED=false;
                IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED=false;
                IS_ACCOUNT_CI_ADDITIONAL_ENABLED=true;
                IS_OTP_LOGIN_ENABLED=false;
                IS_MOBILE_PUSH_NOTIFICATION_ENABLED=true;
                IS_SCANNED_XML_ENABLED=true;
                IS_SALESREP_ENABLED=false;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT=true;
                IS_JIRA_VISIBLE_IN_UI =true;
                // IS_ZOOM_INTEGRATION_ENABLED is true only in the non-MSP-license arm.
                // IS_ZOOM_VISIBLE_IN_UI, set earlier, is true in both MSP-or-SCP arms and false
                // outside them, so the two Zoom flags do not track each other.
                IS_ZOOM_INTEGRATION_ENABLED=false;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED=false;
                IS_REQ_ADD_FIELDS_IN_SLA__ENABLED=false;
                IS_MY_ASSETS_WIDGET_ENABLED=true;
                IS_CUSTOM_MOBILE_APP_ENABLED=true;
                IS_SAML_ADDITIONAL_CLAIM_ENABLED=true;
                IS_BACKUP_APPROVER_ENABLED = true;
                IS_ACCOUNT_GROUP_ENABLED = true;
                IS_LDAP_DOMAINBOX_ENABLED=true;
                IS_ADSSP_INTEGRATION_ENABLED=true;
                IS_OFFICE_365_ENABLED=true;
                IS_FAFR_API_FOR_MOBILE_ENABLED=true;
                IS_KEYMANAGERPLUS_VISIBLE_IN_UI=true;
            }
            else {
                // Reached when isMSPOrSCP returns true but isMSPLicense returns false.
                IS_FEATURE1_ENABLED=false;
                IS_SOFTWARE_RECONCILE_ENABLED=false;
                IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=false;
                IS_ASSET_REPLENISHMENT_ENABLED=false;
                IS_SCAN_NOW_ENABLED=false;
                IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=true;
                IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED=true;
                IS_ACCOUNT_INACTIVE_ENABLED=true;
                IS_ACCOUNT_ARCHIVE_ENABLED=false;
                IS_ACCOUNT_ACTIVATION_ENABLED=true;
                IS_ACCOUNT_BULK_EDIT_ENABLED=true;
                IS_ACCOUNT_ROLE_ENABLED=true;
                IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED=true;
                IS_ACCOUNT_CI_ADDITIONAL_ENABLED=false;
                IS_OTP_LOGIN_ENABLED=true;
                IS_MOBILE_PUSH_NOTIFICATION_ENABLED=false;
                IS_SCANNED_XML_ENABLED=false;
                IS_SALESREP_ENABLED=true;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT=false;
                IS_JIRA_VISIBLE_IN_UI =true;
                IS_ZOOM_INTEGRATION_ENABLED=true;
                IS_ADSSP_INTEGRATION_ENABLED=false;
                IS_KEYMANAGERPLUS_VISIBLE_IN_UI =false;
                IS_OFFICE_365_ENABLED=false;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED=true;
                IS_REQ_ADD_FIELDS_IN_SLA__ENABLED=true;
                IS_MY_ASSETS_WIDGET_ENABLED=false;
                IS_CUSTOM_MOBILE_APP_ENABLED=false;
                IS_SAML_ADDITIONAL_CLAIM_ENABLED=false;
                IS_BACKUP_APPROVER_ENABLED=false;
                IS_ACCOUNT_GROUP_ENABLED = false;
                IS_LDAP_DOMAINBOX_ENABLED=false;
                IS_FAFR_API_FOR_MOBILE_ENABLED=false;
            }
        }else{
            // Profile for builds where isMSPOrSCP returns false. This single branch assigns the
            // flags itself, with no nested license check. Several values differ from both
            // MSP-or-SCP arms; for example, IS_REDIS_CACHE_ENABLED, IS_SSO_ENABLED and
            // IS_DC_BUNDLED start as true only here.
            IS_FEATURE1_ENABLED=true;
            IS_FEATURE2_ENABLED=true;
            IS_REQUEST_PROPS_IN_TASK_ENABLED=true;
            IS_BACKUP_APPROVER_ENABLED=true;
            IS_SITE_GROUP_BROADCAST_ENABLED =true;
            IS_OFFICE_365_ENABLED=true;
            IS_SOFTWARE_METERING_ENABLED=true;
            IS_OP_TO_OD_MIGRATION_ENABLED=true;
            IS_TAA_ONLINE_TECHS_ENABLED=true;
            IS_APIKEY_GEN_OPTION_ENABLED=true;
            IS_USER_GROUPS_ENABLED_IN_CHAT=true;
            IS_CUSTOM_MOBILE_APP_ENABLED=true;
            IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT=true;
            IS_SERVLETAPI_ENABLED=true;
            IS_ZOHO_ASSIST_VISIBLE_IN_UI =false;
            IS_ZOOM_VISIBLE_IN_UI=false;
            SHOW_REQUESTER_PENDING_REQUEST_COUNT=true;
            IS_CRIT_COST_FIELDS_IN_CT_ENABLED=true;
            IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=true;
            IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=false;
            IS_MY_ASSETS_WIDGET_ENABLED=true;
            IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED=false;
            IS_TOPICGROUPS_ENABLED=false;
            IS_REQUESTERS_ADVISORY_ENABLED=false;
            IS_ACCOUNT_INACTIVE_ENABLED=false;
            IS_ACCOUNT_ARCHIVE_ENABLED=false;
            IS_ACCOUNT_ACTIVATION_ENABLED=false;
            IS_ACCOUNT_BULK_EDIT_ENABLED=false;
            IS_ACCOUNT_ROLE_ENABLED=false;
            IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED=false;
            IS_ACCOUNT_CI_ADDITIONAL_ENABLED=false;
            IS_OTP_LOGIN_ENABLED=false;
            IS_SALESREP_ENABLED=false;
            IS_MOBILE_PUSH_NOTIFICATION_ENABLED=true;
            IS_SCANNED_XML_ENABLED=true;
            IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED=true;
            IS_SALES_REP_GLOBAL=false;
            IS_MSCALENDAR_VISIBLE_IN_UI=true;
            IS_KEYMANAGERPLUS_VISIBLE_IN_UI=true;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI=true;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI=true;
            IS_RECOMMENDED_TEMPLATE_ENABLED=true;
            IS_SOFTWARE_RECONCILE_ENABLED=true;
            IS_REDIS_CACHE_ENABLED=true;
            IS_ADSSP_INTEGRATION_ENABLED=true;
            IS_PRODUCT_IMAGES_ENABLED=true;
            IS_SOFTWARE_IMAGES_ENABLED=true;
            IS_JIRA_VISIBLE_IN_UI =true;
            IS_ZOOM_INTEGRATION_ENABLED=false;
            IS_SERVICECATALOG_GUIDEDTOUR_ENABLED=true;
            IS_DC_BUNDLED =true;
            IS_AUTO_ASSIGN_ACCOUNT_ENABLED=false;
            IS_WORKLOG_COUNT_ENABLED=false;
            IS_SSO_ENABLED=true;
            IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED=true;
            IS_SELF_MONITORING_SERVICE_ENABLED=true;
            IS_SGT_BASED_REPORTS_ENABLED=true;
            IS_ASSET_REPLENISHMENT_ENABLED=true;
            IS_SCAN_NOW_ENABLED=true;
            IS_UNAPPROVED_REQUESTER_ENABLED=false;
            IS_REQ_ADD_FIELDS_IN_SLA__ENABLED=false;
            IS_CHAT_PUSH_NOTIFICATION_ENABLED=true;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED=true;
            IS_SAML_ADDITIONAL_CLAIM_ENABLED=true;
            IS_ORG_ROLE_ENABLED_IN_REGION=true;
            IS_GLOBAL_VARIABLE_ENABLED=true;
            IS_FLOWAGENT_ENABLED=true;
            IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
            IS_SEARCH_ACROSS_ENABLED=true;
            IS_CTI_KBSHORTCUT_ENABLED=false;
            IS_ORGUSER_FEATURE_ENABLED=false;
            IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED=false;
            IS_ACCOUNT_GROUP_ENABLED = false;
            IS_FAFR_API_FOR_MOBILE_ENABLED=true;
            IS_LDAP_DOMAINBOX_ENABLED=false;
            NOTIFY_CSV_USER_IMPORT_FAILURE = false;
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * Calling this static method initializes the class first, so the flag values are already set
     * before it returns.
     */
    public static FeatureConfigurator getInstance() throws Exception {
        if (featureConfigurator == null) {
            featureConfigurator = new FeatureConfigurator();
        }

        return featureConfigurator;
    }

    /**
     * Builds a new JSONObject on every call and copies 24 flags into it. It then adds 3 more keys
     * only if isMSPOrSCP() returns true at call time, so a caller gets 27 keys on an MSP-or-SCP
     * build and 24 otherwise. The key strings mix upper and lower case, and some differ from their
     * field names. A reader of this JSON must use these exact strings, so renaming a key changes
     * the output even if the field keeps its name.
     */
    public JSONObject getFeaturesStatus() throws Exception {
        JSONObject statusJson = new JSONObject();
        // Example with the static block's values: on an MSP-license build,
        // req_props_in_task_enabled is true, IS_SITE_GROUP_BROADCAST_ENABLED is false and
        // backup_approver is true. On a build where isMSPOrSCP is false, all three are true.
        statusJson.put("req_props_in_task_enabled", IS_REQUEST_PROPS_IN_TASK_ENABLED);
        statusJson.put("IS_SITE_GROUP_BROADCAST_ENABLED", IS_SITE_GROUP_BROADCAST_ENABLED);
        statusJson.put("IS_OFFICE_365_ENABLED",IS_OFFICE_365_ENABLED);
        statusJson.put("IS_SOFTWARE_METERING_ENABLED",IS_SOFTWARE_METERING_ENABLED);
        statusJson.put("backup_approver", IS_BACKUP_APPROVER_ENABLED);
        statusJson.put("taa_online_techs", IS_TAA_ONLINE_TECHS_ENABLED);
        statusJson.put("apikey_gen_option", IS_APIKEY_GEN_OPTION_ENABLED);
        statusJson.put("user_groups_in_chat", IS_USER_GROUPS_ENABLED_IN_CHAT);
        statusJson.put("include_criteria_in_chat", IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT);
        statusJson.put("show_requester_pending_request_count", SHOW_REQUESTER_PENDING_REQUEST_COUNT);
        statusJson.put("is_zoho_assist_visible_in_ui", IS_ZOHO_ASSIST_VISIBLE_IN_UI);
        statusJson.put("is_zoom_visible_in_ui", IS_ZOOM_VISIBLE_IN_UI);
        statusJson.put("is_portal_usage_video_link_visible",IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE);
        statusJson.put("is_sms_notification_custom_trigger_enabled", IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED);
        statusJson.put("is_sc_tour_enabled",IS_SERVICECATALOG_GUIDEDTOUR_ENABLED);
        // The key reads is_dc_enabled, but the value comes from IS_DC_BUNDLED, which starts as
        // true only outside MSP-or-SCP.
        statusJson.put("is_dc_enabled",IS_DC_BUNDLED);
        statusJson.put("is_unapproved_requester_enabled",IS_UNAPPROVED_REQUESTER_ENABLED);
        statusJson.put("IS_SAML_ADDITIONAL_CLAIM_ENABLED",IS_SAML_ADDITIONAL_CLAIM_ENABLED);
        statusJson.put("is_search_across_enabled",IS_SEARCH_ACROSS_ENABLED);
        statusJson.put("is_account_group_enabled",IS_ACCOUNT_GROUP_ENABLED);
        statusJson.put("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED",IS_REQ_ADD_FIELDS_IN_SLA__ENABLED);
        statusJson.put("is_fafr_api_for_mobile_enabled",IS_FAFR_API_FOR_MOBILE_ENABLED);
        statusJson.put("is_org_role_enabled_in_region",IS_ORG_ROLE_ENABLED_IN_REGION);
        statusJson.put("is_ldap_domainbox_enabled",IS_LDAP_DOMAINBOX_ENABLED);
        // This condition is evaluated again on each call rather than taken from the static block,
        // so these three keys appear exactly when isMSPOrSCP() currently returns true. With the
        // static block's values, is_requesters_advisory_enabled is then false, while
        // is_worklog_count_enabled and is_cti_kbshortcut_enabled are true.
        if(ServiceDeskUtil.isMSPOrSCP()){
            statusJson.put("is_requesters_advisory_enabled",IS_REQUESTERS_ADVISORY_ENABLED);
            statusJson.put("is_worklog_count_enabled",IS_WORKLOG_COUNT_ENABLED);
            statusJson.put("is_cti_kbshortcut_enabled",IS_CTI_KBSHORTCUT_ENABLED);
        }
        // The object holds copies of primitive boolean values, so a caller may modify the returned
        // JSON without changing any flag.
        return statusJson;
    }
}
