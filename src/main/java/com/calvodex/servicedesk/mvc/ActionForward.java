package com.calvodex.servicedesk.mvc;

/**
 * Where WebClientServlet goes after an action: the path, and whether to redirect there.
 */
public class ActionForward
{
    private String path;
    private boolean redirect;

    public ActionForward(String path, boolean redirect)
    {
        this.path = path;
        this.redirect = redirect;
    }

    public String getPath()
    {
        return path;
    }

    public boolean getRedirect()
    {
        return redirect;
    }
}
