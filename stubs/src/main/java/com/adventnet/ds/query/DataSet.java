/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The rows of an executed query, read forward; columns by 1-based index or by name. */
public class DataSet implements AutoCloseable
{
    private Statement statement;
    private ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet)
    {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException
    {
        return resultSet.getMetaData().getColumnCount();
    }

    /** The name (or alias) of the column in the result. */
    public String getColumnName(int index) throws SQLException
    {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public Object getValue(int index) throws SQLException
    {
        return resultSet.getObject(index);
    }

    public Object getValue(String columnName) throws SQLException
    {
        return resultSet.getObject(columnName);
    }

    public String getString(int index) throws SQLException
    {
        return resultSet.getString(index);
    }

    @Override
    public void close() throws SQLException
    {
        statement.close();
    }
}
