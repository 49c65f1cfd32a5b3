/* Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): see README, "Stand-ins". */
package com.adventnet.persistence.cache;

import java.util.List;

/** Holds the cache repository; the product sets its own at start-up. */
public class CacheManager
{
    private static volatile CacheRepository repository = new CacheRepositoryImpl();

    public static CacheRepository getCacheRepository()
    {
        return repository;
    }

    public static void setCacheRepository(CacheRepository cacheRepository)
    {
        repository = cacheRepository;
    }

    /** Called by DataAccess after a write. */
    public static void tablesChanged(List<String> tableNames)
    {
        if (!tableNames.isEmpty())
        {
            repository.tablesChanged(tableNames);
        }
    }
}
