/* Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): see README, "Stand-ins". */
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepositoryImpl implements CacheRepository
{
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tables = new ConcurrentHashMap<>();

    @Override
    public Object getFromCache(String key)
    {
        return values.get(key);
    }

    /** The value; a copy of it (of a data object or a map) when the caller will change it. */
    @Override
    public Object getFromCache(String key, List tableNames, boolean isCopyNeeded)
    {
        Object value = values.get(key);
        if (isCopyNeeded && value instanceof DataObject)
        {
            return ((DataObject) value).clone();
        }
        if (isCopyNeeded && value instanceof HashMap)
        {
            return ((HashMap) value).clone();
        }
        return value;
    }

    @Override
    public void addToCache(String key, Object value, List tableNames)
    {
        if (value == null)
        {
            removeCachedData(key);
            return;
        }
        values.put(key, value);
        List<String> names = new ArrayList<>();
        if (tableNames != null)
        {
            for (Object name : tableNames)
            {
                names.add(name.toString().toUpperCase());
            }
        }
        tables.put(key, names);
    }

    @Override
    public void removeCachedData(String key)
    {
        values.remove(key);
        tables.remove(key);
    }

    @Override
    public void tablesChanged(List<String> tableNames)
    {
        for (String name : tableNames)
        {
            String upper = name.toUpperCase();
            tables.forEach((key, names) -> {
                if (names.contains(upper))
                {
                    removeCachedData(key);
                }
            });
        }
    }

    @Override
    public boolean getCachingStatus()
    {
        return true;
    }
}
