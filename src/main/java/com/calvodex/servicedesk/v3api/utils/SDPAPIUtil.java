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
}
