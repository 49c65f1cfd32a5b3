/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

/** The rows of a result to return: from the 1-based start (0 is read as 1), count rows (0 for all). */
public class Range
{
    private int startIndex;
    private int numOfObjects;

    public Range(int startIndex, int numOfObjects)
    {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    void appendSQL(StringBuilder sql)
    {
        if (startIndex > 1)
        {
            sql.append(" OFFSET ").append(startIndex - 1).append(" ROWS");
        }
        if (numOfObjects > 0)
        {
            sql.append(" FETCH FIRST ").append(numOfObjects).append(" ROWS ONLY");
        }
    }
}
