package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.ConnectionManager;

import java.sql.Connection;
import java.util.Locale;

public class ConnectionUtil
{
    /**
     * The database server whose SQL the product speaks: "postgres" for a database that runs in
     * PostgreSQL mode, otherwise the product name of the database in lower case.
     */
    public static String getActiveDBServer() throws Exception
    {
        try (Connection connection = ConnectionManager.getConnection())
        {
            String url = connection.getMetaData().getURL().toUpperCase(Locale.ROOT);
            if (url.contains("MODE=POSTGRESQL") || url.startsWith("JDBC:POSTGRESQL:"))
            {
                return "postgres";
            }
            return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        }
    }
}
