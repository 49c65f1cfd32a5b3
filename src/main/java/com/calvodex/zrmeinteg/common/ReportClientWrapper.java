/*
 * Builds and caches one ReportClient per helpdesk ID from that helpdesk's settings.
 * getReportClient looks up the current helpdesk in the shared clients map. On a miss it takes the
 * auth-token path when no CREDENTIALID is set. Otherwise it fetches the OAuth credential from the
 * platform binding and trades its refresh token for an access token. Both paths end in the
 * four-argument initializeReportClient, which resolves the proxy, builds the client and stores it
 * under the current helpdesk, so later calls for that helpdesk reuse it.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one reporting-server client per helpdesk, made from that helpdesk's settings: an auth
 * token key, or an OAuth credential whose refresh token is exchanged for an access token.
 */
public class ReportClientWrapper
{
    private static final ReportClientWrapper CLIENT_WRAPPER = new ReportClientWrapper();

    /**
     * Keyed by getCurrentHelpdeskID. It is a plain HashMap, and it is read and written only inside
     * the synchronized getReportClient and four-argument initializeReportClient.
     */
    private final Map<Long, ReportClient> clients = new HashMap<>();

    public static ReportClientWrapper getInstance()
    {
        return CLIENT_WRAPPER;
    }

    public synchronized ReportClient getReportClient() throws Exception
    {
        ReportClient reportClient = clients.get(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
        if (reportClient == null)
        {
            HashMap config = ConfigurationInterface.getInstance().getConfiguredValues();
            // A missing USEPROXY setting parses as false, so no proxy is used.
            boolean useProxy = Boolean.parseBoolean((String) config.get(ZRMEHandlerConstant.USEPROXY));
            if (config.get(ZRMEHandlerConstant.CREDENTIALID) == null)
            {
                reportClient = initializeReportClient((String) config.get(ZRMEHandlerConstant.ATKEY), (String) config.get(ZRMEHandlerConstant.URL), (String) config.get(ZRMEHandlerConstant.ACCOUNTS_URL), useProxy);
            }
            else
            {
                // Passing true asks the binding to include the refresh token. getString throws if
                // CLIENTID, CLIENTSECRET or REFRESHTOKEN is absent from the result.
                JSONObject credentials = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZROauthCredentials(config.get(ZRMEHandlerConstant.CREDENTIALID), true);
                reportClient = initializeReportClient(credentials.getString(ZRMEHandlerConstant.CLIENTID), credentials.getString(ZRMEHandlerConstant.CLIENTSECRET), credentials.getString(ZRMEHandlerConstant.REFRESHTOKEN), (String) config.get(ZRMEHandlerConstant.URL), (String) config.get(ZRMEHandlerConstant.ACCOUNTS_URL), useProxy);
            }
        }
        return reportClient;
    }

    public synchronized ReportClient initializeReportClient(String atKey, String url, String accountsUrl, boolean useProxy) throws Exception
    {
        Proxy proxy = Proxy.NO_PROXY;
        // Proxy details are asked for only when useProxy is set, and a null answer from the
        // binding also leaves NO_PROXY in place.
        HashMap proxyDetails = useProxy ? ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getProxyDetails() : null;
        if (proxyDetails != null)
        {
            // PORT goes through String.valueOf, so it may be stored as a number or as text: 8080
            // and "8080" both give port 8080, while a non-numeric value throws
            // NumberFormatException.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxyDetails.get("HOST"), Integer.parseInt(String.valueOf(proxyDetails.get("PORT")))));
        }
        ReportClient reportClient = new ReportClient(url, atKey, proxy);
        // Replaces any client already stored for the helpdesk, so calling this method directly
        // rebuilds that helpdesk's client.
        clients.put(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID(), reportClient);
        return reportClient;
    }

    public ReportClient initializeReportClient(String clientId, String clientSecret, String refreshToken, String url, String accountsUrl, boolean useProxy) throws Exception
    {
        // The scope follows the ZROP setting: APLUS_OAUTHSCOPE_VALUE when it reads true,
        // OAUTHSCOPE_VALUE otherwise.
        String scope = ConfigurationInterface.getInstance().isZROP() ? ZRMEHandlerConstant.APLUS_OAUTHSCOPE_VALUE : ZRMEHandlerConstant.OAUTHSCOPE_VALUE;
        String accessToken = AplusQSUtil.getInstance().getZohoAccessToken(accountsUrl, clientId, clientSecret, refreshToken, scope);
        return initializeReportClient(accessToken, url, accountsUrl, useProxy);
    }
}
