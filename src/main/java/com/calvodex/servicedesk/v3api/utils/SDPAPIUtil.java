package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.util.HashMap;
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
    public static void logFileIO(String requestPath, String fileName, Long fileSize, String directory, Long userId, String fileType, String clientIP, boolean isUpload)
    {
        LOGGER.log(Level.INFO, "{0} of {1} file {2}{3} ({4} bytes) by user {5} from {6} through {7}", new Object[] {isUpload ? "Upload" : "Download", fileType, directory, fileName, fileSize, userId, clientIP, requestPath});
    }

    /** The address the request came from. */
    public static String getClientIP(javax.servlet.http.HttpServletRequest request)
    {
        return request.getRemoteAddr();
    }

    /*
     * The calls of the entity API from inside the product. The URL names the entity and record;
     * the entity name passed with it, the flags and the arguments passed as null tune checks of
     * the full framework that its stand-in does not make.
     */

    /** Lists the records of the URL with the list_info. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, boolean flag1, boolean flag2) throws Exception
    {
        return APIFrameworkUtil.execute(new APIRequest(url, EntityOperation.GET, new JSONObject().put("list_info", listInfo), userId));
    }

    /** Lists the records of the URL with the input's list_info, or counts them for the convenience operation "_total_count". */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String url, Object unused1, Long userId, boolean flag1, boolean flag2,
            String convenienceOperation, Object unused2, Object unused3, boolean flag3) throws Exception
    {
        APIRequest request = new APIRequest(url, EntityOperation.GET, input, userId);
        if (convenienceOperation != null)
        {
            request.convenienceOperationName = convenienceOperation;
        }
        return APIFrameworkUtil.execute(request);
    }

    /** Runs the convenience operation ("_total_count") on the URL's records. */
    public static APIRequest invokeConvenienceOperation(String entityName, Object unused1, String url, EntityOperation operation, JSONObject input, Object unused2, String convenienceOperation,
            Object unused3, boolean flag1, boolean flag2, boolean flag3, boolean flag4, Object unused4, Boolean flag5) throws Exception
    {
        APIRequest request = new APIRequest(url, operation, input, null);
        request.convenienceOperationName = convenienceOperation;
        return APIFrameworkUtil.execute(request);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, String url, Long userId, boolean flag1, boolean flag2, boolean flag3, Object unused) throws Exception
    {
        return APIFrameworkUtil.execute(new APIRequest(url, EntityOperation.GET, null, userId));
    }

    public static APIRequest invokeAddAPI(String entityName, String url, JSONObject input, Long userId, boolean flag1, boolean flag2, boolean flag3, boolean flag4, Object unused,
            boolean flag5, boolean flag6) throws Exception
    {
        return APIFrameworkUtil.execute(new APIRequest(url, EntityOperation.ADD, input, userId));
    }

    /** Updates the URL's record from the input; the transient values are handed to the call. */
    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String url, JSONObject input, Long userId, boolean flag1, boolean flag2, boolean flag3, boolean flag4,
            HashMap<String, String> transientValues, boolean flag5, boolean flag6) throws Exception
    {
        APIRequest request = new APIRequest(url, EntityOperation.UPDATE, input, userId);
        if (transientValues != null)
        {
            transientValues.forEach(request::setTransientValue);
        }
        return APIFrameworkUtil.execute(request);
    }

    /** Where the URL's entity sits: its parent records. */
    public static NavigationInfo getNavigationInfo(String url) throws Exception
    {
        return new APIRequest(url, EntityOperation.GET, null, null).navigationInfo;
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest)
    {
        return apiRequest.er != null && apiRequest.er.isSuccess();
    }
}
