/* Stand-in for the query builder framework: an aggregate (such as COUNT) over a module column named by its alias. */
package com.calvodex.framework.sqlbuilder;

public class AggregateColumn
{
    final String alias;
    final String function;

    public AggregateColumn(String alias, String function)
    {
        this.alias = alias;
        this.function = function;
    }
}
