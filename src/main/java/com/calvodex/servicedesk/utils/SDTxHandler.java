package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import javax.transaction.TransactionManager;

/** Runs work in one database transaction: all of its writes are kept, or none when it fails. */
public class SDTxHandler
{
    public interface Transaction
    {
        void execute() throws Exception;
    }

    /** Commits when the work returns; rolls back and throws its exception again when it fails. */
    public static void runInTransaction(Transaction transaction) throws Exception
    {
        TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
        tm.begin();
        try
        {
            transaction.execute();
        }
        catch (Exception e)
        {
            tm.rollback();
            throw e;
        }
        tm.commit();
    }
}
