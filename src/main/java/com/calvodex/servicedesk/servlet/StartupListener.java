package com.calvodex.servicedesk.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The program's own start, registered first in web.xml: each step below is the start-up work
 * that a part of the product names, in the order the parts need it.
 */
public class StartupListener implements ServletContextListener
{
    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        try
        {
            // database, schema and seed rows; persistence interceptors

            // portals: ID-range check

            // login and two-factor framework

            // multi-level approvals

            // search index

            // task scheduler and job queue
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Start-up failed", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        // task scheduler and job queue
    }
}
