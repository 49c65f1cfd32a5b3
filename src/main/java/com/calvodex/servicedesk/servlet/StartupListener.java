package com.calvodex.servicedesk.servlet;

import com.adventnet.persistence.ConnectionManager;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.calvodex.mdh.MDHSequenceGenerator;
import com.calvodex.mdh.QueryInterceptor;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
            createSchema();
            CacheManager.setCacheRepository(new SDPCacheRepositoryImpl());
            DataAccess.addInterceptor(new QueryInterceptor());
            DataAccess.setKeyGenerator(new MDHSequenceGenerator());

            // portals: ID-range check
            IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true);

            // login and two-factor framework
            RememberMeUtil.setServerStarted(true);

            // multi-level approvals (loading the class reads the approval statuses and runs initialize())
            MultiLevelApprovalUtil.getInstance();

            // search index
            LuceneIndexUtil.getInstance();

            // task scheduler and job queue
            Scheduler.getInstance().start(Long.getLong("taskengine.poll.seconds", 30L));
            JobScheduler.start();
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
        Scheduler.getInstance().stop();
        try
        {
            JobScheduler.stop();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the tables of schema.sql and the rows of data.sql when the database has no tables;
     * a database that has them is left alone.
     */
    public static void createSchema() throws SQLException
    {
        List<String> created = new ArrayList<>();
        try (Connection con = ConnectionManager.getConnection(); Statement st = con.createStatement())
        {
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
            {
                rs.next();
                if (rs.getInt(1) > 0)
                {
                    return;
                }
            }
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/data.sql'");
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
            {
                while (rs.next())
                {
                    created.add(rs.getString(1));
                }
            }
        }
        DataAccess.metaDataChanged(created, new ArrayList<>());
    }
}
