/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data object: rows in the order they were read or added. A row read from the database and
 * then set is an update; a row added here is an insert; deleteRows keeps the removed rows as
 * deletes until the object is written.
 */
public class WritableDataObject implements DataObject
{
    private List<Row> rows = new ArrayList<>();
    private List<Row> deleted = new ArrayList<>();

    private List<Row> rows(String tableName, Criteria criteria)
    {
        List<Row> result = new ArrayList<>();
        for (Row row : rows)
        {
            if (row.getTableName().equalsIgnoreCase(tableName) && (criteria == null || criteria.matches(row)))
            {
                result.add(row);
            }
        }
        return result;
    }

    /** All rows, for writing. */
    List<Row> getAllRows()
    {
        return rows;
    }

    List<Row> getDeletedRows()
    {
        return deleted;
    }

    @Override
    public boolean containsTable(String tableName)
    {
        return !rows(tableName, null).isEmpty();
    }

    @Override
    public boolean isEmpty()
    {
        return rows.isEmpty();
    }

    @Override
    public List<String> getTableNames()
    {
        List<String> names = new ArrayList<>();
        for (Row row : rows)
        {
            if (!names.stream().anyMatch(n -> n.equalsIgnoreCase(row.getTableName())))
            {
                names.add(row.getTableName());
            }
        }
        return names;
    }

    /** The tables with rows to insert, update or delete. */
    public List<String> getModifiedTables()
    {
        List<String> names = new ArrayList<>();
        for (ActionInfo action : getOperations())
        {
            if (!names.stream().anyMatch(n -> n.equalsIgnoreCase(action.getValue().getTableName())))
            {
                names.add(action.getValue().getTableName());
            }
        }
        return names;
    }

    @Override
    public int size(String tableName)
    {
        return rows(tableName, null).size();
    }

    @Override
    public Iterator<Row> getRows(String tableName)
    {
        return rows(tableName, null).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria)
    {
        return rows(tableName, criteria).iterator();
    }

    @Override
    public Row getRow(String tableName)
    {
        return getRow(tableName, null);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria)
    {
        List<Row> found = rows(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException
    {
        Row row = getRow(tableName);
        if (row == null)
        {
            throw new DataAccessException("The data object has no row of " + tableName);
        }
        return row;
    }

    @Override
    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria)
    {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void addRow(Row row)
    {
        if (!rows.contains(row))
        {
            row.operation = row.isNew() ? Row.INSERT : row.operation;
            rows.add(row);
        }
    }

    /** Adds a row read from the database. */
    void addReadRow(Row row)
    {
        rows.add(row);
    }

    @Override
    public void updateRow(Row row)
    {
        if (!rows.contains(row))
        {
            List pk = row.getPKColumns();
            for (int i = 0; i < rows.size(); i++)
            {
                Row old = rows.get(i);
                if (old.getTableName().equalsIgnoreCase(row.getTableName()) && !pk.isEmpty() && samePK(old, row, pk))
                {
                    rows.set(i, row);
                    break;
                }
            }
        }
        if (!row.isNew())
        {
            row.operation = Row.UPDATE;
        }
    }

    private static boolean samePK(Row a, Row b, List pk)
    {
        for (Object column : pk)
        {
            Object va = a.get((String) column);
            if (va == null || !va.equals(b.get((String) column)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria)
    {
        for (Row row : rows(tableName, criteria))
        {
            rows.remove(row);
            if (!row.isNew())
            {
                row.operation = Row.DELETE;
                deleted.add(row);
            }
        }
    }

    @Override
    public List<ActionInfo> getOperations()
    {
        List<ActionInfo> actions = new ArrayList<>();
        for (Row row : rows)
        {
            if (row.isNew())
            {
                actions.add(new ActionInfo(row, Row.INSERT));
            }
            else if (row.getOperationIndex() == Row.UPDATE)
            {
                actions.add(new ActionInfo(row, Row.UPDATE));
            }
        }
        for (Row row : deleted)
        {
            actions.add(new ActionInfo(row, Row.DELETE));
        }
        return actions;
    }

    /** Marks every row as written. */
    void clean()
    {
        for (Row row : rows)
        {
            row.markClean();
        }
        deleted.clear();
    }

    @Override
    public Object clone()
    {
        WritableDataObject copy = new WritableDataObject();
        for (Row row : rows)
        {
            copy.rows.add(row.clone());
        }
        for (Row row : deleted)
        {
            copy.deleted.add(row.clone());
        }
        return copy;
    }

    @Override
    public String toString()
    {
        return rows.toString();
    }
}
