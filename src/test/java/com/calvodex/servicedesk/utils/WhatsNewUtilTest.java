/*
 * Tests which What's New tours a user gets and which slides they see. Users, roles and an upgrade
 * record are set up in the shared test data, and the MDH thread-local supplies the portal and
 * user. The test then checks the slide titles per role and that the last viewed slide is stored
 * through a session proxy. The progress file for tour 14710 is deleted before and after the run,
 * so the first check never sees progress left by an earlier run.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataAccess;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.SchedTestData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WhatsNewUtilTest
{
    /**
     * Progress file of tour 14710 under the product root; its parent folder also holds the
     * whats_new.json that the test reads at the end.
     */
    static File progress = new File(SDDataManager.getInstance().getRootDir() + "custom/ProductTour/WhatsNew/14710/UserProgress.json");

    @BeforeAll
    static void init() throws Exception
    {
        SchedTestData.init();
        progress.delete();
    }

    @AfterAll
    static void clean()
    {
        progress.delete();
        MDHThreadLocal.clear();
    }

    /**
     * Builds an HttpSession from a dynamic proxy backed by a plain map; only getAttribute and
     * setAttribute act, and every other session method returns null.
     */
    private static HttpSession session()
    {
        HashMap<String, Object> attributes = new HashMap<>();
        return (HttpSession) Proxy.newProxyInstance(WhatsNewUtilTest.class.getClassLoader(), new Class<?>[]{HttpSession.class}, (proxy, method, args) -> {
            if (method.getName().equals("getAttribute")) return attributes.get(args[0]);
            if (method.getName().equals("setAttribute")) attributes.put((String) args[0], args[1]);
            return null;
        });
    }

    /**
     * Collects the titles from the data array of the first slide only, in array order.
     */
    private static List<String> titles(JSONObject tour)
    {
        List<String> titles = new ArrayList<>();
        JSONArray data = tour.getJSONArray("slides").getJSONObject(0).getJSONArray("data");
        for (int i = 0; i < data.length(); i++)
        {
            titles.add(data.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    void slidesFollowTheRolesAndTheLastSlideIsKept() throws Exception
    {
        // An upgrade history whose FROM is 14700 is the state in which the test expects 14710 to
        // be the only tour to display.
        SchedTestData.add("UpgradeHistory", "FROM", 14700L);
        Long tech = SchedTestData.addUser("Tina", "tina@127.0.0.1", null);
        SchedTestData.addRoles(tech, "TaskConfig");
        // Looks up the technician's PortalUsers ID so the same ID can be reused for the
        // PortalTechnicians row.
        Object portalUserId = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), tech, 0)).getFirstValue("PortalUsers", "ID");
        SchedTestData.add("PortalTechnicians", "ID", portalUserId, "USERID", tech);
        // Gives the technician the Project Manager role as default project role; together with
        // TaskConfig this yields the task-template and project-role slides checked below.
        Object managerRole = DataAccess.get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), "Project Manager", 0)).getFirstValue("ProjectRoles", "ROLEID");
        SchedTestData.add("UserDefaultProjectRole", "USERID", tech, "ROLEID", managerRole);
        Long admin = SchedTestData.addUser("Adam", "adam@127.0.0.1", null);
        SchedTestData.addRoles(admin, "SDAdmin");
        // The util reads portal and user from the thread-local, so both must be set before any
        // call.
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(tech);
        WhatsNewUtil util = WhatsNewUtil.getInstance();

        assertTrue(util.isWhatsNewTourRequired(tech));
        assertEquals("[\"14710\"]", util.getToursToDisplay().toString());
        HttpSession session = session();
        JSONObject tour = util.getWhatsNewTour(session, "14710");
        assertEquals(List.of("Task templates", "Project roles", "Request list", "What is new"), titles(tour));
        // No progress file exists yet, so the stored last slide starts at "0".
        assertEquals("0", tour.getString("lastSlide"));
        // Tour 14600 has no slides for this setup, so its slides array is empty rather than
        // missing.
        assertEquals(0, util.getWhatsNewTour(session, "14600").getJSONArray("slides").length());

        assertTrue(util.updateLastSlide(session, "3", "14710"));
        // A second identical update still returns true, so repeating a save is accepted.
        assertTrue(util.updateLastSlide(session, "3", "14710"));
        // Once slide 3 (the fourth and last title) is saved, the tour is no longer required for
        // this user.
        assertFalse(util.isWhatsNewTourRequired(tech));
        assertEquals("3", util.getWhatsNewTour(session, "14710").getString("lastSlide"));
        // A tour ID with no folder gives null, not false.
        assertNull(util.updateLastSlide(session, "3", "99999"));

        JSONArray slides = CommonUtil.getInstance().readJSONArrayFile(progress.getParent() + "/whats_new.json");
        // The SDAdmin user's role filter leaves only the portal-settings slide and the closing
        // slide from the same file.
        assertEquals(List.of("Portal settings", "What is new"), titles(new JSONObject().put("slides", util.getRoleBasedSlides(slides, admin))));
    }
}
