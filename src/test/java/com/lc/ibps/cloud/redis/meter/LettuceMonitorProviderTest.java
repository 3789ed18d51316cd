/*
 * Checks that with the meter registry monitor turned off, the list endpoint still answers, with an
 * empty JSON array rather than an error.
 */
package com.lc.ibps.cloud.redis.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.cloud.redis.RedisApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Its own application name keeps it apart from the enabled monitor test's hash key.
 */
@SpringBootTest(classes = RedisApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.application.name=monitor-disabled-test", "com.lc.lettuce.meter-registry.enabled=false" })
class LettuceMonitorProviderTest {

	@Autowired
	private TestRestTemplate restTemplate;

	@Test
	void disabledMonitorListsNothing() {
		assertEquals("[]", restTemplate.getForObject("/lettuce-ui-monitor-resources", String.class));
	}

}
