/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** One link of the chain every DataAccess call passes through; it hands the request on to the next. */
public interface PersistenceInterceptor
{
    Object process(PersistenceRequest request) throws DataAccessException;

    void setNextInterceptor(PersistenceInterceptor next);

    void cleanup();

    String getInterceptorName();

    void setBeanConfiguration(DataObject configuration);
}
