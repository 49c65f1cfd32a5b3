/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.entity;

/** A field of an entity that leads to the records of another: the path segment, the entity, and the table that maps the two when there is one. */
public class Field
{
    private final String name;
    private final String refEntityName;
    private final String relationTable;

    public Field(String name, String refEntityName, String relationTable)
    {
        this.name = name;
        this.refEntityName = refEntityName;
        this.relationTable = relationTable;
    }

    public String getName()
    {
        return name;
    }

    public String getRefEntityName()
    {
        return refEntityName;
    }

    public Entity getRefEntity()
    {
        return Entity.getByName(refEntityName);
    }

    /** The table of (LevelID, EntityID[, StageID]) rows that maps a module's records to their approval levels. */
    public String getRelationTable()
    {
        return relationTable;
    }
}
