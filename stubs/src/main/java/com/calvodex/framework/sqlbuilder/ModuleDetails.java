/* Stand-in for the query builder framework: one module of the modules XML, its tables keyed by alias or table name. */
package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleDetails
{
    public String baseTable;
    public Map<String, TableDetails> tableDetails = new LinkedHashMap<>();
}
