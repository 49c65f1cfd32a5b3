package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Plain database helpers: connections and single rows. */
public class DBUtilities
{
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance()
    {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException
    {
        return RelationalAPI.getInstance().getConnection();
    }

    /** A connection for the named purpose (the name is only a label). */
    public Connection getConnection(String purpose) throws SQLException
    {
        return getConnection();
    }

    /** The first of the table's rows that match the criteria, or null. */
    public Row getTheFirstRow(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria).getRow(tableName);
    }

    public static void closeQuietly(Statement statement)
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (SQLException e)
        {
        }
    }

    public static void closeQuietly(Connection connection)
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (SQLException e)
        {
        }
    }
}
