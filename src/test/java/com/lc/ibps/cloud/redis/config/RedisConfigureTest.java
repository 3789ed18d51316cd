/*
 * Starts the full application against a Redis at localhost:6379. It checks that the main templates
 * are context beans mirrored in RedisUtil's static fields, how their values are serialized, and
 * that spring.redis.enabled=false creates none of them.
 */
package com.lc.ibps.cloud.redis.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.redis.RedisApplication;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.io.Serializable;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The meter registry monitor is switched off so no sampler runs inside these tests.
 */
@SpringBootTest(classes = RedisApplication.class, properties = "com.lc.lettuce.meter-registry.enabled=false")
class RedisConfigureTest {

	@Autowired
	private ApplicationContext context;

	@Test
	void templatesAreBeansHeldByRedisUtil() {
		// Same instances, not copies: the static fields hold the context's beans.
		assertSame(context.getBean("redisTemplate"), RedisUtil.redisTemplate);
		assertSame(context.getBean("redisTemplateString"), RedisUtil.redisTemplateString);
		assertSame(context.getBean("redisTemplateInteger"), RedisUtil.redisTemplateInteger);
		assertSame(context.getBean("stringRedisTemplate"), RedisUtil.stringRedisTemplate);
		// identify is off: the accessors give the main templates
		assertSame(RedisUtil.redisTemplate, RedisUtil.redisTemplate());
		assertSame(RedisUtil.stringRedisTemplate, RedisUtil.stringRedisTemplate());
	}

	@Test
	void stringTemplateStoresPlainTextAndSerializableRoundTrips() {
		RedisUtil.redisTemplateString.opsForValue().set("test.redis.string", "plain value");
		// Read with a raw client: a plain text match under a plain key means both key and value
		// are stored as plain strings, not JDK-serialized.
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			assertEquals("plain value", jedis.get("test.redis.string"));
		}
		assertEquals("plain value", RedisUtil.stringRedisTemplate.opsForValue().get("test.redis.string"));

		// A Date goes through redisTemplate's value serializer and must come back equal to the one
		// written.
		Date date = new Date(1234567L);
		RedisUtil.redisTemplate.opsForValue().set("test.redis.serializable", date);
		Serializable read = RedisUtil.redisTemplate.opsForValue().get("test.redis.serializable");
		assertEquals(date, read);
	}

	@Test
	void disabledCreatesNoTemplate() {
		// A second, non-web context of its own; try-with-resources closes it so it does not
		// outlive the test.
		try (ConfigurableApplicationContext disabled = new SpringApplicationBuilder(RedisApplication.class).web(WebApplicationType.NONE)
				.run("--spring.redis.enabled=false", "--com.lc.lettuce.meter-registry.enabled=false")) {
			assertTrue(disabled.getBeansOfType(RedisConfigure.class).isEmpty());
			assertFalse(disabled.containsBean("redisTemplateString"));
			assertFalse(disabled.containsBean("redisTemplateInteger"));
		}
	}

}
