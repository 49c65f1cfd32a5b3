package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;

public class FileAccessAPI
{
    private static FileAccessAPI fileAccessAPI = new FileAccessAPI();

    public static FileAccessAPI getInstance()
    {
        return fileAccessAPI;
    }

    /** Deletes the directory with everything under it; a missing directory is left as it is. */
    public boolean deleteDirectory(String directoryPath)
    {
        return deleteRecursively(new File(directoryPath));
    }

    private boolean deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
