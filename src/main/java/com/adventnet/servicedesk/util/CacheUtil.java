package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product's in-memory cache. An entry may name the tables it was read from, so that it can be
 * dropped when one of them changes.
 */
public class CacheUtil
{
    private static final Object NULL = new Object();
    private static Map<String, Object> cache = new ConcurrentHashMap<>();
    private static Map<String, List> cacheTables = new ConcurrentHashMap<>();

    public static Object getFromCache(String key)
    {
        Object value = cache.get(key);
        return value == NULL ? null : value;
    }

    public static void addToCache(String key, Object value, List tableNames)
    {
        cache.put(key, value == null ? NULL : value);
        if (tableNames != null)
        {
            cacheTables.put(key, tableNames);
        }
    }
}
