package com.calvodex.servicedesk.v3api.utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    /** Records a call of the API from outside the product's own clients. */
    public static void trackExternalAPIUsage(String uri, javax.servlet.http.HttpServletRequest request, String apiClient)
    {
        LOGGER.log(Level.INFO, "External API call {0} {1} from client {2}", new Object[] {request.getMethod(), uri, apiClient});
    }

    /** Answers an API call that failed: the status and {"response_status": {status_code, status, messages}}. */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String errorMsg, Object unused) throws IOException
    {
        response.setStatus(errorCode >= 400 && errorCode < 600 ? errorCode : HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSONObject status = new JSONObject().put("status_code", errorCode).put("status", "failed")
                .put("messages", new JSONArray().put(new JSONObject().put("message", errorMsg)));
        response.getWriter().write(new JSONObject().put("response_status", status).toString());
    }

    /** Records a file read or written for a user: which file, its size, who, from where and through which URL. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String fileType, String clientIP, boolean isUpload)
    {
        LOGGER.log(Level.INFO, "{0} of {1} file {2}{3} ({4} bytes) by user {5} from {6} through {7}", new Object[] {isUpload ? "Upload" : "Download", fileType, directory, fileName, fileSize, userId, clientIP, requestPath});
    }

    /** The address the request came from. */
    public static String getClientIP(javax.servlet.http.HttpServletRequest request)
    {
        return request.getRemoteAddr();
    }
}
