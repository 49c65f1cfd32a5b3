/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Where an addressed entity sits in its URL: its parent record (entity and id) and, as the grand
 * parent info, where that parent sits in turn. /requests/5/approval_levels/7/approvals has the
 * parent approval_level 7, whose own parent is request 5.
 */
public class NavigationInfo
{
    private final Entity parentEntity;
    private final Long parentId;
    private final NavigationInfo grandParentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo)
    {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Long getParentId()
    {
        return parentId;
    }

    public NavigationInfo getGrandParentInfo()
    {
        return grandParentInfo;
    }

    /** The id of the named entity's record in the path; null when it is not in it. */
    public Long getEntityIdInPath(String entityName)
    {
        for (NavigationInfo nav = this; nav != null; nav = nav.grandParentInfo)
        {
            if (nav.parentEntity.getName().equals(entityName))
            {
                return nav.parentId;
            }
        }
        return null;
    }
}
