/*
 * A Struts form bean that carries the reporting integration's settings between the settings page
 * and its action through plain getters and setters, with no validation or conversion.
 */
package com.calvodex.zrmeinteg.client.form;

import org.apache.struts.action.ActionForm;

/**
 * The reporting integration's settings form: the reporting server, its accounts server and the
 * OAuth client.
 */
public class ZRConfigurationDefForm extends ActionForm
{
    private String clientID;
    private String clientSecret;
    private String accountsURL;
    /**
     * Under JavaBeans naming, getURL and setURL map to a property named URL, because a name that
     * starts with two capitals keeps its case.
     */
    private String URL;
    /**
     * ZROP is a primitive boolean, so it stays false until its setter is called.
     */
    private boolean ZROP;

    public String getClientID()
    {
        return clientID;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public String getAccountsURL()
    {
        return accountsURL;
    }

    public void setAccountsURL(String accountsURL)
    {
        this.accountsURL = accountsURL;
    }

    public String getURL()
    {
        return URL;
    }

    public void setURL(String URL)
    {
        this.URL = URL;
    }

    public boolean isZROP()
    {
        return ZROP;
    }

    public void setZROP(boolean ZROP)
    {
        this.ZROP = ZROP;
    }
}
