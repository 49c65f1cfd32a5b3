package com.calvodex.servicedesk;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.servlet.StartupListener;

/** The in-memory database of the tests, with rows added as the tests need them. */
public class SchedTestData
{
    public static synchronized void init() throws Exception
    {
        if (System.getProperty("db.url") == null)
        {
            System.setProperty("db.url", "jdbc:h2:mem:product;DB_CLOSE_DELAY=-1");
        }
        StartupListener.createSchema();
    }

    /** Adds a row of the table with the column/value pairs and returns it with its generated keys. */
    public static Row add(String table, Object... columnsAndValues) throws Exception
    {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dob = DataAccess.constructDataObject();
        dob.addRow(row);
        DataAccess.add(dob);
        return dob.getFirstRow(table);
    }

    /** A user with a mail address and a mobile number. */
    public static Long addUser(String name, String mail, String mobile) throws Exception
    {
        Long userId = (Long) add("AaaUser", "FIRST_NAME", name).get("USER_ID");
        Long contactId = (Long) add("AaaContactInfo", "EMAILID", mail, "MOBILE", mobile).get("CONTACTINFO_ID");
        add("AaaUserContactInfo", "USER_ID", userId, "CONTACTINFO_ID", contactId);
        return userId;
    }
}
