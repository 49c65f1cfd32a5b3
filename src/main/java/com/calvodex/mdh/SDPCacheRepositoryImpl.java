package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepositoryImpl;
import java.util.List;

/**
 * The product's cache repository (set with CacheManager at start-up). Beside the framework's cache
 * it keeps a common cache for values shared by every servicedesk instance; each entry is tied to
 * the tables it was read from and dropped when one of them changes.
 */
public class SDPCacheRepositoryImpl extends CacheRepositoryImpl
{
    private static final String COMMON = "COMMON###";

    public Object getFromCommonCache(String key, List tableNames, boolean isCopyNeeded)
    {
        return getFromCache(COMMON + key, tableNames, isCopyNeeded);
    }

    public void addToCommonCache(String key, Object value, List tableNames)
    {
        addToCache(COMMON + key, value, tableNames);
    }
}
