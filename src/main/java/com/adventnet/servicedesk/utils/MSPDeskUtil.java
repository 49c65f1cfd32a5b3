package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MSP edition's desk utilities: the one-time passwords that an MSP login may use instead of a
 * password, kept per login name with their expiry time until used.
 */
public class MSPDeskUtil
{
    private static Map<String, Object[]> otpForLogin = new ConcurrentHashMap<String, Object[]>();

    /** The user of the login name that the OTP login form names, in the local domain. */
    public Long getUserIdForOTPLogin(String loginName) throws Exception
    {
        return AuthUtil.getUserId(loginName, "-");
    }

    /** The OTP's expiry time; 0 (long past) when the login has none. */
    public long getOTPExpiryTime(String loginName)
    {
        Object[] otp = otpForLogin.get(loginName);
        return otp == null ? 0L : (Long) otp[1];
    }

    public String getOTPforLogin(String loginName)
    {
        Object[] otp = otpForLogin.get(loginName);
        return otp == null ? null : (String) otp[0];
    }

    public void removeOTPforLogin(String loginName)
    {
        otpForLogin.remove(loginName);
    }

    /** Two-factor for admin operations is asked of the MSP's own administrators (SDAdmin). */
    public boolean isTFA_ApplicableforUser(Long userId)
    {
        try
        {
            return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Keeps only the default rule (OPERATION_TFA) among the access-rule settings ("data"). */
    public void retainDefaultAccessRuleOnlyForMSP(org.json.JSONObject accessRuleSettings)
    {
        org.json.JSONArray retained = new org.json.JSONArray();
        for (Object rule : accessRuleSettings.optJSONArray("data") == null ? new org.json.JSONArray() : accessRuleSettings.getJSONArray("data"))
        {
            if ("OPERATION_TFA".equals(((org.json.JSONObject) rule).optString("name")))
            {
                retained.put(rule);
            }
        }
        accessRuleSettings.put("data", retained);
    }
}
