package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

public class ConnectionUtil
{
    /**
     * The database server whose SQL the product speaks: the product name of the database in lower
     * case, or "postgres" for an H2 database that runs in PostgreSQL mode.
     */
    public static String getActiveDBServer() throws Exception
    {
        try (Connection connection = ConnectionManager.getConnection())
        {
            String server = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
            if (server.equals("h2"))
            {
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'"))
                {
                    if (rs.next() && "PostgreSQL".equalsIgnoreCase(rs.getString(1)))
                    {
                        return "postgres";
                    }
                }
            }
            return server.startsWith("postgres") ? "postgres" : server;
        }
    }
}
