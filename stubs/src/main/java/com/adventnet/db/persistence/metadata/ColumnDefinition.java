/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition
{
    private final String columnName;
    private final String dataType;
    private final boolean nullable;
    private final UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition(String columnName, String dataType, boolean nullable, UniqueValueGeneration uniqueValueGeneration)
    {
        this.columnName = columnName;
        this.dataType = dataType;
        this.nullable = nullable;
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /** CHAR, NCHAR (large text), BIGINT, INTEGER, DOUBLE, BOOLEAN, TIMESTAMP, DATE, or the database's own name. */
    public String getDataType()
    {
        return dataType;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public UniqueValueGeneration getUniqueValueGeneration()
    {
        return uniqueValueGeneration;
    }
}
