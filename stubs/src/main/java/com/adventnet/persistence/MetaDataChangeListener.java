/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

/** Told by DataAccess when tables are created or dropped. */
public interface MetaDataChangeListener
{
    void tableAdded(String tableName);

    void tableRemoved(String tableName);
}
