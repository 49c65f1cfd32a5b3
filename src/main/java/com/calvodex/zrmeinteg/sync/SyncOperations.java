package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per module, the column aliases of its generated sync query in select order; they head
 * the module's upload CSV (DataSyncer.getModuleColumns).
 */
public class SyncOperations
{
    private static final SyncOperations SYNC_OPERATIONS = new SyncOperations();

    private final Map<String, List<String>> moduleColumns = new HashMap<>();

    public static SyncOperations getInstance()
    {
        return SYNC_OPERATIONS;
    }

    public synchronized void addModuleColumns(String moduleName, List<String> columns)
    {
        moduleColumns.put(moduleName, columns);
    }

    synchronized List<String> getModuleColumns(String moduleName)
    {
        return moduleColumns.get(moduleName);
    }
}
