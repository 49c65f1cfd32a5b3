/* Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): see README, "Stand-ins". */
package com.adventnet.persistence.cache;

import java.util.List;

/** Cached values, each tied to the tables it was read from and dropped when one of them changes. */
public interface CacheRepository
{
    Object getFromCache(String key);

    Object getFromCache(String key, List tableNames, boolean isCopyNeeded);

    void addToCache(String key, Object value, List tableNames);

    void removeCachedData(String key);

    /** Drops the entries tied to any of the tables. */
    void tablesChanged(List<String> tableNames);

    boolean getCachingStatus();
}
