package com.calvodex.servicedesk.lucene.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled task (TaskEngine_Task "LuceneIndexTask") that writes the pending index work of
 * every search module into the index.
 */
public class LuceneIndexTask implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(LuceneIndexTask.class.getName());

    @Override
    public void run()
    {
        try
        {
            LuceneIndexUtil.getInstance().executeIndexing();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Search indexing failed", e);
        }
    }
}
