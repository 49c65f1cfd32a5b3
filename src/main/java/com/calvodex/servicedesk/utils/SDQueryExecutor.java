package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a query on a connection of the product's database and hands its rows to a transformer,
 * whose result is returned; the rows and the connection are closed afterwards.
 */
public class SDQueryExecutor
{
    public interface SDDataSetTransformer<T>
    {
        T transform(DataSet ds) throws SQLException;
    }

    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws SQLException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, con))
        {
            return transformer.transform(ds);
        }
    }

    /** Runs the SQL as written; a statement that gives no rows (an INSERT) returns null untransformed. */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws SQLException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
        {
            if (!st.execute(sql))
            {
                return null;
            }
            try (DataSet ds = new DataSet(st, st.getResultSet()))
            {
                return transformer.transform(ds);
            }
        }
    }
}
