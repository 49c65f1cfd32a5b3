/*
 * Checks the feature flags on a setup without an MSP or SCP licence: two static flags of
 * FeatureConfigurator, and the JSON status object from its singleton, which must have 24 keys,
 * with backup_approver true and no requester-advisory key.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FeatureConfiguratorTest
{
    @Test
    void flagsAreThoseOfTheEditionWithoutAnMSPOrSCPLicence() throws Exception
    {
        assertFalse(ServiceDeskUtil.isMSPOrSCP());
        assertTrue(FeatureConfigurator.IS_FEATURE1_ENABLED);
        assertFalse(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI);
        JSONObject status = FeatureConfigurator.getInstance().getFeaturesStatus();
        assertEquals(24, status.length());
        assertTrue(status.getBoolean("backup_approver"));
        assertFalse(status.has("is_requesters_advisory_enabled"));
    }
}
