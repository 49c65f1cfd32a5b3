/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

/** Rows grouped by table, with the rows added, changed or deleted since they were read. */
public interface DataObject extends Cloneable
{
    boolean containsTable(String tableName);

    boolean isEmpty();

    List<String> getTableNames();

    int size(String tableName);

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The pending inserts and updates, in the order they were made. */
    List<ActionInfo> getOperations();

    Object clone();
}
