/*
 * Splits an API URL path into its segments through one shared instance.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.ArrayList;
import java.util.List;

public class SDPAPIV2Util
{
    private static SDPAPIV2Util sdpapiV2Util = new SDPAPIV2Util();

    public static SDPAPIV2Util getInstance()
    {
        return sdpapiV2Util;
    }

    /** The non-empty segments of the URL path, in order. */
    public List getV2URLTokensAsList(String path, Object unused)
    {
        List<String> tokens = new ArrayList<String>();
        // A null path is read as empty and gives an empty list; "/api/v2//requests/" splits into
        // five pieces, and dropping the empty ones left by the leading and doubled slashes leaves
        // [api, v2, requests].
        for (String token : (path == null ? "" : path).split("/"))
        {
            if (!token.isEmpty())
            {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
