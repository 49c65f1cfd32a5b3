/*
 * Stand-in for the query builder framework's query generator: builds the SELECT of a module from
 * the modules XML. The base table is the one with pkColumn; every other table is left-joined to
 * its parenttable along the foreign key between the two (the key holding the joinwith column when
 * one is named), under its alias when it has one. Fields, aggregates and conditions name module
 * columns by alias; "*" asks for every column but the static ones.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryGenerator
{
    private final String moduleName;
    private final ModuleDetails module;
    private final List<Column> fields = new ArrayList<>();
    private final List<Column> aggregates = new ArrayList<>();
    private Criteria criteria;

    public QueryGenerator(String moduleName) throws Exception
    {
        this.moduleName = moduleName;
        this.module = AQBManager.getInstance().getModuleDetails(moduleName);
        if (module == null)
        {
            throw new Exception("No module " + moduleName + " in the modules XML");
        }
    }

    public void addFields(String[] aliases) throws Exception
    {
        for (String alias : aliases)
        {
            if ("*".equals(alias))
            {
                for (Map.Entry<String, TableDetails> table : module.tableDetails.entrySet())
                {
                    for (ColumnDetails column : table.getValue().columns.values())
                    {
                        if (!column.isStatic)
                        {
                            fields.add(Column.getColumn(table.getKey(), column.name, column.alias));
                        }
                    }
                }
            }
            else
            {
                fields.add(column(alias));
            }
        }
    }

    public void addAggregateFields(List<AggregateColumn> columns) throws Exception
    {
        for (AggregateColumn aggregate : columns)
        {
            if (!"COUNT".equalsIgnoreCase(aggregate.function))
            {
                throw new Exception("Aggregate " + aggregate.function + " is not supported");
            }
            aggregates.add(column(aggregate.alias).count());
        }
    }

    public void addCriteria(Compare compare) throws Exception
    {
        Criteria condition = new Criteria(column(compare.alias), compare.value, compare.operator);
        criteria = criteria == null ? condition : criteria.and(condition);
    }

    /** The module's SELECT: aggregates first, then the fields, grouped by the fields when there are aggregates. */
    public SelectQuery getSelectQuery() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table(module.baseTable));
        for (Map.Entry<String, TableDetails> table : module.tableDetails.entrySet())
        {
            TableDetails child = table.getValue();
            if (table.getKey().equals(module.baseTable))
            {
                continue;
            }
            String parent = child.parenttable != null ? child.parenttable : module.baseTable;
            String parentKey = parent;
            for (Map.Entry<String, TableDetails> other : module.tableDetails.entrySet())
            {
                if (other.getValue().name.equalsIgnoreCase(parent) && other.getValue().alias == null)
                {
                    parentKey = other.getKey();
                }
            }
            ForeignKeyDefinition key = null;
            for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(parent, child.name))
            {
                if (key == null || (child.joinwith != null && fk.getFkColumns().contains(child.joinwith)))
                {
                    key = fk;
                }
            }
            if (key == null)
            {
                throw new Exception("No foreign key joins " + child.name + " to " + parent + " in module " + moduleName);
            }
            boolean parentRefers = key.getSlaveTableName().equalsIgnoreCase(parent);
            List<String> parentColumns = parentRefers ? key.getFkColumns() : key.getFkRefColumns();
            List<String> childColumns = parentRefers ? key.getFkRefColumns() : key.getFkColumns();
            query.addJoin(new Join(parent, child.name, parentColumns.toArray(new String[0]), childColumns.toArray(new String[0]), parentKey, table.getKey(), Join.LEFT_JOIN));
        }
        aggregates.forEach(query::addSelectColumn);
        fields.forEach(query::addSelectColumn);
        if (!aggregates.isEmpty() && !fields.isEmpty())
        {
            query.setGroupByClause(new GroupByClause(new ArrayList<>(fields)));
        }
        query.setCriteria(criteria);
        return query;
    }

    private Column column(String alias) throws Exception
    {
        for (Map.Entry<String, TableDetails> table : module.tableDetails.entrySet())
        {
            ColumnDetails column = table.getValue().columns.get(alias);
            if (column != null)
            {
                return Column.getColumn(table.getKey(), column.name, alias);
            }
        }
        throw new Exception("No column " + alias + " in module " + moduleName);
    }
}
