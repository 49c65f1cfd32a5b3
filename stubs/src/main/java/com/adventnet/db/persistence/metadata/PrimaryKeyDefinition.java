/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition
{
    private final List<String> columns = new ArrayList<>();

    public List<String> getColumnList()
    {
        return columns;
    }
}
