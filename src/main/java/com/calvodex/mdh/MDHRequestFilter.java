/*
 * Runs around each web request. It puts the session's user and the resolved servicedesk instance
 * on MDHThreadLocal before the rest of the chain runs, and registers a logged-in user's session
 * under its SSO cookie.
 */
package com.calvodex.mdh;

import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sets the user (the session's LoggedUserId) and the servicedesk instance of each web request on
 * MDHThreadLocal at its entry, and clears them when the request ends.
 */
public class MDHRequestFilter implements Filter
{
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        try
        {
            // getSession() creates a session when the request has none, so the attribute read
            // below never meets a null session.
            HttpSession session = request.getSession();
            Long userId = (Long) session.getAttribute("LoggedUserId");
            MDHThreadLocal.setUserId(userId);
            Long helpdeskId = MDHSettings.getInstance().getNonLoginPortalId(request, (HttpServletResponse) res);
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setRequestFromWeb(true);
            // Anonymous requests set a null user but are not registered as sessions.
            if (userId != null)
            {
                MDHUsers.getInstance().addSession(userId, getSSOId(request), session);
            }
            chain.doFilter(req, res);
        }
        catch (IOException | ServletException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Only checked exceptions that are not IO or servlet exceptions reach this point; they
            // are wrapped so the method keeps its declared throws.
            throw new ServletException(e);
        }
        finally
        {
            // The container reuses threads, so clearing here stops a later request on this thread
            // from seeing this request's user or instance.
            MDHThreadLocal.clear();
        }
    }

    private String getSSOId(HttpServletRequest request)
    {
        if (request.getCookies() != null)
        {
            for (javax.servlet.http.Cookie cookie : request.getCookies())
            {
                if ("JSESSIONIDSSO".equals(cookie.getName()))
                {
                    return cookie.getValue();
                }
            }
        }
        // Null when the request has no cookies at all or no JSESSIONIDSSO cookie.
        return null;
    }
}
