/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's two-factor operations behind the product's action. Each answers in JSON on the
 * response and returns the name of the forward to render (null when the answer is written), but
 * unspecified, which names the second-factor page ("TFALogin").
 * At login the pending user is the session's TFA_LOGIN_NAME/TFA_DOMAIN_NAME; a verified code
 * finishes the container login. Self-service and administration work for the logged-in user.
 */
public class ADSTwoFactorAPI
{
    private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorAPI.class.getName());
    private static final ADSTwoFactorAPI INSTANCE = new ADSTwoFactorAPI();
    private static final String STATUS = "ads.admin.logon_settings.tfa_settings.";
    public static final String MAIL_MODE = "TFA_MAIL_AUTHENTICATOR";
    public static final String BACKUP_MODE = "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR";
    /** The cookie of a browser the user chose to trust. */
    public static final String TRUST_COOKIE = "adstfatrust";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static ADSTwoFactorAPI getInstance()
    {
        return INSTANCE;
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response)
    {
        return "TFALogin";
    }

    /** Drops the pending login. */
    public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            session.invalidate();
        }
        return write(response, new JSONObject().put("IS_SUCCESS", true));
    }

    /** The pending user's mode and enrollment; the mail mode mails an enrolled user the code. */
    public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession();
        String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
        if (loginName == null)
        {
            return write(response, new JSONObject().put("IS_SUCCESS", false));
        }
        String mode = getMode(request, loginName, (String) session.getAttribute("TFA_DOMAIN_NAME"));
        session.setAttribute("ADS_TFA_MODE", mode);
        JSONObject details = MAIL_MODE.equals(mode) ? getMailHandler().getEnrollmentDetails(request) : new JSONObject();
        return write(response, details.put("MODE_NAME", mode));
    }

    /** Mails the pending user a new code (parameter mailId for a user not yet enrolled). */
    public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject result = getMailHandler().sendSecretCode(request, response, request.getParameter("mailId"));
        request.getSession().setAttribute("ADS_TFA_MAIL_ID", result.opt("MAIL_ID"));
        return write(response, result);
    }

    /**
     * Checks the typed code (parameter secretCode) of the pending user. A right one enrolls a new
     * user, trusts the browser when TRUST_BROWSER is true and finishes the login.
     */
    public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession();
        String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
        String domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
        String mode = session.getAttribute("ADS_TFA_MODE") != null ? (String) session.getAttribute("ADS_TFA_MODE") : request.getParameter("MODE_NAME");
        boolean verified = loginName != null && verify(loginName, domainName, mode, request.getParameter("secretCode"));
        audit(request, loginName, domainName, mode, verified);
        if (!verified)
        {
            return write(response, new JSONObject().put("IS_SUCCESS", false).put("MESSAGE", "ads.login.twofactor.invalid_secret_code"));
        }
        if (MAIL_MODE.equals(mode) && !ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, mode).getBoolean("IS_ENROLLED"))
        {
            enroll(loginName, domainName, mode, (String) session.getAttribute("ADS_TFA_MAIL_ID"));
        }
        if ("true".equals(request.getParameter("TRUST_BROWSER")))
        {
            trustBrowser(request, response, loginName, domainName);
        }
        Map<Long, Object> factors = (Map<Long, Object>) session.getAttribute("MULTI_FACTOR_AUTH");
        factors.put(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH, new JSONObject().put("IS_AUTHENTICATED", true));
        String ticket = UUID.randomUUID().toString();
        session.setAttribute(ADSAuthenticator.SECOND_FACTOR_TICKET, ticket);
        ADSAuthenticator.setRequest(request);
        try
        {
            request.login(loginName, ticket);
        }
        catch (ServletException e)
        {
            LOGGER.log(Level.INFO, "Login of " + loginName + " not finished", e);
            return write(response, new JSONObject().put("IS_SUCCESS", false));
        }
        finally
        {
            ADSAuthenticator.setRequest(null);
        }
        return write(response, new JSONObject().put("IS_SUCCESS", true).put("REDIRECT_URL", request.getContextPath() + "/HomePage.do"));
    }

    /** Whether the browser's trust cookie is one the user saved. */
    public static boolean isTrustedBrowser(HttpServletRequest request, String loginName, String domainName) throws Exception
    {
        String token = null;
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies())
        {
            token = TRUST_COOKIE.equals(cookie.getName()) ? cookie.getValue() : token;
        }
        return token != null && DataAccess.get("ADSTFATrust", userCriteria("ADSTFATrust", loginName, domainName)
                .and(new Criteria(Column.getColumn("ADSTFATrust", "TRUST_TOKEN"), token, QueryConstants.EQUAL))).containsTable("ADSTFATrust");
    }

    /** The configuration, with the product's mail template macros. */
    public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject config = ADSTwoFactorHandler.getTwoFactorAuthConfig();
            Object plugin = ADSTwoFactorHandler.getAuditHandler();
            if (plugin instanceof ADSTwoFactorInterface)
            {
                config.put("MACRO_ATTRIBUTES", ((ADSTwoFactorInterface) plugin).getMacroAttributes());
            }
            return write(response, config);
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Saves one mode (REQUEST_PARAMS.TFA_MODE_CONFIG: MODE_NAME, IS_ENABLED, PARAMS). */
    public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, Object unused)
    {
        try
        {
            String before = ADSTwoFactorHandler.getTwoFactorAuthConfig().toString();
            JSONObject config = new JSONObject(requestParams.getJSONObject("REQUEST_PARAMS").getString("TFA_MODE_CONFIG"));
            String mode = config.getString("MODE_NAME");
            boolean enabled = config.getBoolean("IS_ENABLED");
            DataObject modeDO = DataAccess.get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), mode, QueryConstants.EQUAL));
            Row modeRow = modeDO.getFirstRow("ADSTFAProviderModes");
            modeRow.set("ENABLED", enabled);
            modeDO.updateRow(modeRow);
            DataAccess.update(modeDO);
            JSONObject params = config.optJSONObject("PARAMS") == null ? new JSONObject() : config.getJSONObject("PARAMS");
            for (String name : params.keySet())
            {
                Criteria crit = new Criteria(Column.getColumn("ADSTFAModeParams", "MODE_ID"), modeRow.get("MODE_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ADSTFAModeParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
                DataAccess.delete(crit);
                Row param = new Row("ADSTFAModeParams");
                param.set("MODE_ID", modeRow.get("MODE_ID"));
                param.set("PARAM_NAME", name);
                param.set("PARAM_VALUE", params.getString(name));
                WritableDataObject added = new WritableDataObject();
                added.addRow(param);
                DataAccess.add(added);
            }
            String status = STATUS + "settings_saved_successfully";
            if (ADSTwoFactorHandler.isTwoFactorAuthEnabled() && !ADSTwoFactorHandler.isTwoFactorModeEnabled())
            {
                ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
                status = STATUS + "settings_saved_alert_enable_atleast_one_mode";
            }
            auditConfig(request, new JSONObject().put("AUDIT_NAME", "SaveTwoFactorConfig").put("STATUS", status).put("MODE_NAME", mode)
                    .put("IS_ENABLED", enabled).put("PRE_UPDATE_TFA_AUTH_CONFIG", before));
            return write(response, new JSONObject().put("IS_SUCCESS", true).put("STATUS", status));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Switches two-factor authentication on or off (parameter IS_ENABLE). */
    public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response)
    {
        boolean enable = Boolean.parseBoolean(request.getParameter("IS_ENABLE"));
        String status;
        try
        {
            status = STATUS + (!enable ? "disable_success" : ADSTwoFactorHandler.isTwoFactorModeEnabled() ? "enable_success" : "enable_atleast_one_config");
            ADSTwoFactorHandler.setTwoFactorConfigStatus(enable);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Two-factor setting not changed", e);
            status = STATUS + (enable ? "enable_failed" : "disable_failed");
        }
        auditConfig(request, new JSONObject().put("AUDIT_NAME", "EnableDisableTwoFactorConfig").put("STATUS", status).put("IS_ENABLE", enable));
        return write(response, new JSONObject().put("IS_SUCCESS", !status.endsWith("failed")).put("STATUS", status));
    }

    /** The enrolled users: USER_ID, LOGIN_NAME, DOMAIN_NAME, MODE_NAME, ATTRIBUTE_VALUE. */
    public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTFAUserEnrollment"));
            query.addJoin(new Join("ADSTFAUserEnrollment", "ADSTFAProviderModes", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, QueryConstants.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSTFAUserEnrollment", "*"));
            query.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
            DataObject enrollments = DataAccess.get(query);
            JSONArray users = new JSONArray();
            Iterator<Row> rows = enrollments.getRows("ADSTFAUserEnrollment");
            while (rows.hasNext())
            {
                Row row = rows.next();
                users.put(new JSONObject().put("USER_ID", AuthUtil.getUserId(row.getString("LOGIN_NAME"), row.getString("DOMAIN_NAME")))
                        .put("LOGIN_NAME", row.getString("LOGIN_NAME")).put("DOMAIN_NAME", row.getString("DOMAIN_NAME"))
                        .put("MODE_NAME", enrollments.getValue("ADSTFAProviderModes", "MODE_NAME", new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), row.get("MODE_ID"), QueryConstants.EQUAL)))
                        .put("ATTRIBUTE_VALUE", row.getString("ATTRIBUTE_VALUE")));
            }
            return write(response, new JSONObject().put("USER_ENROLLMENT_LIST", users));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Drops the enrollments of the users (parameter USER_IDS, a JSON array of user ids). */
    public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONArray userIds = new JSONArray(request.getParameter("USER_IDS"));
            ADSTwoFactorHandler.deleteUserEnrollment(userIds);
            String status = STATUS + "user_details_deleted_successfully";
            auditConfig(request, new JSONObject().put("AUDIT_NAME", "DeleteEnrolledUsers").put("STATUS", status).put("DELETE_USER_IDS", userIds));
            return write(response, new JSONObject().put("IS_SUCCESS", true).put("STATUS", status));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** For the logged-in user: whether two-factor is on, the modes to choose from, the user's enrollment. */
    public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = selfEnrollment(request);
            return write(response, new JSONObject().put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled())
                    .put("TFA_CONFIG_LIST", ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig())
                    .put("USER_DETAILS", ADSTwoFactorHandler.getTwoFactorAuthUserDetails(user.getLoginName(), user.getDomainName())));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            selfEnrollment(request);
            return write(response, getMailHandler().getEnrollmentDetails(request));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Mails the logged-in user a code to the address to enroll (parameter mailId). */
    public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        selfEnrollment(request);
        JSONObject result = getMailHandler().sendSecretCode(request, response, request.getParameter("mailId"));
        request.getSession().setAttribute("ADS_TFA_MAIL_ID", result.opt("MAIL_ID"));
        return write(response, result);
    }

    /** A right code (parameter secretCode) enrolls the logged-in user with the address it went to. */
    public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WritableCredential user = selfEnrollment(request);
        boolean verified = verify(user.getLoginName(), user.getDomainName(), MAIL_MODE, request.getParameter("secretCode"));
        if (verified)
        {
            ADSTwoFactorHandler.deleteUserEnrollment(new JSONArray().put(user.getUserId()));
            enroll(user.getLoginName(), user.getDomainName(), MAIL_MODE, (String) request.getSession().getAttribute("ADS_TFA_MAIL_ID"));
        }
        return write(response, new JSONObject().put("IS_SUCCESS", verified));
    }

    /** The logged-in user's trusted browsers: TRUST_ID, BROWSER, CREATEDTIME. */
    public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = AuthUtil.getUserCredential();
            JSONArray browsers = new JSONArray();
            Iterator<Row> rows = DataAccess.get("ADSTFATrust", userCriteria("ADSTFATrust", user.getLoginName(), user.getDomainName())).getRows("ADSTFATrust");
            while (rows.hasNext())
            {
                Row row = rows.next();
                browsers.put(new JSONObject().put("TRUST_ID", row.get("TRUST_ID")).put("BROWSER", row.get("BROWSER")).put("CREATEDTIME", row.get("CREATEDTIME")));
            }
            return write(response, new JSONObject().put("TRUSTED_BROWSERS", browsers));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Forgets one of the logged-in user's trusted browsers (parameter TRUST_ID). */
    public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = AuthUtil.getUserCredential();
            int deleted = DataAccess.delete(userCriteria("ADSTFATrust", user.getLoginName(), user.getDomainName())
                    .and(new Criteria(Column.getColumn("ADSTFATrust", "TRUST_ID"), Long.valueOf(request.getParameter("TRUST_ID")), QueryConstants.EQUAL)));
            return write(response, new JSONObject().put("IS_SUCCESS", deleted > 0));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** The logged-in user's unused backup codes. */
    public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = AuthUtil.getUserCredential();
            return write(response, new JSONObject().put("BACKUP_CODES", getBackupCodes(user)));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** Replaces the logged-in user's backup codes with ten new ones and enrolls the user in them. */
    public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = AuthUtil.getUserCredential();
            Criteria mine = userCriteria("ADSTFABackupVerificationCode", user.getLoginName(), user.getDomainName());
            DataAccess.delete(mine);
            WritableDataObject codes = new WritableDataObject();
            for (int i = 0; i < 10; i++)
            {
                Row code = userRow("ADSTFABackupVerificationCode", user.getLoginName(), user.getDomainName());
                code.set("VERIFICATION_CODE", String.format("%08d", RANDOM.nextInt(100000000)));
                codes.addRow(code);
            }
            if (!DataAccess.get("ADSTFABVCUserEnrollement", userCriteria("ADSTFABVCUserEnrollement", user.getLoginName(), user.getDomainName())).containsTable("ADSTFABVCUserEnrollement"))
            {
                codes.addRow(userRow("ADSTFABVCUserEnrollement", user.getLoginName(), user.getDomainName()));
            }
            DataAccess.add(codes);
            return write(response, new JSONObject().put("BACKUP_CODES", getBackupCodes(user)));
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    /** The logged-in user's backup codes as a text file to download. */
    public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            WritableCredential user = AuthUtil.getUserCredential();
            JSONArray codes = getBackupCodes(user);
            auditConfig(request, new JSONObject().put("AUDIT_NAME", "ExportBackupVerificationCode").put("STATUS", STATUS + "export_success"));
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"BackupVerificationCodes.txt\"");
            for (int i = 0; i < codes.length(); i++)
            {
                response.getWriter().println(codes.getString(i));
            }
            response.flushBuffer();
            return null;
        }
        catch (Exception e)
        {
            return fail(response, e);
        }
    }

    private static JSONArray getBackupCodes(WritableCredential user) throws Exception
    {
        JSONArray codes = new JSONArray();
        Iterator<Row> rows = DataAccess.get("ADSTFABackupVerificationCode", userCriteria("ADSTFABackupVerificationCode", user.getLoginName(), user.getDomainName())).getRows("ADSTFABackupVerificationCode");
        while (rows.hasNext())
        {
            codes.put(rows.next().getString("VERIFICATION_CODE"));
        }
        return codes;
    }

    /** The typed code of the mode: the mailed one, or an unused backup code (used up). */
    private static boolean verify(String loginName, String domainName, String mode, String code) throws Exception
    {
        if (BACKUP_MODE.equals(mode))
        {
            return code != null && DataAccess.delete(userCriteria("ADSTFABackupVerificationCode", loginName, domainName)
                    .and(new Criteria(Column.getColumn("ADSTFABackupVerificationCode", "VERIFICATION_CODE"), code.trim(), QueryConstants.EQUAL))) > 0;
        }
        return ADSMailAuthenticator.verifyKey(loginName, domainName, code, mode);
    }

    /** Parameter MODE_NAME, else the user's mode, else the first enabled mode. */
    private static String getMode(HttpServletRequest request, String loginName, String domainName) throws Exception
    {
        if (request.getParameter("MODE_NAME") != null)
        {
            return request.getParameter("MODE_NAME");
        }
        JSONObject user = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
        if (user.has("PAMMODULE_NAME"))
        {
            return user.getString("PAMMODULE_NAME");
        }
        JSONArray modes = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
        return modes.isEmpty() ? null : modes.getJSONObject(0).getString("MODE_NAME");
    }

    private static ADSMailAuthenticator getMailHandler() throws Exception
    {
        return (ADSMailAuthenticator) ADSTwoFactorHandler.getModeHandler(MAIL_MODE);
    }

    /** The logged-in user, whom the mail mode then serves as in self-enrollment (ADS_SESSION_LOGIN_ID). */
    private static WritableCredential selfEnrollment(HttpServletRequest request)
    {
        WritableCredential user = AuthUtil.getUserCredential();
        request.getSession().setAttribute("ADS_SESSION_LOGIN_ID", user.getLoginId());
        return user;
    }

    private static void enroll(String loginName, String domainName, String mode, String attributeValue) throws Exception
    {
        Row row = userRow("ADSTFAUserEnrollment", loginName, domainName);
        row.set("MODE_ID", DataAccess.get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), mode, QueryConstants.EQUAL))
                .getFirstValue("ADSTFAProviderModes", "MODE_ID"));
        row.set("ATTRIBUTE_VALUE", attributeValue);
        WritableDataObject added = new WritableDataObject();
        added.addRow(row);
        DataAccess.add(added);
    }

    private static void trustBrowser(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception
    {
        String token = UUID.randomUUID().toString();
        Row row = userRow("ADSTFATrust", loginName, domainName);
        row.set("TRUST_TOKEN", token);
        row.set("BROWSER", request.getHeader("User-Agent"));
        row.set("CREATEDTIME", System.currentTimeMillis());
        WritableDataObject added = new WritableDataObject();
        added.addRow(row);
        DataAccess.add(added);
        Cookie cookie = new Cookie(TRUST_COOKIE, token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(30 * 24 * 3600);
        response.addCookie(cookie);
    }

    private static Row userRow(String table, String loginName, String domainName)
    {
        Row row = new Row(table);
        row.set("LOGIN_NAME", loginName);
        row.set("DOMAIN_NAME", domainName == null ? null : domainName.toUpperCase());
        return row;
    }

    private static Criteria userCriteria(String table, String loginName, String domainName)
    {
        return new Criteria(Column.getColumn(table, "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    private static void audit(HttpServletRequest request, String loginName, String domainName, String mode, boolean isSuccess)
    {
        try
        {
            Object plugin = ADSTwoFactorHandler.getAuditHandler();
            if (plugin instanceof ADSTwoFactorAuditInterface)
            {
                ((ADSTwoFactorAuditInterface) plugin).updateAuditDetails(request, loginName, domainName, mode, isSuccess, isSuccess ? "verified" : "invalid code");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Second factor of " + loginName + " not audited", e);
        }
    }

    private static void auditConfig(HttpServletRequest request, JSONObject details)
    {
        try
        {
            Object plugin = ADSTwoFactorHandler.getAuditHandler();
            WritableCredential user = AuthUtil.getUserCredential();
            if (plugin instanceof ADSTwoFactorAuditInterface)
            {
                ((ADSTwoFactorAuditInterface) plugin).updateConfigAuditDetails(request, user == null ? null : user.getLoginName(), user == null ? null : user.getDomainName(), details);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Two-factor change not audited", e);
        }
    }

    private static String write(HttpServletResponse response, JSONObject json)
    {
        try
        {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(json.toString());
            response.flushBuffer();
        }
        catch (IOException e)
        {
            LOGGER.log(Level.INFO, "Answer not written", e);
        }
        return null;
    }

    private static String fail(HttpServletResponse response, Exception e)
    {
        LOGGER.log(Level.WARNING, "Two-factor operation failed", e);
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return write(response, new JSONObject().put("IS_SUCCESS", false));
    }
}
