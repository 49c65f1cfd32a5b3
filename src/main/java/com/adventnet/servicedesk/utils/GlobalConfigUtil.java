package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The product's settings: table GlobalConfig, a PARAMVALUE per CATEGORY and PARAMETER. */
public class GlobalConfigUtil
{
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    private static Criteria criteria(String table, String parameter, String category)
    {
        return new Criteria(Column.getColumn(table, "CATEGORY"), category, 0).and(new Criteria(Column.getColumn(table, "PARAMETER"), parameter, 0));
    }

    /** The value of a setting in a table of them (a PARAMVALUE per CATEGORY and PARAMETER), or null when it is not set. */
    public static String getParamValue(String table, String parameter, String category) throws DataAccessException
    {
        DataObject dataObject = DataAccess.get(table, criteria(table, parameter, category));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(table, "PARAMVALUE");
    }

    /** The setting's value, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException
    {
        return getParamValue("GlobalConfig", parameter, category);
    }

    /** The setting's value, or the default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException
    {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** Sets the value, adding the setting when it is not there. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException
    {
        DataObject dataObject = DataAccess.get("GlobalConfig", criteria("GlobalConfig", parameter, category));
        if (dataObject.isEmpty())
        {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
        else
        {
            Row row = dataObject.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }
}
