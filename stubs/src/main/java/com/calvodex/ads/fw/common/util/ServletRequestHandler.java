/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.common.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** The parameters of a request as the framework's operations read them: {"REQUEST_PARAMS": {name: value}}. */
public class ServletRequestHandler
{
    public static JSONObject getRequestParameters(HttpServletRequest request) throws Exception
    {
        JSONObject params = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements())
        {
            String name = names.nextElement();
            params.put(name, request.getParameter(name));
        }
        return new JSONObject().put("REQUEST_PARAMS", params);
    }

    /** The same for a form the page posts as multipart: the container hands its fields on as parameters. */
    public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws Exception
    {
        return getRequestParameters(request);
    }
}
