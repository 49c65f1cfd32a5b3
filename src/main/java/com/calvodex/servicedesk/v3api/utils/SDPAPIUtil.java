package com.calvodex.servicedesk.v3api.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SDPAPIUtil
{
    private static final Logger FILE_IO_LOGGER = Logger.getLogger("FileIOAudit");

    /** Records a file read or written for a user: which file, its size, who, from where and through which URL. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String fileType, String clientIP, boolean isUpload)
    {
        FILE_IO_LOGGER.log(Level.INFO, "{0} of {1} file {2}{3} ({4} bytes) by user {5} from {6} through {7}", new Object[] {isUpload ? "Upload" : "Download", fileType, directory, fileName, fileSize, userId, clientIP, requestPath});
    }

    /** The address the request came from. */
    public static String getClientIP(HttpServletRequest request)
    {
        return request.getRemoteAddr();
    }
}
