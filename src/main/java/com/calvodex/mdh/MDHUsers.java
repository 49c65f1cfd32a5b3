package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpSession;

/**
 * The users of the servicedesk instances: who is a portal user or technician of which instance,
 * the system user, the current user's roles (kept per account and instance), and the web sessions
 * of each user, so that they can be ended.
 */
public class MDHUsers
{
    private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());
    private static final MDHUsers users = new MDHUsers();

    private Long systemUser = null;
    private final Map<String, List<String>> userRoles = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>(16, 0.75f, true)
    {
        protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest)
        {
            return size() > 500;
        }
    });
    private final Map<Object, Set<HttpSession>> sessions = new LinkedHashMap<>();

    public static MDHUsers getInstance()
    {
        return users;
    }

    /** The user of the current request or task. */
    public Long getUserId()
    {
        return MDHThreadLocal.getUserId();
    }

    public boolean isPortalUser(Long userId)
    {
        return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
    }

    /** True when the user is an active user of the servicedesk instance. */
    public boolean isPortalUser(Long userId, Long helpdeskId)
    {
        if (userId == null || helpdeskId == null)
        {
            return false;
        }
        try
        {
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
            cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
            cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalUsers", cri).containsTable("PortalUsers");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to read the portal users", e);
            return false;
        }
    }

    /** True when the user is an active technician of the servicedesk instance. */
    public boolean isPortalTechnician(Long userId, Long helpdeskId)
    {
        if (userId == null || helpdeskId == null)
        {
            return false;
        }
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
            query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
            cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
            cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            query.setCriteria(cri);
            return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query).containsTable("PortalUsers");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to read the portal technicians", e);
            return false;
        }
    }

    /** The user that the product itself acts as (AaaUser named "System"). */
    public Long getSystemUser()
    {
        if (systemUser == null)
        {
            try
            {
                DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0));
                if (dObj.containsTable("AaaUser"))
                {
                    systemUser = (Long) dObj.getFirstRow("AaaUser").get("USER_ID");
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "Unable to read the system user", e);
            }
        }
        return systemUser;
    }

    public Collection<Long> getSystemGeneratedUserIds()
    {
        Long systemUserId = getSystemUser();
        return systemUserId == null ? Collections.<Long>emptyList() : Collections.singletonList(systemUserId);
    }

    /** The account of the user's first login, or null. */
    public Long getAccountId(Long userId) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        return dObj.containsTable("AaaAccount") ? (Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID") : null;
    }

    /** True when the current user's account holds the role, read once per account and instance. */
    public boolean isUserContainsRole(String roleName) throws Exception
    {
        Long accountId = getUserId() == null ? null : getAccountId(getUserId());
        if (accountId == null)
        {
            return false;
        }
        String key = accountId + "_" + MDHThreadLocal.getHelpdesk();
        List<String> roles = userRoles.get(key);
        if (roles == null)
        {
            roles = new ArrayList<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, 0));
            DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
            for (Iterator<Row> it = dObj.getRows("AaaRole"); it.hasNext();)
            {
                roles.add((String) it.next().get("NAME"));
            }
            userRoles.put(key, roles);
        }
        return roles.contains(roleName);
    }

    /** Drops the roles kept for the account in the instance, so that they are read again. */
    public void removeUserRolesFromLRU(Long accountId, Long helpdeskId)
    {
        userRoles.remove(accountId + "_" + helpdeskId);
    }

    /** Keeps the web session of a logged-in user under the user and under its SSO id. */
    public void addSession(Long userId, String ssoId, HttpSession session)
    {
        synchronized (sessions)
        {
            sessions.computeIfAbsent(userId, key -> Collections.newSetFromMap(new WeakHashMap<>())).add(session);
            if (ssoId != null)
            {
                sessions.computeIfAbsent(ssoId, key -> Collections.newSetFromMap(new WeakHashMap<>())).add(session);
            }
        }
    }

    /** Ends the sessions of the SSO id, which ends the SSO login. */
    public void invalidateSession(String ssoId)
    {
        invalidate(ssoId);
    }

    /** Ends every web session of the user. */
    public void removeAllActiveSessions(Long userId)
    {
        invalidate(userId);
    }

    private void invalidate(Object key)
    {
        Set<HttpSession> ended;
        synchronized (sessions)
        {
            ended = sessions.remove(key);
        }
        if (ended != null)
        {
            for (HttpSession session : new ArrayList<>(ended))
            {
                try
                {
                    session.invalidate();
                }
                catch (IllegalStateException e)
                {
                    LOGGER.log(Level.FINE, "Session already ended");
                }
            }
        }
    }
}
