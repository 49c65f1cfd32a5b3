/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The mail mode (TFA_MAIL_AUTHENTICATOR). The product's subclass (ADSTFAProviderModes.HANDLER_CLASS)
 * mails the code; this class makes the codes and keeps the one each user is expected to type, until
 * it is typed.
 */
public abstract class ADSMailAuthenticator
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> KEYS = new ConcurrentHashMap<String, String>();

    /** The enrollment state of the pending (or, in self-enrollment, the logged-in) user; mails a code to an enrolled one. */
    public abstract JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception;

    /** Mails a new code to the address; IS_SUCCESS, MESSAGE, MAIL_ID. */
    public abstract JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId);

    /** A six-digit code. */
    public static String generateVerificationCode()
    {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** Keeps the code the user is to type for the mode; a new code replaces the old one. */
    public void putKey(String loginName, String domainName, String code, String secret, String modeName)
    {
        KEYS.put(key(loginName, domainName, modeName), code);
    }

    /** Whether the typed code is the one kept for the user; a matching code is used up. */
    public static boolean verifyKey(String loginName, String domainName, String typedCode, String modeName)
    {
        String key = key(loginName, domainName, modeName);
        String expected = KEYS.get(key);
        if (typedCode == null || typedCode.isEmpty() || !typedCode.trim().equals(expected))
        {
            return false;
        }
        KEYS.remove(key);
        return true;
    }

    private static String key(String loginName, String domainName, String modeName)
    {
        return String.valueOf(loginName).toLowerCase() + "\n" + String.valueOf(domainName).toUpperCase() + "\n" + modeName;
    }
}
