/*
 * Runs a request through the inherited IDSFilter processing only when the request's URL action
 * rule carries an "ids-url-id" custom attribute and the current thread's user has admin TFA
 * configuration enabled. Every other request goes straight down the chain untouched.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.wsmfw.ids.core.client.filters.IDSFilter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TfaOperationFilter extends IDSFilter {

    private static final Logger LOGGER = Logger.getLogger(TfaOperationFilter.class.getPackage().getName());

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        // The cast throws ClassCastException unless an earlier filter has wrapped the request as a
        // SecurityRequestWrapper.
        ActionRule actionRule = ((SecurityRequestWrapper) request).getURLActionRule();
        if (actionRule != null && actionRule.getCustomAttribute("ids-url-id") != null) {
            LOGGER.log(Level.INFO, "TfaOperationFilter Parent called");
            if(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled(MDHThreadLocal.getUserId())){
                // Returning here means fc.doFilter below is not called, so whether the chain
                // continues is left to IDSFilter.
                super.doFilter(request, res, fc);
                return;
            }
        }
        fc.doFilter(request, res);
    }
}
