/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

/** One changed field of an entity: its name, the value before and the value after. */
public class FieldDiff
{
    private final String field;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String field, Object oldValue, Object newValue)
    {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getField()
    {
        return field;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
