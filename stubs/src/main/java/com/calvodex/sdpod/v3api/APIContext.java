/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

/** The API request being run on this thread. */
public class APIContext
{
    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest()
    {
        return CURRENT.get();
    }

    public static void setAPIRequest(APIRequest apiRequest)
    {
        if (apiRequest == null)
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set(apiRequest);
        }
    }
}
