/*
 * Uses the current helpdesk's ReportClient to read account details from the reporting server and
 * store them in the settings file; it also reads the configured server URL back.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reads the reporting server's account details into the integration's settings.
 */
public class ZRConfigurator
{
    private static final ZRConfigurator ZR_CONFIGURATOR = new ZRConfigurator();

    public static ZRConfigurator getInstance()
    {
        return ZR_CONFIGURATOR;
    }

    /** Stores the account's plan (rows allowed and used) under PlanInfo. */
    public void fetchAndUpdateZRPlanInfo() throws Exception
    {
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        HashMap config = new HashMap();
        config.put(ZRMEHandlerConstant.ZOHO_SKIP_SYSTEMTABLE_CHECK, "true");
        // The plan is requested for the account URI built from the EMAILID setting. The reply must
        // parse as a JSON object, or JSONObject throws and nothing is stored.
        JSONObject plan = new JSONObject(rc.getPlanInfo(rc.getURI(ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.EMAILID)), config));
        ConfigurationInterface.getInstance().setConfigValue("PlanInfo", plan.toString());
    }

    public String getServerURL() throws Exception
    {
        return ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.URL);
    }
}
