package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ConnectionManager;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

/**
 * The product's shared resources: the persistence layer, the transaction manager and the
 * resource bundle.
 */
public class ResourcesUtil
{
    /** The base name of the product's resource bundle. */
    public static final String RESOURCE_BUNDLE = "ServiceDeskResources";

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance()
    {
        return INSTANCE;
    }

    public DataObject constructDataObject()
    {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException
    {
        return DataAccess.get(query);
    }

    /** Writes the object's new rows and puts their generated keys back into it. */
    public DataObject add(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception
    {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException
    {
        return DataAccess.delete(criteria);
    }

    public TransactionManager getUserTransaction()
    {
        return ConnectionManager.getTransactionManager();
    }

    /** The user's locale: no per-user language is kept, so the server's. */
    public Locale getLocale(Long userId)
    {
        return Locale.getDefault();
    }

    /** The user's time zone id: no per-user zone is kept, so the server's. */
    public String getUserTimeZone(Long userId)
    {
        return TimeZone.getDefault().getID();
    }

    public ResourceBundle getResourceBundle(Locale locale)
    {
        return ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request)
    {
        return getResourceBundle(request.getLocale());
    }

    /** The task engine that runs the scheduled tasks. */
    public Scheduler getTaskEngine()
    {
        return Scheduler.getInstance();
    }

    /** The task engine of a module: one engine runs every module's tasks. */
    public Scheduler getTaskEngine(String moduleName)
    {
        return getTaskEngine();
    }
}
