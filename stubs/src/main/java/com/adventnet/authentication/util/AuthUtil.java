/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil
{
    /** The credential of the request the thread is serving. */
    private static final ThreadLocal<WritableCredential> CREDENTIAL = new ThreadLocal<>();

    /** Forgets the thread's credential at the end of a request. */
    public static void flushCredentials()
    {
        CREDENTIAL.remove();
    }

    /** The credential of the user the current request runs for; the security filter sets it. */
    public static WritableCredential getUserCredential()
    {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(WritableCredential credential)
    {
        CREDENTIAL.set(credential);
    }

    /** The user of a login name in a domain ("-" for local logins), or null when there is none. */
    public static Long getUserId(String loginName, String domainName) throws Exception
    {
        DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false)));
        return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "USER_ID") : null;
    }

    /**
     * The password as AaaPassword stores it: for "bcrypt" the bcrypt hash with the salt (a bcrypt
     * salt string), for another algorithm the hex digest of the password followed by the salt.
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) throws Exception
    {
        if ("bcrypt".equalsIgnoreCase(algorithm))
        {
            return BCrypt.hashpw(password, salt);
        }
        byte[] digest = MessageDigest.getInstance(algorithm).digest((password + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
