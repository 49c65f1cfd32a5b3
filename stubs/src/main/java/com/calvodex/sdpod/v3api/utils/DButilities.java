/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** Runs a query and returns its plain values. */
public class DButilities
{
    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance()
    {
        return INSTANCE;
    }

    /** Each result row as an array of its values, in select order (the flag is not used here). */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean flag) throws Exception
    {
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection())
        {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
            try
            {
                while (ds.next())
                {
                    Object[] values = new Object[ds.getColumnCount()];
                    for (int i = 0; i < values.length; i++)
                    {
                        values[i] = ds.getValue(i + 1);
                    }
                    rows.add(values);
                }
            }
            finally
            {
                ds.close();
            }
        }
        return rows;
    }

    /**
     * The numbers in the given (1-based) column, summed over the result rows (a grouped count gives
     * one row per group); 0 when there is none.
     */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception
    {
        long count = 0;
        for (Object[] row : executeAndGetValueFromDB(query, false))
        {
            count += row[columnIndex - 1] == null ? 0 : ((Number) row[columnIndex - 1]).longValue();
        }
        return count;
    }
}
