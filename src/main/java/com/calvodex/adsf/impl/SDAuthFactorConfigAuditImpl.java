/*
 * Turns two-factor configuration audit events into admin audit history entries, then reconciles
 * portal access rules with whether two-factor mode is on. updateConfigAuditDetails branches on
 * AUDIT_NAME. The enable/disable, enrolled-user deletion and mode-save branches each build
 * FieldDiff old/new pairs plus a paramMap, and failed statuses return early. Backup code export is
 * logged as file IO instead. Diffs go to AdminAuditHistoryUtil only when at least one exists, and
 * the thread-local isCommonNotification flag stays true for the whole call, being reset in
 * finally. getMacroAttributes localizes a fixed list of macro labels for the current user's
 * locale.
 */
package com.calvodex.adsf.impl;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl implements ADSTwoFactorAuditInterface, ADSTwoFactorInterface {
	private static Logger logger = Logger.getLogger(SDAuthFactorConfigAuditImpl.class.getName());

	/**
	 * Each entry pairs a server-side attribute name with a resource-bundle key; getMacroAttributes
	 * replaces the key with its localized text.
	 */
	private static final String MACRO_ATTRIBUTES = "[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"sdp.inventory.csvimport.username\"},{\"SERVER_VALUE\":\"secretCode\",\"CLIENT_VALUE\":\"secret.code\"},{\"SERVER_VALUE\":\"domainName\",\"CLIENT_VALUE\":\"sdp.inventory.newDomain.domainName\"}]";

	/**
	 * Per-login audit events are ignored here; only configuration changes are recorded, by
	 * updateConfigAuditDetails.
	 */
	@Override
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage) {
	}

	@Override
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) {
		try {
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			// Set before any work so code run during auditing sees it; the finally block resets it
			// even on early return or exception.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true"); // No I18N
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			// Prefills paramMap with shared two-factor context; each branch then adds its
			// operation and any other keys.
			SDTFAUtil.getInstance().populateParamMapForGlobalTFA(paramMap);
			String oldValue = null;
			String newValue = null;
			String fieldOrColName = null;
			if (auditDetails.get("AUDIT_NAME").equals("EnableDisableTwoFactorConfig")) { // No I18N

				// Only a disable failure returns early here; other statuses fall through to the
				// IS_ENABLE checks.
				if (((String) auditDetails.get("STATUS")).endsWith("disable_failed")) { // No I18N
					return; //failed case, not to be considered
				}
				paramMap.put("operation", "edit");
				// The enable_atleast_one_config case gets a marker new value that is handled below
				// by turning the stored config status off instead of recording a diff.
				if (auditDetails.get("IS_ENABLE") == Boolean.TRUE) {
					if (((String) auditDetails.get("STATUS")).endsWith("enable_success")) {
						oldValue = "disabled"; // No I18N
						newValue = "enabled"; // No I18N
					} else if (((String) auditDetails.get("STATUS")).endsWith("enable_atleast_one_config")) {
						oldValue = "disabled"; // No I18N
						newValue = "enabled (MODES NOT ENABLED)"; // No I18N
					}
				} else if (auditDetails.get("IS_ENABLE") == Boolean.FALSE) {
					oldValue = "enabled"; // No I18N
					newValue = "disabled"; // No I18N
				}
				fieldOrColName = "two_factor_authentication"; // No I18N
			} else if (auditDetails.get("AUDIT_NAME").equals("DeleteEnrolledUsers")) { // No I18N
				// Any status not ending in user_details_deleted_successfully is treated as failed;
				// the deleted IDs become the current value with an empty previous value, e.g.
				// DELETED_USER_IDS: [5,7].
				if (((String) auditDetails.get("STATUS")).endsWith("user_details_deleted_successfully") == false) { // No I18N
					return; //failed case, not to be considered
				}
				JSONArray userIds = auditDetails.getJSONArray("DELETE_USER_IDS");
				oldValue = "DELETED_USER_IDS: " + userIds.toString(); // No I18N
				paramMap.put("operation", "delete"); // No I18N
				paramMap.put("deletedColumnName", "USER_ENROLLMENT_DELETION");
				paramMap.put("currentValue", oldValue); // No I18N
				paramMap.put("previousValue", ""); // No I18N
				fieldDiffArrayList.add(new FieldDiff("USER_ENROLLMENT_DELETION", "", oldValue)); // No I18N
			} else if (auditDetails.get("AUDIT_NAME").equals("SaveTwoFactorConfig")) { // No I18N
				paramMap.put("operation", "edit"); // No I18N
				// Both a plain save and a save that alerts that all modes are off proceed; the
				// alert case shows up in the mode's new value further down.
				if ((((String) auditDetails.get("STATUS")).endsWith("settings_saved_successfully") == false && (((String) auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode") == false))) { // No I18N
					return; //failed case, not to be considered

				}
				// The pre-update config arrives as a JSON string; the saved mode's previous
				// IS_ENABLED is found by MODE_NAME and stays false when the mode is absent.
				JSONObject oldTFAConfig = new JSONObject(auditDetails.getString("PRE_UPDATE_TFA_AUTH_CONFIG")); // No I18N
				JSONArray tfa_config_list = oldTFAConfig.getJSONArray("TFA_CONFIG_LIST"); // No I18N
				Boolean oldIsEnabledStatus = false;
				for (int i = 0; i < tfa_config_list.length(); i++) {
					if (tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals(auditDetails.get("MODE_NAME"))) {
						oldIsEnabledStatus = tfa_config_list.getJSONObject(i).getBoolean("IS_ENABLED");
						break;
					}
				}
				// For the mail mode, the new templates come from TFA_MODE_CONFIG in the multipart
				// request, and each of the four text fields that differs from the stored PARAMS
				// gets its own diff; a missing key throws, and the outer catch abandons the whole
				// audit.
				if (auditDetails.get("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) { // No I18N
					JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
					JSONObject config = new JSONObject(requestParams.getJSONObject("REQUEST_PARAMS").getString("TFA_MODE_CONFIG")); // No I18N
					JSONObject params = config.getJSONObject("PARAMS"); // No I18N
					String description = params.getString("MESSAGE"); // No I18N
					String subject = params.getString("SUBJECT"); // No I18N
					String descriptionSensitiveResources = params.getString("MESSAGE_SENSITIVE_RESOURCES"); // No I18N
					String subjectSensitiveResources = params.getString("SUBJECT_SENSITIVE_RESOURCES"); // No I18N
					String oldDescription = null;
					String oldSubject = null;
					String oldDescriptionSensitiveResources = null;
					String oldSubjectSensitiveResources = null;
					for (int i = 0; i < tfa_config_list.length(); i++) {
						if (tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) { // No I18N
							oldDescription = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE"); // No I18N
							if (!(oldDescription.equals(description))) {
								fieldDiffArrayList.add(new FieldDiff("description", oldDescription, description)); // No I18N
							}
							oldSubject = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT"); // No I18N
							if (!(oldSubject.equals(subject))) {
								fieldDiffArrayList.add(new FieldDiff("subject", oldSubject, subject)); // No I18N
							}
							oldDescriptionSensitiveResources = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE_SENSITIVE_RESOURCES"); // No I18N
							if (!(oldDescriptionSensitiveResources.equals(descriptionSensitiveResources))) {
								fieldDiffArrayList.add(new FieldDiff("description_sensitive_resources", oldDescriptionSensitiveResources, descriptionSensitiveResources)); // No I18N
							}
							oldSubjectSensitiveResources = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT_SENSITIVE_RESOURCES"); // No I18N
							if (!(oldSubjectSensitiveResources.equals(subjectSensitiveResources))) {
								fieldDiffArrayList.add(new FieldDiff("subject_sensitive_resources", oldSubjectSensitiveResources, subjectSensitiveResources)); // No I18N
							}
							break;
						}
					}
				}
				// The Boolean unboxes for the comparison; only a change of the mode's enabled flag
				// adds a row named after the lowercased mode, e.g. TFA_MAIL_AUTHENTICATOR becomes
				// tfa_mail_authenticator.
				if (oldIsEnabledStatus != auditDetails.getBoolean("IS_ENABLED")) {
					if (auditDetails.get("IS_ENABLED") == Boolean.FALSE) { // No I18N
						oldValue = "enabled"; // No I18N
						if (((String) auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode")) {
							newValue = "disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED"; // No I18N
						} else {
							newValue = "disabled"; // No I18N
						}
					} else if (auditDetails.get("IS_ENABLED") == Boolean.TRUE) { // No I18N
						oldValue = "disabled"; // No I18N
						newValue = "enabled"; // No I18N
					}
					fieldOrColName = ((String) auditDetails.get("MODE_NAME")).toLowerCase(); // No I18N
				}
			} else if (auditDetails.get("AUDIT_NAME").equals("ExportBackupVerificationCode")) {
				// Export writes no audit diff; it is logged as a file IO event with the current
				// user and client IP, then falls through to access-rule reconciliation.
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "BackupVerificationCode for " + domainName + "\\" + loginName, null, "ADSTFABackupVerificationCode.VERIFICATION_CODE", ServiceDeskUtil.getInstance().getUserId(), "tfa", SDPAPIUtil.getClientIP(request), false); //No I18N
			} else {
				// Other audit names return without touching access rules.
				return; // Unwanted sub case
			}
			// Only the enable/disable and mode-toggle branches set fieldOrColName; both sides of
			// the comparison are the same string literal, so the marker case sets the config
			// status off and records nothing.
			if (fieldOrColName != null) {
				if (newValue != "enabled (MODES NOT ENABLED)") {
					fieldDiffArrayList.add(new FieldDiff(fieldOrColName, oldValue, newValue));
				} else {
					ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
				}
			}
			// Nothing is written when no field changed, e.g. a save with identical templates and
			// an unchanged enabled flag.
			if (fieldDiffArrayList.size() != 0) {
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
			// Runs on every path that did not return early: with two-factor mode off, all portal
			// access rules are deleted; otherwise the rules are checked against the factor config.
			if (!ADSTwoFactorHandler.isTwoFactorModeEnabled()) {
				MFAConfigurationUtil.deleteAllPortalAccessRules();
			} else {
				MFAConfigurationUtil.checkProperAccessRuleVsAuthnFactorConfig();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false"); // No I18N
		}
	}

	@Override
	public JSONArray getMacroAttributes() throws Exception {
		// The constant is parsed again on each call, so the localized values put into these
		// objects never carry over between calls.
		JSONArray staticMacros = new JSONArray(MACRO_ATTRIBUTES);
		for (int i = 0; i < staticMacros.length(); i++) {
			JSONObject macro = staticMacros.getJSONObject(i);
			// The locale comes from the thread-local user ID; any lookup failure propagates, since
			// this method declares Exception.
			macro.put("CLIENT_VALUE", ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId())).getString(macro.getString("CLIENT_VALUE"))); //No I18N
		}
		return staticMacros;
	}
}
