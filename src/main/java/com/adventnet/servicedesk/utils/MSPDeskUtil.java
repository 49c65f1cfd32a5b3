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
}
