package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product's in-memory cache. An entry that names the tables it was read from is kept by the
 * persistence layer's cache repository, which drops it when one of them changes.
 */
public class CacheUtil
{
    private static final Object NULL = new Object();
    private static Map<String, Object> cache = new ConcurrentHashMap<>();

    public static Object getFromCache(String key)
    {
        Object value = cache.get(key);
        if (value == null)
        {
            return CacheManager.getCacheRepository().getFromCache(key);
        }
        return value == NULL ? null : value;
    }

    public static void addToCache(String key, Object value, List tableNames)
    {
        if (tableNames != null)
        {
            cache.remove(key);
            CacheManager.getCacheRepository().addToCache(key, value, tableNames);
            return;
        }
        cache.put(key, value == null ? NULL : value);
    }

    /** The entry tied to the tables; a copy of it when the caller will change it. */
    public static Object getFromCache(String key, List tableNames, boolean isCopyNeeded)
    {
        Object value = cache.get(key);
        if (value != null)
        {
            return value == NULL ? null : value;
        }
        return CacheManager.getCacheRepository().getFromCache(key, tableNames, isCopyNeeded);
    }
}
