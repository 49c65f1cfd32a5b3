package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceHandles;

/**
 * Persistence handles that read and write the rows of every servicedesk instance: they go past
 * the interceptor chain, so QueryInterceptor does not scope them to the current instance.
 */
public class SDPersistenceBeanUtil
{
    public static final Persistence ALL_PORTAL_READONLY_PERSISTENCE = PersistenceHandles.direct();
    public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = PersistenceHandles.direct();
    public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = PersistenceHandles.direct();
}
