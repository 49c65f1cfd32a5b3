/*
 * Reads and writes the integration's settings as java.util.Properties files. Each call resolves
 * the current helpdesk's file through the platform binding and reloads it, so nothing is cached
 * here and a value written by setConfigValue is seen by the next read. getConfigDetails, isZROP
 * and getZRDatabaseName read single keys from that file. getToolParamsProperty instead reads the
 * upload tool's shared file under the root directory.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The reporting integration's settings. The configured values (account, workspace, server URLs,
 * OAuth credential, sync status) are kept per helpdesk in
 * zreports/<helpdesk>/conf/ZRConfiguration.properties; the upload tool's parameters in
 * zreports/uploadtool/conf/common_params.conf.
 */
public class ConfigurationInterface
{
    private static final ConfigurationInterface CONFIGURATION_INTERFACE = new ConfigurationInterface();
    private static final String CONFIGURATION_PATH = File.separator + "conf" + File.separator + "ZRConfiguration.properties";

    public static ConfigurationInterface getInstance()
    {
        return CONFIGURATION_INTERFACE;
    }

    public static String getConfigDetails(String key) throws Exception
    {
        return (String) getInstance().getConfiguredValues().get(key);
    }

    public HashMap getConfiguredValues() throws Exception
    {
        // Returns a copy in a new HashMap, so callers can change it without touching the file; a
        // missing file gives an empty map.
        return new HashMap(load(configurationFile()));
    }

    /**
     * Synchronized so that two writers in this process cannot interleave their load and store and
     * lose one update. value must not be null, since Properties.setProperty throws
     * NullPointerException on null.
     */
    public synchronized void setConfigValue(String key, String value) throws Exception
    {
        String path = configurationFile();
        Properties values = load(path);
        values.setProperty(key, value);
        // Creates the conf directory on the first write for a helpdesk whose file does not exist
        // yet.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path))
        {
            values.store(out, null);
        }
    }

    public String getToolParamsProperty(String key) throws Exception
    {
        return load(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).getProperty(key);
    }

    public String getPropertyValue(String key) throws Exception
    {
        return getToolParamsProperty(key);
    }

    public boolean isZROP() throws Exception
    {
        // A missing ZROP value parses as false.
        return Boolean.parseBoolean(getConfigDetails(ZRMEHandlerConstant.ZROP));
    }

    public String getZRDatabaseName() throws Exception
    {
        return getConfigDetails(ZRMEHandlerConstant.ZRDATABASENAME);
    }

    /** Schedules the clean-up task of the current helpdesk. */
    public void scheduleTheRetentionPolicy(Object retentionDetails) throws Exception
    {
        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().resumeTask(ZRMEHandlerConstant.ZRCLEANUPSCHEDULETEMPLATE, null, null, null);
    }

    /** The workspace's tables, each with the list of its column names, as the reporting server has them. */
    public Object getWorkspaceMetadata(ReportClient rc) throws Exception
    {
        HashMap config = new HashMap();
        // The flag is passed as "true" in the client call's config map, as
        // fetchAndUpdateZRPlanInfo also does.
        config.put(ZRMEHandlerConstant.ZOHO_SKIP_SYSTEMTABLE_CHECK, "true");
        // The workspace URI is built from the account's EMAILID setting and the ZRDATABASENAME
        // setting.
        return rc.getDatabaseMetadata(rc.getURI(getConfigDetails(ZRMEHandlerConstant.EMAILID), getZRDatabaseName()), config);
    }

    private static String configurationFile() throws Exception
    {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // getESMDir resolves the helpdesk's file from the zreports root and the relative conf
        // path.
        return handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, CONFIGURATION_PATH);
    }

    private static Properties load(String path) throws Exception
    {
        Properties values = new Properties();
        if (new File(path).exists())
        {
            try (InputStream in = new FileInputStream(path))
            {
                values.load(in);
            }
        }
        return values;
    }
}
