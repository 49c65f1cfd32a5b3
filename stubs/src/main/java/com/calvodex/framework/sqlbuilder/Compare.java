/* Stand-in for the query builder framework: a condition on a module column named by its alias, with a Criteria operator. */
package com.calvodex.framework.sqlbuilder;

public class Compare
{
    final String alias;
    final Object value;
    final int operator;

    public Compare(String alias, Object value, int operator)
    {
        this.alias = alias;
        this.value = value;
        this.operator = operator;
    }
}
