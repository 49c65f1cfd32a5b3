package com.calvodex.mdh;

import java.util.LinkedHashMap;

/** A map that keeps the order in which its keys were added; it is kept in the shared cache. */
public class CustomMap<K, V> extends LinkedHashMap<K, V>
{
    public void add(K key, V value)
    {
        put(key, value);
    }

    public void delete(K key)
    {
        remove(key);
    }
}
