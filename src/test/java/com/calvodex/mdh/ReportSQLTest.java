/*
 * Checks that rewriting a report's SQL for the current portal limits each table's rows to that
 * portal, and that the rewritten SQL runs and returns the expected rows. addPortal adds a second
 * portal whose ids run from 1000001 to 2000000, one criteria row and one site-value row per
 * portal, one user per portal and column aliases, then turns the setup on. removePortal turns it
 * off and deletes those rows. Each test starts in portal 2, and some switch to portal 1 partway.
 * Tests compare the rewritten string exactly or by prefix or suffix, then run it through rows.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ConnectionManager;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.ProductServer;
import com.calvodex.servicedesk.SchedTestData;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Report SQL scoped to the current portal through MDHSettings.updateHelpdeskCriteriaForReport:
 * portal 2 is added beside the default portal 1, with rows of both, and the rewritten SQL is run.
 */
public class ReportSQLTest
{
    /**
     * Persistence handle shared by add and delete for setup and teardown; set once in addPortal.
     */
    private static Persistence DB;
    private static MDHSettings SETTINGS;
    /**
     * Ids of Ann (portal 1) and Bob (portal 2), kept so removePortal can delete their rows and a
     * test can list them in an IN clause.
     */
    private static Long user1;
    private static Long user2;

    @BeforeAll
    public static void addPortal() throws Exception
    {
        // Called so that the program and its database are started before the handle and settings
        // are fetched.
        ProductServer.port();
        DB = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION;
        SETTINGS = MDHSettings.getInstance();
        add("HelpDeskDetails", "ID", 2L, "NAME", "Facilities", "DISPLAYNAME", "Facilities", "TYPEID", 2L, "STATUSID", 3L);
        // Portal 2's ids fall in this range, which the tests expect as the filter "s.ID BETWEEN
        // 1000001 AND 2000000". Row ids 1000011 and 1000021 fall inside it; 11 and 21 do not.
        add("ESMSequenceConfig", "HELPDESKID", 2L, "START_SEQUENCE", 1000001L, "END_SEQUENCE", 2000000L);
        // One criteria row per portal, 11 for portal 1 and 1000011 for portal 2, told apart by
        // HELPDESKID.
        add("DynamicUserCriteria", "ID", 11L, "FIELDID", 1L, "OPERATOR", "is", "HELPDESKID", 1L);
        add("DynamicUserCriteria", "ID", 1000011L, "FIELDID", 1L, "OPERATOR", "is", "HELPDESKID", 2L);
        // Site values carry no HELPDESKID, so they are told apart only by id range. Row 21 points
        // to criteria 11, and row 1000021 to criteria 1000011.
        add("UserCriteriaSiteValues", "ID", 21L, "CRITERIAID", 11L, "VALUEID", 5L);
        add("UserCriteriaSiteValues", "ID", 1000021L, "CRITERIAID", 1000011L, "VALUEID", 6L);
        user1 = addUser("Ann", 1L);
        user2 = addUser("Bob", 2L);
        // The UDF_CHAR1 alias has no HELPDESKID, so portal 2 queries may use it. The UDF_CHAR2
        // alias names portal 1.
        add("ColumnAliases", "TABLENAME", "UserAdditionalFields", "COLUMNNAME", "UDF_CHAR1");
        add("ColumnAliases", "TABLENAME", "UserAdditionalFields", "COLUMNNAME", "UDF_CHAR2", "HELPDESKID", 1L);
        // Switched on only after every row exists.
        SETTINGS.setMDHSetup(true);
    }

    @AfterAll
    public static void removePortal() throws Exception
    {
        // The setup is switched off and the thread's portal is cleared before the rows go.
        SETTINGS.setMDHSetup(false);
        MDHThreadLocal.clear();
        delete("ColumnAliases", "TABLENAME", "UserAdditionalFields");
        // For each user, rows are deleted in the reverse of addUser's insertion order.
        for (Long user : new Long[] {user1, user2})
        {
            delete("UserAdditionalFields", "USERID", user);
            delete("PortalUsers", "USERID", user);
            delete("SDUser", "USERID", user);
            delete("AaaUser", "USER_ID", user);
        }
        // Arrays go through delete's multi-value branch.
        delete("UserCriteriaSiteValues", "VALUEID", new Long[] {5L, 6L});
        delete("DynamicUserCriteria", "ID", new Long[] {11L, 1000011L});
        delete("ESMSequenceConfig", "HELPDESKID", 2L);
        delete("HelpDeskDetails", "ID", 2L);
    }

    @BeforeEach
    public void portal2()
    {
        // Reset before every test because tests may leave the thread in portal 1.
        MDHThreadLocal.setHelpdeskId(2L);
    }

    @Test
    public void portalTableReadsOnlyTheCurrentPortalsRowsAndCommonTableIsLeftAsItWas() throws Exception
    {
        // Uses quoted identifiers and an OR in WHERE. The expected result wraps the original
        // condition in parentheses before appending AND, so the OR cannot bypass the portal
        // filter.
        String sql = "SELECT \"d\".\"ID\", \"s\".\"VALUEID\" FROM \"DynamicUserCriteria\" \"d\" INNER JOIN \"UserCriteriaSiteValues\" \"s\" ON \"d\".\"ID\" = \"s\".\"CRITERIAID\" WHERE \"d\".\"OPERATOR\" = 'is' OR \"d\".\"ID\" < 0";
        String scoped = SETTINGS.updateHelpdeskCriteriaForReport(sql);
        assertEquals("SELECT \"d\".\"ID\", \"s\".\"VALUEID\" FROM DynamicUserCriteria d INNER JOIN UserCriteriaSiteValues s ON d.ID = s.CRITERIAID"
                + " WHERE (\"d\".\"OPERATOR\" = 'is' OR \"d\".\"ID\" < 0) AND (d.HELPDESKID = 2 OR d.HELPDESKID IS NULL)"
                + " AND (s.ID BETWEEN 1000001 AND 2000000 OR s.ID IS NULL)", scoped);
        // Only 1000011 is returned: criteria 11 belongs to portal 1, and site value 21 lies
        // outside the range.
        assertEquals(List.of("1000011"), rows(scoped));
        MDHThreadLocal.setHelpdeskId(1L);
        // The same SQL rewritten in portal 1 yields criteria 11 instead.
        assertEquals(List.of("11"), rows(SETTINGS.updateHelpdeskCriteriaForReport(sql)));

        // GlobalConfig gets no portal condition, so the string comes back unchanged.
        String common = "SELECT g.PARAMVALUE FROM GlobalConfig g";
        assertEquals(common, SETTINGS.updateHelpdeskCriteriaForReport(common));
    }

    @Test
    public void internalQueryOfTheReportSyncIsScopedByItsFirstTableOnly() throws Exception
    {
        // With the second argument true, only the first table, DynamicUserCriteria, gets a
        // condition; the LEFT JOINed site values are left unfiltered.
        String scoped = SETTINGS.updateHelpdeskCriteriaForReport("SELECT d.ID, s.VALUEID FROM DynamicUserCriteria d LEFT JOIN UserCriteriaSiteValues s ON d.ID = s.CRITERIAID", true);
        assertEquals("SELECT d.ID, s.VALUEID FROM DynamicUserCriteria d LEFT JOIN UserCriteriaSiteValues s ON d.ID = s.CRITERIAID"
                + " WHERE (d.HELPDESKID = 2 OR d.HELPDESKID IS NULL)", scoped);
        assertEquals(List.of("1000011"), rows(scoped));
    }

    @Test
    public void additionalFieldsOfUsersNeedAnAliasAndKnownFieldsOnly() throws Exception
    {
        // The exact messages are checked in turn: no alias, *, alias.*, unqualified column, and
        // finally a field unknown to portal 2.
        assertRefused("SELECT UDF_CHAR1 FROM UserAdditionalFields", "Please use alias for UserAdditionalFields table");
        assertRefused("SELECT * FROM UserAdditionalFields ua", "All columns (*) not allowed when UserAdditionalFields table is used");
        assertRefused("SELECT ua.* FROM UserAdditionalFields ua", "All columns (*) not allowed when UserAdditionalFields table is used");
        assertRefused("SELECT UDF_CHAR1 FROM UserAdditionalFields ua", "Please use alias for all table column while querying UserAdditionalFields table");
        // UDF_CHAR2 is an additional field of portal 1 only
        assertRefused("SELECT ua.UDF_CHAR1, UPPER(\"ua\".\"UDF_CHAR2\") FROM UserAdditionalFields ua", "Column not found: \"UDF_CHAR2\"");

        // Users are kept by membership in portal 2's PortalUsers, by being the system user, or by
        // a NULL id. Only Bob is in portal 2, so the query returns "Bob's field".
        String scoped = SETTINGS.updateHelpdeskCriteriaForReport("SELECT \"ua\".\"UDF_CHAR1\" FROM \"UserAdditionalFields\" \"ua\"");
        assertEquals("SELECT \"ua\".\"UDF_CHAR1\" FROM UserAdditionalFields ua WHERE (ua.USERID IN (SELECT USERID FROM PortalUsers WHERE HELPDESKID = 2)"
                + " OR ua.USERID = " + MDHUsers.getInstance().getSystemUser() + " OR ua.USERID IS NULL)", scoped);
        assertEquals(List.of("Bob's field"), rows(scoped));
        MDHThreadLocal.setHelpdeskId(1L);
        // In portal 1, UDF_CHAR2 is accepted; only the prefix is checked, since the appended
        // condition is not asserted here.
        assertTrue(SETTINGS.updateHelpdeskCriteriaForReport("SELECT ua.UDF_CHAR2 FROM UserAdditionalFields ua").startsWith("SELECT ua.UDF_CHAR2 FROM UserAdditionalFields ua WHERE"));
    }

    @Test
    public void referredTableIsLimitedToTheAllowedRangesAndPortalDetailsToTheCurrentPortal() throws Exception
    {
        // Only row 1000021, with VALUEID 6, lies inside portal 2's range.
        String scoped = SETTINGS.updateHelpdeskCriteriaForReport("SELECT s.VALUEID FROM UserCriteriaSiteValues s");
        assertEquals("SELECT s.VALUEID FROM UserCriteriaSiteValues s WHERE (s.ID BETWEEN 1000001 AND 2000000 OR s.ID IS NULL)", scoped);
        assertEquals(List.of("6"), rows(scoped));
        // HelpDeskDetails is limited to the current portal's id, so only Facilities (ID 2)
        // remains.
        assertEquals(List.of("Facilities"), rows(SETTINGS.updateHelpdeskCriteriaForReport("SELECT h.NAME FROM HelpDeskDetails h")));
    }

    @Test
    public void userTableJoinedToACommonTableIsLimitedInItsOnClause() throws Exception
    {
        // The SDUser condition is expected to be appended with AND inside the LEFT JOIN's ON
        // clause, after its own conditions, with ORDER BY kept at the end. Only Bob comes back.
        String scoped = SETTINGS.updateHelpdeskCriteriaForReport("SELECT a.FIRST_NAME, u.USERID FROM AaaUser a LEFT JOIN SDUser u ON u.USERID = a.USER_ID AND u.STATUS = 'ACTIVE' WHERE a.USER_ID IN (" + user1 + ", " + user2 + ") ORDER BY a.FIRST_NAME");
        assertTrue(scoped.contains("LEFT JOIN SDUser u ON u.USERID = a.USER_ID AND u.STATUS = 'ACTIVE' AND (u.USERID IN (SELECT USERID FROM PortalUsers WHERE HELPDESKID = 2)"), scoped);
        assertTrue(scoped.endsWith(" ORDER BY a.FIRST_NAME"), scoped);
        assertEquals(List.of("Bob"), rows(scoped));
    }

    @Test
    public void subQueriesUnionsAndCaseValuesAreScopedEachOnTheirOwn() throws Exception
    {
        // The filter goes inside the derived table's parentheses, not after the alias x.
        String derived = SETTINGS.updateHelpdeskCriteriaForReport("SELECT x.ID FROM (SELECT d.ID FROM DynamicUserCriteria d) x");
        assertEquals("SELECT x.ID FROM (SELECT d.ID FROM DynamicUserCriteria d WHERE (d.HELPDESKID = 2 OR d.HELPDESKID IS NULL)) x", derived);
        assertEquals(List.of("1000011"), rows(derived));

        // Each UNION branch gets its own WHERE, and ORDER BY stays after the last branch. Both
        // branches yield 1000011: the criteria id, and the CRITERIAID of site value 1000021.
        String union = SETTINGS.updateHelpdeskCriteriaForReport("SELECT d.ID FROM DynamicUserCriteria d UNION ALL SELECT s.CRITERIAID FROM UserCriteriaSiteValues s ORDER BY 1");
        assertEquals("SELECT d.ID FROM DynamicUserCriteria d WHERE (d.HELPDESKID = 2 OR d.HELPDESKID IS NULL) UNION ALL SELECT s.CRITERIAID FROM UserCriteriaSiteValues s"
                + " WHERE (s.ID BETWEEN 1000001 AND 2000000 OR s.ID IS NULL) ORDER BY 1", union);
        assertEquals(List.of("1000011", "1000011"), rows(union));

        // The scalar subquery inside CASE is filtered on its own, and the outer HelpDeskDetails
        // gets h.ID = 2. One row results, with a count of 1.
        String caseValue = SETTINGS.updateHelpdeskCriteriaForReport("SELECT CASE WHEN h.ID = 2 THEN (SELECT COUNT(*) FROM DynamicUserCriteria d) ELSE 0 END FROM HelpDeskDetails h");
        assertEquals("SELECT CASE WHEN h.ID = 2 THEN (SELECT COUNT(*) FROM DynamicUserCriteria d WHERE (d.HELPDESKID = 2 OR d.HELPDESKID IS NULL)) ELSE 0 END"
                + " FROM HelpDeskDetails h WHERE h.ID = 2", caseValue);
        assertEquals(List.of("1"), rows(caseValue));
    }

    private static void assertRefused(String sql, String message)
    {
        // Any Exception subtype is accepted; only its message must match exactly.
        assertEquals(message, assertThrows(Exception.class, () -> SETTINGS.updateHelpdeskCriteriaForReport(sql)).getMessage());
    }

    /**
     * Runs the SQL on a fresh connection and turns the first column of each row into a String, so
     * numbers compare as "1000011" and SQL NULL as "null".
     */
    private static List<String> rows(String sql) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Connection con = ConnectionManager.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
            {
                rows.add(String.valueOf(rs.getObject(1)));
            }
        }
        return rows;
    }

    /**
     * Reads the generated USER_ID from the returned row, then adds the SDUser row, membership in
     * the given portal, and an additional field "<name>'s field".
     */
    private static Long addUser(String name, Long portal) throws Exception
    {
        Long user = (Long) add("AaaUser", "FIRST_NAME", name).get("USER_ID");
        add("SDUser", "USERID", user, "STATUS", "ACTIVE");
        add("PortalUsers", "USERID", user, "HELPDESKID", portal, "STATUS", "ACTIVE");
        add("UserAdditionalFields", "USERID", user, "UDF_CHAR1", name + "'s field");
        return user;
    }

    private static Row add(String table, Object... columnsAndValues) throws Exception
    {
        return SchedTestData.add(DB, table, columnsAndValues);
    }

    private static void delete(String table, String column, Object value) throws Exception
    {
        // Arrays and single values get different comparator codes, so one helper serves both kinds
        // of delete.
        DB.delete(new Criteria(Column.getColumn(table, column), value, value instanceof Object[] ? 8 : 0));
    }
}
