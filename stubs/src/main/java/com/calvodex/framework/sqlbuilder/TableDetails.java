/* Stand-in for the query builder framework: one table of a module, its attributes and its columns keyed by alias. */
package com.calvodex.framework.sqlbuilder;

import java.util.HashMap;
import java.util.Map;

public class TableDetails
{
    public String name, alias, pkColumn, parenttable, joinwith, matchingCols, regularSyncCriteria, fullSyncCriteria, concatQuery, description, parentModule,
            createdTime, dependency, isTemplateTable, nonAppTables, uniqueColumns, query;
    public Boolean isMultiSelectTable, hugeDataDump;
    public boolean isUniquePK;
    public boolean timeBound = true;
    public Map<String, ColumnDetails> columns;
    /** Every attribute of the table element, by attribute name. */
    public Map otherDetails = new HashMap();
}
