package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.SDPAPIException;

import javax.servlet.http.HttpServletRequest;

/**
 * An API call passes with the logged-in user of its session, or with a user's API key (the
 * "authtoken" header or the TECHNICIAN_KEY parameter) that APIKeyDetails holds and that has not
 * expired; the call then runs as that user.
 */
public class SDPAPIAuthenticationUtil
{
    public static void authenticateAPICall(HttpServletRequest request) throws Exception
    {
        if (request.getUserPrincipal() != null)
        {
            return;
        }
        String key = request.getHeader("authtoken") != null ? request.getHeader("authtoken") : request.getParameter("TECHNICIAN_KEY");
        if (key == null)
        {
            throw new SDPAPIException("sdp.api.authentication.required", null, 401, "authtoken");
        }
        DataObject keys = DataAccess.get("APIKeyDetails", new Criteria(Column.getColumn("APIKeyDetails", "APIKEY"), key, QueryConstants.EQUAL));
        if (!keys.containsTable("APIKeyDetails"))
        {
            throw new SDPAPIException("sdp.api.authentication.invalid_key", null, 401, "authtoken");
        }
        Long expiry = keys.getFirstRow("APIKeyDetails").getLong("EXPIRYTIME");
        if (expiry != null && expiry > 0 && expiry < System.currentTimeMillis())
        {
            throw new SDPAPIException("sdp.api.authentication.expired_key", null, 401, "authtoken");
        }
        WritableCredential credential = new WritableCredential();
        credential.setUserId(keys.getFirstRow("APIKeyDetails").getLong("USERID"));
        AuthUtil.setUserCredential(credential);
    }
}
