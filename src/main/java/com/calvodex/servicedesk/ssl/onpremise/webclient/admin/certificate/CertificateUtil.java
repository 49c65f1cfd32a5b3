/*
 * Keeps one shared instance whose createDirectory makes sure a directory path exists.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

import java.io.File;

public class CertificateUtil
{
    private static CertificateUtil certificateUtil = new CertificateUtil();

    public static CertificateUtil getInstance()
    {
        return certificateUtil;
    }

    /** Creates the directory and its missing parents. */
    public boolean createDirectory(String directoryPath)
    {
        File directory = new File(directoryPath);
        // True when the directory already exists or mkdirs creates it; false when a file sits at
        // the path or creation fails.
        return directory.isDirectory() || directory.mkdirs();
    }
}
