/*
 * Gets an access token by sending a refresh-token grant as a POST through IntegCommonUtil and
 * reading access_token from the JSON reply. Callers use the one instance from getInstance.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * OAuth with the reporting server's accounts server.
 */
public class AplusQSUtil
{
    private static final AplusQSUtil APLUS_QS_UTIL = new AplusQSUtil();

    public static AplusQSUtil getInstance()
    {
        return APLUS_QS_UTIL;
    }

    /** Exchanges the refresh token for an access token at the accounts server's token URL. */
    public String getZohoAccessToken(String accountsUrl, String clientId, String clientSecret, String refreshToken, String scope) throws Exception
    {
        // The token path comes from the tool parameters when set there, and otherwise from
        // OAUTHTOKENURL_VALUE. Either way it is appended directly onto accountsUrl.
        String tokenPath = ConfigurationInterface.getInstance().getToolParamsProperty(ZRMEHandlerConstant.OAUTHTOKENURL);
        HashMap request = new HashMap();
        request.put("requestType", "POST");
        // Each parameter is URL-encoded as UTF-8, so characters such as + or / reach the server
        // intact. All parameters travel in the query string, and no body is sent.
        request.put("url", accountsUrl + (tokenPath != null ? tokenPath : ZRMEHandlerConstant.OAUTHTOKENURL_VALUE) + "?grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                + "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8"));
        JSONObject response = new JSONObject((String) IntegCommonUtil.getInstance().getResponseObject(request));
        // An error status still returns its body as text, so a reply without access_token becomes
        // an exception that carries the reply.
        if (!response.has("access_token"))
        {
            throw new Exception("No access token from the accounts server: " + response);
        }
        return response.getString("access_token");
    }
}
