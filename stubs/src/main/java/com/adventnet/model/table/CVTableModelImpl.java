/* Stand-in for the custom-view table model of the client framework (com.adventnet.model.table): see README, "Stand-ins". */
package com.adventnet.model.table;

import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;

/**
 * A list view over a query: the window of rows it shows, from a start to an end index (1-based,
 * both included), which it sets as the query's range.
 */
public class CVTableModelImpl
{
    private final SelectQuery query;
    private long startIndex = 1;
    private long endIndex = 10;

    public CVTableModelImpl(SelectQuery query)
    {
        this.query = query;
    }

    public void showRange(long startIndex, long endIndex)
    {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        query.setRange(new Range((int) startIndex, (int) (endIndex - startIndex + 1)));
    }

    public long getStartIndex()
    {
        return startIndex;
    }

    public long getEndIndex()
    {
        return endIndex;
    }
}
