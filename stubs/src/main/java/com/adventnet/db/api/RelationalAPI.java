/* Stand-in for the database access framework (com.adventnet.db.api): see README, "Stand-ins". */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ConnectionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** Turns query objects into SQL and runs them on a connection of the product's database. */
public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance()
    {
        return INSTANCE;
    }

    /** A connection of the database; inside a transaction, the transaction's own one. */
    public Connection getConnection() throws SQLException
    {
        return ConnectionManager.getConnection();
    }

    /** The SELECT as SQL text, with its values written in. */
    public String getSelectSQL(SelectQuery query)
    {
        return ((SelectQueryImpl) query).toSQL(null);
    }

    /** Runs the SELECT, its values passed as parameters; closing the DataSet closes the statement. */
    public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException
    {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = prepare(con, ((SelectQueryImpl) query).toSQL(params), params);
        try
        {
            return new DataSet(ps, ps.executeQuery());
        }
        catch (SQLException e)
        {
            ps.close();
            throw e;
        }
    }

    /** Runs the UPDATE; the count of rows changed. */
    public int executeUpdate(UpdateQuery query, Connection con) throws SQLException
    {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement ps = prepare(con, ((UpdateQueryImpl) query).toSQL(params), params))
        {
            return ps.executeUpdate();
        }
    }

    /** Runs the DELETE; the count of rows deleted. */
    public int executeDelete(DeleteQuery query, Connection con) throws SQLException
    {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement ps = prepare(con, ((DeleteQueryImpl) query).toSQL(params), params))
        {
            return ps.executeUpdate();
        }
    }

    private PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
        {
            Object value = params.get(i);
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time) && !(value instanceof Timestamp))
            {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }
}
