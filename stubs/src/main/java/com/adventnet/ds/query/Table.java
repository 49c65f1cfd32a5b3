/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** A table of a query, with the alias its columns are named by (the table name unless given). */
public class Table
{
    private String tableName;
    private String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    /** The FROM item: the name, then the alias when it differs. */
    void appendSQL(StringBuilder sql, List<Object> params)
    {
        sql.append(name(tableName));
        if (!tableAlias.equals(tableName))
        {
            sql.append(' ').append(name(tableAlias));
        }
    }

    /** The words H2 reserves, which a table or column name (such as FROM) must then be quoted as. */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(("ALL AND ANY ARRAY AS ASYMMETRIC AUTHORIZATION BETWEEN BOTH CASE CAST CHECK CONSTRAINT CROSS "
        + "CURRENT_CATALOG CURRENT_DATE CURRENT_PATH CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DAY DEFAULT "
        + "DISTINCT ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN FROM FULL GROUP GROUPS HAVING HOUR IF ILIKE IN INNER INTERSECT INTERVAL "
        + "IS JOIN KEY LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP MINUS MINUTE MONTH NATURAL NOT NULL OFFSET ON OR ORDER OVER "
        + "PARTITION PRIMARY QUALIFY RANGE REGEXP RIGHT ROW ROWNUM ROWS SECOND SELECT SESSION_USER SET SOME SYMMETRIC SYSTEM_USER TABLE "
        + "TO TOP TRAILING TRUE UESCAPE UNION UNIQUE UNKNOWN USER USING VALUE VALUES WHEN WHERE WINDOW WITH YEAR _ROWID_").split(" ")));

    /** A table, alias or column name as SQL: as written, or quoted when it is a reserved word or no plain name (such as an alias with spaces). */
    static String name(String identifier)
    {
        return KEYWORDS.contains(identifier.toUpperCase(Locale.ROOT)) || !identifier.matches("[A-Za-z_][A-Za-z0-9_$]*") ? "\"" + identifier + "\"" : identifier;
    }

    @Override
    public String toString()
    {
        return tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
