/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.functions;

import java.util.Vector;

/** A function call: name(arguments); each argument is a SelectColumn, or "*" as in COUNT(*). */
public class FunctionCalls
{
    private String functionName;
    private String argumentQualifier;
    private Vector functionArguments = new Vector();

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    /** DISTINCT, as in COUNT(DISTINCT x). */
    public void setArgumentQualifier(String argumentQualifier)
    {
        this.argumentQualifier = argumentQualifier;
    }

    public Vector getFunctionArguments()
    {
        return functionArguments;
    }

    public void setFunctionArguments(Vector functionArguments)
    {
        this.functionArguments = functionArguments;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder(functionName).append('(');
        if (argumentQualifier != null)
        {
            sql.append(argumentQualifier).append(' ');
        }
        for (int i = 0; i < functionArguments.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(functionArguments.get(i));
        }
        return sql.append(')').toString();
    }
}
