/* Stand-in for the query builder framework: one column of a module table. */
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails
{
    public String alias, name, hide, type, replace, replaceWith, tempName, formulaColumn;
    public boolean isHtmlField, isStatic, ignoreError;
    public boolean lookup = true, defaultVal = true, metaInfo = true;
}
