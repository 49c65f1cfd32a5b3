/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A foreign key of the child (slave) table referring to the parent (master) table. */
public class ForeignKeyDefinition
{
    private final String childTableName;
    private final String parentTableName;
    private final ArrayList<String> childColumns = new ArrayList<>();
    private final ArrayList<String> parentColumns = new ArrayList<>();

    public ForeignKeyDefinition(String childTableName, String parentTableName)
    {
        this.childTableName = childTableName;
        this.parentTableName = parentTableName;
    }

    public String getSlaveTableName()
    {
        return childTableName;
    }

    public String childTableName()
    {
        return childTableName;
    }

    public String parentTableName()
    {
        return parentTableName;
    }

    public List<String> childColumnNames()
    {
        return childColumns;
    }

    public List<String> parentColumnNames()
    {
        return parentColumns;
    }

    /** The key's own columns, in the child table. */
    public List<String> getFkColumns()
    {
        return childColumns;
    }

    /** The columns the key refers to, in the parent table. */
    public List<String> getFkRefColumns()
    {
        return parentColumns;
    }

    @Override
    public String toString()
    {
        return childTableName + childColumns + " -> " + parentTableName + parentColumns;
    }
}
