/*
 * Checks the values ServiceHelper builds when the app starts: the common query with its fields in
 * fixed order, and a user agent with no percent signs that carries the runtime version, the hashed
 * IMEI and the app id, plus a version code of 1.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratro.core.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {

	@Test
	public void theAppStartFillsTheCommonQueryAndTheUserAgent() {
		String query = ServiceHelper.getQuery();
		assertTrue(query, query.matches("lang=en&hni=\\d{6}&serviceId=" + AppConfig.getInstance().getServiceId()
				+ "&zoneOffset=[^&]+&ticketAppVersion=1"));

		String agent = ServiceHelper.getUserAgent();
		assertFalse(agent, agent.contains("%"));
		assertTrue(agent, agent.contains("VividRuntime/1.0.0"));
		assertTrue(agent, agent.contains(ServiceHelper.getHashImei()));
		assertTrue(agent, agent.contains(AppConfig.getInstance().getAppId()));
		assertEquals(1, ServiceHelper.getVersionCode());
	}
}
