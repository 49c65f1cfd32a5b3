/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads and writes data objects over JDBC. Every call passes through the registered interceptors
 * in the order they were registered; the last one hands the request to the database. Writes drop
 * the cached entries tied to the tables they change.
 */
public class DataAccess
{
    /**
     * The static calls use the intercepted handle: each call becomes a persistence request that
     * runs through the chain addInterceptor rebuilds, with the first-registered interceptor at the
     * head and a fresh Terminal at the end. Terminal takes a connection from ConnectionManager,
     * which is the thread's transaction connection when one is active, carries out the request,
     * and passes the tables that deletes, update queries and data-object writes change to
     * CacheManager. retrieve splits each result row into one Row per table. It skips a table whose
     * values are all null when the row spans several tables, and drops repeats of the same table
     * and primary key; where the key is not in the row, it compares all the row's values instead.
     * write deletes rows in reverse order, then inserts new rows and updates only the changed
     * columns. It commits or rolls back itself only when the connection came in auto-commit mode.
     */
    private static final List<PersistenceInterceptor> INTERCEPTORS = new ArrayList<>();
    private static final List<MetaDataChangeListener> LISTENERS = new ArrayList<>();
    private static volatile PersistenceInterceptor head = new Terminal();
    private static volatile Function<String, Object> keyGenerator;

    /** The handle that passes through the interceptors (DataAccess's own static calls use it). */
    static final Persistence INTERCEPTED = new Handle(true);
    /** The handle that goes to the database directly. */
    static final Persistence DIRECT = new Handle(false);

    public static synchronized void addInterceptor(PersistenceInterceptor interceptor)
    {
        INTERCEPTORS.add(interceptor);
        PersistenceInterceptor next = new Terminal();
        for (int i = INTERCEPTORS.size() - 1; i >= 0; i--)
        {
            INTERCEPTORS.get(i).setNextInterceptor(next);
            next = INTERCEPTORS.get(i);
        }
        head = next;
    }

    /** The product's generator of new keys, by generator name; where it answers null the database generates the key. */
    public static void setKeyGenerator(Function<String, Object> generator)
    {
        keyGenerator = generator;
    }

    public static void registerForMetaDataChanges(MetaDataChangeListener listener)
    {
        synchronized (LISTENERS)
        {
            LISTENERS.add(listener);
        }
    }

    /** Tells the listeners that tables were created or dropped (after DDL). */
    public static void metaDataChanged(List<String> added, List<String> removed)
    {
        MetaDataUtil.reload();
        List<MetaDataChangeListener> listeners;
        synchronized (LISTENERS)
        {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (MetaDataChangeListener listener : listeners)
        {
            for (String table : added)
            {
                listener.tableAdded(table);
            }
            for (String table : removed)
            {
                listener.tableRemoved(table);
            }
        }
    }

    public static DataObject constructDataObject()
    {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        return INTERCEPTED.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        return INTERCEPTED.get(tableName, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        return INTERCEPTED.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException
    {
        return INTERCEPTED.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException
    {
        return INTERCEPTED.update(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException
    {
        return INTERCEPTED.delete(criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException
    {
        return INTERCEPTED.delete(query);
    }

    /** The table of the criteria's leftmost column. */
    static String tableOf(Criteria criteria)
    {
        while (criteria.getLeftCriteria() != null)
        {
            criteria = criteria.getLeftCriteria();
        }
        return criteria.getColumn().getTableAlias();
    }

    static SelectQuery selectAll(String tableName, Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return query;
    }

    private static class Handle implements Persistence
    {
        private final boolean intercepted;

        Handle(boolean intercepted)
        {
            this.intercepted = intercepted;
        }

        private Object process(PersistenceRequest request) throws DataAccessException
        {
            return (intercepted ? head : new Terminal()).process(request);
        }

        @Override
        public DataObject get(SelectQuery query) throws DataAccessException
        {
            return (DataObject) process(new RetrievePersistenceRequest(query));
        }

        @Override
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException
        {
            return get(selectAll(tableName, criteria));
        }

        @Override
        public DataObject add(DataObject dataObject) throws DataAccessException
        {
            return (DataObject) process(new CreatePersistenceRequest(dataObject));
        }

        @Override
        public DataObject update(DataObject dataObject) throws DataAccessException
        {
            return (DataObject) process(new ModifyPersistenceRequest(dataObject));
        }

        @Override
        public int update(UpdateQuery query) throws DataAccessException
        {
            return (Integer) process(new ModifyPersistenceRequest(query));
        }

        @Override
        public int delete(Criteria criteria) throws DataAccessException
        {
            return (Integer) process(new DeletePersistenceRequest(tableOf(criteria), criteria));
        }

        @Override
        public int delete(DeleteQuery query) throws DataAccessException
        {
            return (Integer) process(new DeletePersistenceRequest(query));
        }

        @Override
        public DataObject constructDataObject()
        {
            return new WritableDataObject();
        }
    }

    /** The end of the chain: carries the request out on the database. */
    private static class Terminal implements PersistenceInterceptor
    {
        @Override
        public Object process(PersistenceRequest request) throws DataAccessException
        {
            try (Connection con = ConnectionManager.getConnection())
            {
                switch (request.getOperationType())
                {
                    case PersistenceRequest.RETRIEVE:
                        return retrieve(((RetrievePersistenceRequest) request).getQuery(), con);
                    case PersistenceRequest.ADD:
                        return write(((CreatePersistenceRequest) request).getDataObject(), con);
                    case PersistenceRequest.MODIFY:
                        ModifyPersistenceRequest modify = (ModifyPersistenceRequest) request;
                        if (modify.getUpdateQuery() != null)
                        {
                            int count = RelationalAPI.getInstance().executeUpdate(modify.getUpdateQuery(), con);
                            tablesChanged(request.getTableList());
                            return count;
                        }
                        return write(modify.getDataObject(), con);
                    default:
                        DeletePersistenceRequest delete = (DeletePersistenceRequest) request;
                        DeleteQuery query = delete.getQuery();
                        if (query == null)
                        {
                            OperationInfo info = (OperationInfo) delete.getContextInfo(delete.getCriteria());
                            if (info == null)
                            {
                                info = DeleteUtil.getDeleteInfo(request.getTableList().get(0), delete.getCriteria());
                            }
                            query = new DeleteQueryImpl(info.getTableName());
                            query.setCriteria(info.getCriteria());
                        }
                        int count = RelationalAPI.getInstance().executeDelete(query, con);
                        tablesChanged(request.getTableList());
                        return count;
                }
            }
            catch (SQLException e)
            {
                throw new DataAccessException(e.getMessage(), e);
            }
        }

        @Override
        public void setNextInterceptor(PersistenceInterceptor next)
        {
        }

        @Override
        public void cleanup()
        {
        }

        @Override
        public String getInterceptorName()
        {
            return "DataAccess";
        }

        @Override
        public void setBeanConfiguration(DataObject configuration)
        {
        }
    }

    private static void tablesChanged(List<String> tables)
    {
        CacheManager.tablesChanged(tables);
    }

    /**
     * The table name and column name of each result column of the query, in order; "*" stands for
     * all the columns of a table of the database, in their order.
     */
    private static List<String[]> resultColumns(SelectQuery query)
    {
        Map<String, String> aliases = new HashMap<>();
        for (Table table : query.getTableList())
        {
            aliases.put(table.getTableAlias().toUpperCase(), table.getTableName());
        }
        List<String[]> result = new ArrayList<>();
        for (Column column : query.getSelectColumns())
        {
            String table = column.getTableAlias() == null ? query.getTableList().get(0).getTableName() : aliases.get(column.getTableAlias().toUpperCase());
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            if ("*".equals(column.getColumnName()) && td != null)
            {
                for (ColumnDefinition cd : td.getColumnList())
                {
                    result.add(new String[] {td.getTableName(), cd.getColumnName()});
                }
            }
            else
            {
                result.add(new String[] {table, column.getColumnAlias()});
            }
        }
        return result;
    }

    static DataObject retrieve(SelectQuery query, Connection con) throws SQLException
    {
        List<String[]> columns = resultColumns(query);
        WritableDataObject dataObject = new WritableDataObject();
        Set<String> seen = new HashSet<>();
        DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
        try
        {
            int count = ds.getColumnCount();
            if (columns.size() != count)
            {
                columns = new ArrayList<>();
                for (int i = 1; i <= count; i++)
                {
                    columns.add(new String[] {query.getTableList().get(0).getTableName(), ds.getColumnName(i)});
                }
            }
            while (ds.next())
            {
                Map<String, List<Object>> values = new java.util.LinkedHashMap<>();
                Map<String, List<String>> names = new HashMap<>();
                for (int i = 1; i <= count; i++)
                {
                    String[] tc = columns.get(i - 1);
                    if (tc[0] == null)
                    {
                        continue;
                    }
                    values.computeIfAbsent(tc[0], k -> new ArrayList<>()).add(plain(ds.getValue(i)));
                    names.computeIfAbsent(tc[0], k -> new ArrayList<>()).add(tc[1]);
                }
                for (Map.Entry<String, List<Object>> entry : values.entrySet())
                {
                    List<Object> v = entry.getValue();
                    if (v.stream().allMatch(o -> o == null) && values.size() > 1)
                    {
                        continue;
                    }
                    Row row = Row.fromDatabase(entry.getKey(), names.get(entry.getKey()), v);
                    String key = entry.getKey().toUpperCase() + keyOf(row, v);
                    if (seen.add(key))
                    {
                        dataObject.addReadRow(row);
                    }
                }
            }
        }
        finally
        {
            ds.close();
        }
        return dataObject;
    }

    private static String keyOf(Row row, List<Object> values)
    {
        List pk = row.getPKColumns();
        List<Object> key = new ArrayList<>();
        for (Object column : pk)
        {
            if (!row.getColumns().stream().anyMatch(c -> c.equalsIgnoreCase((String) column)))
            {
                return values.toString();
            }
            key.add(row.get((String) column));
        }
        return pk.isEmpty() ? values.toString() : key.toString();
    }

    private static Object plain(Object value) throws SQLException
    {
        if (value instanceof Clob)
        {
            try (Reader reader = ((Clob) value).getCharacterStream())
            {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = reader.read(buf)) > 0;)
                {
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            }
            catch (java.io.IOException e)
            {
                throw new SQLException(e);
            }
        }
        return value;
    }

    /** Writes the data object's inserts, updates and deletes in one transaction. */
    static DataObject write(DataObject dataObject, Connection con) throws SQLException, DataAccessException
    {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        boolean own = con.getAutoCommit();
        con.setAutoCommit(false);
        Set<String> changed = new HashSet<>();
        try
        {
            List<Row> deleted = dobj.getDeletedRows();
            for (int i = deleted.size() - 1; i >= 0; i--)
            {
                Row row = deleted.get(i);
                List<Object> params = new ArrayList<>();
                String sql = "DELETE FROM " + quote(definition(row).getTableName()) + " WHERE " + pkWhere(row, params);
                execute(con, sql, params);
                changed.add(row.getTableName());
            }
            for (Row row : dobj.getAllRows())
            {
                if (row.isNew())
                {
                    insert(row, con);
                    changed.add(row.getTableName());
                }
                else if (row.getOperationIndex() == Row.UPDATE)
                {
                    TableDefinition td = definition(row);
                    List<Object> params = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("UPDATE ").append(quote(td.getTableName())).append(" SET ");
                    String sep = "";
                    for (String column : row.getColumns())
                    {
                        ColumnDefinition cd = td.getColumnDefinitionByName(column);
                        Object value = row.get(column);
                        if (cd != null && !java.util.Objects.equals(value, row.getOriginalValue(column)))
                        {
                            sql.append(sep).append(quote(cd.getColumnName())).append(" = ?");
                            params.add(value);
                            sep = ", ";
                        }
                    }
                    if (!params.isEmpty())
                    {
                        sql.append(" WHERE ").append(pkWhere(row, params));
                        execute(con, sql.toString(), params);
                        changed.add(row.getTableName());
                    }
                }
            }
            if (own)
            {
                con.commit();
            }
        }
        catch (SQLException | DataAccessException e)
        {
            if (own)
            {
                con.rollback();
            }
            throw e;
        }
        finally
        {
            if (own)
            {
                con.setAutoCommit(true);
            }
        }
        dobj.clean();
        tablesChanged(new ArrayList<>(changed));
        return dobj;
    }

    private static TableDefinition definition(Row row) throws DataAccessException
    {
        TableDefinition td = row.getTableDefinition();
        if (td == null)
        {
            throw new DataAccessException("No such table: " + row.getTableName());
        }
        return td;
    }

    private static void insert(Row row, Connection con) throws SQLException, DataAccessException
    {
        TableDefinition td = definition(row);
        List<Object> params = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        ColumnDefinition generated = null;
        for (ColumnDefinition cd : td.getColumnList())
        {
            Object raw = row.getRaw(cd.getColumnName());
            Object value = row.get(cd.getColumnName());
            if (cd.getUniqueValueGeneration() != null && (value == null || value instanceof UniqueValueHolder))
            {
                value = keyGenerator == null ? null : keyGenerator.apply(cd.getUniqueValueGeneration().getGeneratorName());
                if (value == null)
                {
                    generated = cd;
                    continue;
                }
                if (raw instanceof UniqueValueHolder)
                {
                    ((UniqueValueHolder) raw).setValue(value);
                }
                row.set(cd.getColumnName(), value);
                raw = value;
            }
            if (raw == null && !row.getColumns().stream().anyMatch(c -> c.equalsIgnoreCase(cd.getColumnName())))
            {
                continue;
            }
            if (value instanceof UniqueValueHolder)
            {
                throw new DataAccessException("The key " + value + " is not yet generated for " + td.getTableName());
            }
            names.append(names.length() == 0 ? "" : ", ").append(quote(cd.getColumnName()));
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(value);
        }
        String sql = "INSERT INTO " + quote(td.getTableName()) + (names.length() == 0 ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
        try (PreparedStatement ps = generated == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[] {generated.getColumnName()}))
        {
            bind(ps, params);
            ps.executeUpdate();
            if (generated != null)
            {
                try (ResultSet keys = ps.getGeneratedKeys())
                {
                    keys.next();
                    Object key = keys.getObject(1);
                    Object holder = row.getRaw(generated.getColumnName());
                    if (holder instanceof UniqueValueHolder)
                    {
                        ((UniqueValueHolder) holder).setValue(key);
                    }
                    else
                    {
                        row.set(generated.getColumnName(), key);
                    }
                }
            }
        }
    }

    private static String pkWhere(Row row, List<Object> params) throws DataAccessException
    {
        TableDefinition td = definition(row);
        List<String> pk = td.getPrimaryKey().getColumnList();
        if (pk.isEmpty())
        {
            throw new DataAccessException("The table " + td.getTableName() + " has no primary key");
        }
        StringBuilder sql = new StringBuilder();
        for (String column : pk)
        {
            Object value = row.getOriginalValue(column);
            sql.append(sql.length() == 0 ? "" : " AND ").append(quote(column)).append(" = ?");
            params.add(value != null ? value : row.get(column));
        }
        return sql.toString();
    }

    private static String quote(String name)
    {
        return "\"" + name + "\"";
    }

    private static void execute(Connection con, String sql, List<Object> params) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            bind(ps, params);
            ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException
    {
        for (int i = 0; i < params.size(); i++)
        {
            ps.setObject(i + 1, params.get(i));
        }
    }
}
