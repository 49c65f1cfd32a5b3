/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryConverter;

/** Parses one SELECT statement into the mutable SelectQueryStatement tree. */
public class SwisSQLAPI
{
    private String sqlString;

    public void setSQLString(String sqlString)
    {
        this.sqlString = sqlString;
    }

    public Object parse() throws Exception
    {
        return SelectQueryConverter.parse(sqlString);
    }
}
