/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthDBUtil
{
    private static final String[][] ACCOUNT_TABLES = {
        {"AaaLogin", "AaaAccount", "LOGIN_ID"}, {"AaaAccount", "AaaService", "SERVICE_ID"},
        {"AaaAccount", "AaaAccPassword", "ACCOUNT_ID"}, {"AaaAccPassword", "AaaPassword", "PASSWORD_ID"},
        {"AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID"}, {"AaaAccount", "AaaPasswordStatus", "ACCOUNT_ID"}};

    /**
     * The account of a login in a service and domain: its AaaLogin, AaaAccount, AaaService,
     * AaaAccPassword, AaaPassword, AaaPasswordProfile and AaaPasswordStatus rows. Login names
     * match without regard to case; an unknown login gives a data object without these tables.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        for (String[] join : ACCOUNT_TABLES)
        {
            int type = join[1].equals("AaaAccount") || join[1].equals("AaaService") ? QueryConstants.INNER_JOIN : QueryConstants.LEFT_JOIN;
            query.addJoin(new Join(join[0], join[1], new String[] {join[2]}, new String[] {join[2]}, type));
            query.addSelectColumn(Column.getColumn(join[1], "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }
}
