package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product home and its folders (conf, logs), with the build's settings from
 * conf/product.conf: build.number, and demo.build ("true" for a demo build).
 */
public class SDDataManager
{
    private static final SDDataManager INSTANCE = new SDDataManager();

    private final String rootDir;
    private final Properties product = new Properties();

    private SDDataManager()
    {
        String home = System.getProperty("catalina.home", "..");
        rootDir = new File(home).getAbsoluteFile().toPath().normalize() + File.separator;
        try (InputStream in = new FileInputStream(getConfDir() + "product.conf"))
        {
            product.load(in);
        }
        catch (IOException e)
        {
            // no product settings: not a demo build, no build number
        }
    }

    public static SDDataManager getInstance()
    {
        return INSTANCE;
    }

    /** The product home, ending with a separator. */
    public String getRootDir()
    {
        return rootDir;
    }

    public String getConfDir()
    {
        return rootDir + "conf" + File.separator;
    }

    public String getLogDir()
    {
        return rootDir + "logs" + File.separator;
    }

    public String getBuildNumber()
    {
        return product.getProperty("build.number");
    }

    public boolean isDemoBuild()
    {
        return "true".equals(product.getProperty("demo.build"));
    }
}
