package com.calvodex.servicedesk.approval;

/**
 * A module's side of multi-level approvals: the table that maps the module's records to their
 * approval levels (columns LevelID, EntityID and, where the module has stages, the stage column),
 * the module's own table and key column, and the record's current stage.
 */
public abstract class MLAModuleHandler
{
    private String stageColumn;

    public abstract String getModuleMappingTable();

    public abstract String getBaseTableName();

    public abstract String getBaseColumnName();

    /** The stage the record is in now; null for a module without stages. */
    public abstract Long getCurrentStageId(Long moduleId) throws Exception;

    public void setStageColumn(String stageColumn)
    {
        this.stageColumn = stageColumn;
    }

    public String getStageColumn()
    {
        return stageColumn;
    }
}
