package com.calvodex.servicedesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceHandles;
import com.adventnet.persistence.Row;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The program started as bin/run.sh starts it, and rows added as the tests need them. */
public class SchedTestData
{
    public static void init() throws Exception
    {
        ProductServer.port();
    }

    /** A new row of the table with the column/value pairs. */
    public static Row row(String table, Object... columnsAndValues)
    {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** Adds a row of the table with the column/value pairs and returns it with its generated keys. */
    public static Row add(String table, Object... columnsAndValues) throws Exception
    {
        return add(PersistenceHandles.intercepted(), table, columnsAndValues);
    }

    /** Adds the row through the persistence handle (past the interceptors with the direct one). */
    public static Row add(Persistence persistence, String table, Object... columnsAndValues) throws Exception
    {
        DataObject dob = persistence.constructDataObject();
        dob.addRow(row(table, columnsAndValues));
        persistence.add(dob);
        return dob.getFirstRow(table);
    }

    /** A mail server on a free loopback port, made the desk's one outgoing mail server. */
    public static GreenMail mailServer() throws Exception
    {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        Browser.sql("DELETE FROM OutgoingMailServer");
        add("OutgoingMailServer", "SERVERNAME", "127.0.0.1", "PORT", mail.getSmtp().getPort(), "SENDERADDRESS", "desk@127.0.0.1");
        return mail;
    }

    /** An active user of portal 1 with a mail address and a mobile number. */
    public static Long addUser(String name, String mail, String mobile) throws Exception
    {
        Long userId = (Long) add("AaaUser", "FIRST_NAME", name).get("USER_ID");
        add("SDUser", "USERID", userId, "STATUS", "ACTIVE");
        add("PortalUsers", "USERID", userId, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        Long contactId = (Long) add("AaaContactInfo", "EMAILID", mail, "MOBILE", mobile).get("CONTACTINFO_ID");
        add("AaaUserContactInfo", "USER_ID", userId, "CONTACTINFO_ID", contactId);
        return userId;
    }

    /** Gives the user a login to the System service with the named roles. */
    public static void addRoles(Long userId, String... roles) throws Exception
    {
        Long loginId = (Long) add("AaaLogin", "USER_ID", userId, "NAME", "user" + userId).get("LOGIN_ID");
        Object serviceId = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", 0)).getFirstValue("AaaService", "SERVICE_ID");
        Long accountId = (Long) add("AaaAccount", "LOGIN_ID", loginId, "SERVICE_ID", serviceId).get("ACCOUNT_ID");
        for (String role : roles)
        {
            DataObject roleDO = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), role, 0));
            Object roleId = roleDO.containsTable("AaaRole") ? roleDO.getFirstValue("AaaRole", "ROLE_ID") : add("AaaRole", "NAME", role).get("ROLE_ID");
            add("AaaAuthorizedRole", "ACCOUNT_ID", accountId, "ROLE_ID", roleId);
        }
    }
}
