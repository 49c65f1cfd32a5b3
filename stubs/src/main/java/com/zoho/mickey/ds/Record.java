/* Stand-in for the record streaming API (com.zoho.mickey.ds): see README, "Stand-ins". */
package com.zoho.mickey.ds;

import java.util.List;

/** One result row of a query: its values in select order. */
public class Record
{
    public enum Type
    {
        IN_MEMORY
    }

    private final List<Object> values;

    Record(List<Object> values)
    {
        this.values = values;
    }

    public List<Object> getValues()
    {
        return values;
    }
}
