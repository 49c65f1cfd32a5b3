/*
 * Reads and writes OauthCredential and OauthToken rows through DataAccessUtil and ResourcesUtil.
 * Every credential id goes through Long.valueOf(String.valueOf(id)), so a Long 7, an Integer 7 or
 * the string "7" all become 7L, while a non-numeric value throws NumberFormatException. The JSON
 * built by getOauthClientJson carries credentialid, which getRefreshToken and storeTokens read
 * back to find the token rows. Each token is one row, with TOKENTYPE "access" or "refresh".
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import org.json.JSONObject;

/**
 * OAuth client credentials (table OauthCredential) and the tokens granted for them (OauthToken).
 */
public class OauthUtil
{
    private static final OauthUtil OAUTH_UTIL = new OauthUtil();

    public static OauthUtil getInstance()
    {
        return OAUTH_UTIL;
    }

    /** clientid, clientsecret, authurl, tokenurl, scope and credentialid of the credential. */
    public JSONObject getOauthClientJson(Object credentialID) throws Exception
    {
        Row row = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(new Column("OauthCredential", "CREDENTIALID"), Long.valueOf(String.valueOf(credentialID)), 0)).getFirstRow("OauthCredential");
        JSONObject json = new JSONObject();
        json.put("clientid", row.get("CLIENTID"));
        json.put("clientsecret", row.get("CLIENTSECRET"));
        json.put("authurl", row.get("AUTHURL"));
        json.put("tokenurl", row.get("TOKENURL"));
        json.put("scope", row.get("SCOPE"));
        json.put("credentialid", row.get("CREDENTIALID"));
        return json;
    }

    public OauthTokens.Token getRefreshToken(JSONObject oauthJson) throws Exception
    {
        Criteria criteria = new Criteria(new Column("OauthToken", "CREDENTIALID"), Long.valueOf(String.valueOf(oauthJson.get("credentialid"))), 0)
                .and(new Criteria(new Column("OauthToken", "TOKENTYPE"), "refresh", 0));
        DataObject tokens = DataAccessUtil.getInstance().get("OauthToken", criteria);
        // Returns null when the credential has no refresh row; if several exist, only the first
        // row's value is returned.
        return tokens.isEmpty() ? null : new OauthTokens.Token((String) tokens.getFirstValue("OauthToken", "TOKENVALUE"));
    }

    /** Adds the credential, or updates it when an id is given; returns its id. */
    public Object addOrUpdateOauthCredentials(JSONObject oauthJson, Object credentialID) throws Exception
    {
        DataObject dataObject;
        Row row;
        // A null id means a new row. For a new row, the id returned at the end is whatever the row
        // holds after ResourcesUtil.add.
        if (credentialID == null)
        {
            dataObject = DataAccessUtil.getInstance().constructDataObject();
            row = new Row("OauthCredential");
            dataObject.addRow(row);
        }
        else
        {
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(new Column("OauthCredential", "CREDENTIALID"), Long.valueOf(String.valueOf(credentialID)), 0));
            row = dataObject.getFirstRow("OauthCredential");
        }
        // JSONObject.get throws when a key is missing, so all five keys must be present or nothing
        // is written.
        row.set("CLIENTID", oauthJson.get("clientid"));
        row.set("CLIENTSECRET", oauthJson.get("clientsecret"));
        row.set("AUTHURL", oauthJson.get("authurl"));
        row.set("TOKENURL", oauthJson.get("tokenurl"));
        row.set("SCOPE", oauthJson.get("scope"));
        if (credentialID == null)
        {
            ResourcesUtil.getInstance().add(dataObject);
        }
        else
        {
            // Marks the fetched row as changed so that ResourcesUtil.update writes it.
            dataObject.updateRow(row);
            ResourcesUtil.getInstance().update(dataObject);
        }
        return row.get("CREDENTIALID");
    }

    /** Stores the tokens for the credential in oauthJson's credentialid, first dropping its old ones when replace is set. */
    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean replace) throws Exception
    {
        Object credentialID = oauthJson.get("credentialid");
        // With replace false, the old rows stay. A second refresh row for the same credential is
        // then added, and getRefreshToken reads only the first one.
        if (replace)
        {
            deleteOAuthTokens(credentialID);
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        // Parallel arrays: index 0 is the access token and index 1 the refresh token, and each is
        // paired with its TOKENTYPE in types.
        OauthTokens.Token[] values = {tokens.getAccessToken(), tokens.getRefreshToken()};
        String[] types = {"access", "refresh"};
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                Row row = new Row("OauthToken");
                row.set("CREDENTIALID", Long.valueOf(String.valueOf(credentialID)));
                row.set("TOKENTYPE", types[i]);
                row.set("TOKENVALUE", values[i].getValue());
                dataObject.addRow(row);
            }
        }
        ResourcesUtil.getInstance().add(dataObject);
    }

    /**
     * Removes only the credential rows; token rows go only through deleteOAuthTokens.
     */
    public void deleteOAuthCredentials(Object credentialID) throws Exception
    {
        ResourcesUtil.getInstance().delete(new Criteria(new Column("OauthCredential", "CREDENTIALID"), Long.valueOf(String.valueOf(credentialID)), 0));
    }

    public void deleteOAuthTokens(Object credentialID) throws Exception
    {
        // Deletes every token row of the credential, both access and refresh.
        ResourcesUtil.getInstance().delete(new Criteria(new Column("OauthToken", "CREDENTIALID"), Long.valueOf(String.valueOf(credentialID)), 0));
    }
}
