/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata;

/** A column whose values the database generates (an identity column). */
public class UniqueValueGeneration
{
    private final String generatorName;

    public UniqueValueGeneration(String generatorName)
    {
        this.generatorName = generatorName;
    }

    public String getGeneratorName()
    {
        return generatorName;
    }
}
