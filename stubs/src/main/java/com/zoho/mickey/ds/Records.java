/* Stand-in for the record streaming API (com.zoho.mickey.ds): see README, "Stand-ins". */
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.ConnectionManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Runs a query and hands its records to a consumer, all in one group (in memory). */
public class Records
{
    private final SelectQuery query;

    private Records(SelectQuery query)
    {
        this.query = query;
    }

    public static Records query(SelectQuery query)
    {
        return new Records(query);
    }

    public Records type(Record.Type type)
    {
        return this;
    }

    public void forAll(Consumer<Iterable<Record>> consumer) throws Exception
    {
        List<Record> records = new ArrayList<>();
        try (Connection con = ConnectionManager.getConnection())
        {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
            try
            {
                while (ds.next())
                {
                    List<Object> values = new ArrayList<>();
                    for (int i = 1; i <= ds.getColumnCount(); i++)
                    {
                        values.add(ds.getValue(i));
                    }
                    records.add(new Record(values));
                }
            }
            finally
            {
                ds.close();
            }
        }
        consumer.accept(records);
    }
}
