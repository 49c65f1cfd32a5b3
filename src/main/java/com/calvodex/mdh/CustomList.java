package com.calvodex.mdh;

import java.util.ArrayList;

/** A list that is kept in the shared cache. */
public class CustomList<E> extends ArrayList<E>
{
    public void insert(E element)
    {
        add(element);
    }
}
