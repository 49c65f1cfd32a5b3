package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDPAPIUtil
{
    private static SDPAPIUtil sdpapiUtil = new SDPAPIUtil();

    public static SDPAPIUtil getInstance()
    {
        return sdpapiUtil;
    }

    /** The account of a login in a service and domain, with its password rows. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
    {
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }

    /**
     * The module executors that a properties file on the class path names (module = class); an
     * absent file names none.
     */
    public Map getModuleClassNamesMap(String module, String fileName) throws Exception
    {
        Properties properties = new Properties();
        try (InputStream in = SDPAPIUtil.class.getClassLoader().getResourceAsStream(fileName))
        {
            if (in != null)
            {
                properties.load(in);
            }
        }
        return new HashMap<Object, Object>(properties);
    }
}
