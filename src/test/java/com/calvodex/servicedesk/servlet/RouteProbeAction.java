/*
 * Gives the routing test a target action whose reply shows which route was taken. execute and
 * unspecified write a fixed text into the response. follow hands back whichever forward the "to"
 * parameter names, so the servlet's forward and redirect handling can be checked.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An action for the routing test: says which method ran, or follows the forward it is asked for. */
public class RouteProbeAction
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The reply holds the request URI and the entityId parameter. These show which path the
        // route resolved to and whether a numeric id was passed on, for example "execute
        // /RestAPI/probe entityId=7".
        return answer("execute " + request.getRequestURI() + " entityId=" + request.getParameter("entityId"), response);
    }

    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return answer("unspecified", response);
    }

    public ActionForward follow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // The forward is looked up on the mapping by name, so a name declared on the route or
        // known to the mapping decides where the request goes next.
        return mapping.findForward(request.getParameter("to"));
    }

    /**
     * Writes the text and flushes so the response is committed. Returning null leaves no forward
     * to follow, so the reply stays just this text.
     */
    private ActionForward answer(String text, HttpServletResponse response) throws IOException
    {
        response.getWriter().write(text);
        response.flushBuffer();
        return null;
    }
}
