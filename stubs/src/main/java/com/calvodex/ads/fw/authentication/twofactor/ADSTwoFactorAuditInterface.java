/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's audit plug-in (ADSTFAConfig.AUDIT_CLASS): told of each second-factor check and of
 * each change of the two-factor configuration (AUDIT_NAME, STATUS and the operation's details).
 */
public interface ADSTwoFactorAuditInterface
{
    void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage);

    void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails);
}
