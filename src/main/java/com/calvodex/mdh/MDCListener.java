/*
 * Keeps three MDHSettings lists current as tables are created or dropped: direct, referred and
 * nullable-referred servicedesk instance tables. On creation, each foreign key of the new table is
 * classified against the lists. For example, a table A with a key to HelpDeskDetails and a
 * nullable HELPDESKID joins all three lists. A table B with a key to A joins the referred list,
 * and because A is nullable-referred, it joins the nullable-referred list too. On removal, the
 * name is dropped from every list.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.MetaDataChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps MDHSettings' lists of servicedesk instance tables current when tables are created or
 * dropped: a table with a foreign key to HelpDeskDetails is a direct one, a table with a foreign
 * key to an instance table is a referred one.
 */
public class MDCListener implements MetaDataChangeListener
{
    private static final Logger LOGGER = Logger.getLogger(MDCListener.class.getName());

    public void tableAdded(String tableName)
    {
        try
        {
            MDHSettings settings = MDHSettings.getInstance();
            // Runs before the loop, whose checks read MDHSettings' lists.
            settings.loadReferredMDHTables();
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
            for (ForeignKeyDefinition fkd : tableObj.getForeignKeyList())
            {
                String parent = fkd.parentTableName();
                ColumnDefinition helpdeskColumn = tableObj.getColumnDefinitionByName("HELPDESKID");
                // A key to HelpDeskDetails on a table without a HELPDESKID column falls through to
                // the parent check below.
                if ("HelpDeskDetails".equals(parent) && helpdeskColumn != null)
                {
                    settings.addDirectMDHTableToCache(tableObj.getTableName());
                    settings.addReferredMDHTableToCache(tableObj.getTableName());
                    if (helpdeskColumn.isNullable())
                    {
                        settings.addReferredNullableMDHTableToCache(tableObj.getTableName());
                    }
                }
                else if (settings.isMDHTable(parent))
                {
                    settings.addReferredMDHTableToCache(tableObj.getTableName());
                    // Nullability is inherited, so a chain of references from a nullable-referred
                    // table stays nullable-referred.
                    if (settings.isReferredNullableMDHTable(parent))
                    {
                        settings.addReferredNullableMDHTableToCache(tableObj.getTableName());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown, so neither listener method throws.
            LOGGER.log(Level.WARNING, "Unable to add the table " + tableName + " to the servicedesk instance tables", e);
        }
    }

    public void tableRemoved(String tableName)
    {
        try
        {
            MDHSettings settings = MDHSettings.getInstance();
            // All three removals run whatever lists the table was in; removing an absent name is
            // harmless to the others.
            settings.removeDirectMDHTableFromCache(tableName);
            settings.removeReferredMDHTableFromCache(tableName);
            settings.removeReferredNullableMDHTableFromCache(tableName);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to remove the table " + tableName + " from the servicedesk instance tables", e);
        }
    }
}
