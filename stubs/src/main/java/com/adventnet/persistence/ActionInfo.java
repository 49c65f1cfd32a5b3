/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

/** A pending change of a data object: the row and its operation (1 insert, 2 update, 3 delete). */
public class ActionInfo
{
    private final Row row;
    private final int operation;

    public ActionInfo(Row row, int operation)
    {
        this.row = row;
        this.operation = operation;
    }

    public Row getValue()
    {
        return row;
    }

    public int getOperation()
    {
        return operation;
    }
}
