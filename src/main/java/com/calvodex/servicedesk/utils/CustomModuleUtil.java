package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class CustomModuleUtil
{
    /** Custom modules are on when GlobalConfig enabled/CustomModule is "true". */
    public static boolean isCustomModuleEnabled() throws Exception
    {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "CustomModule"));
    }
}
