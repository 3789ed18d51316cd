/*
 * Starts a non-web context per case with identify on, database 1 and one pool property. It checks
 * which connection factory was built and that RedisUtil's accessors switch to the identify
 * templates. A raw Jedis client then shows their keys land in database 1 while the main template
 * stays in 0.
 */
package com.lc.ibps.cloud.redis.config.identify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.redis.RedisApplication;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

import redis.clients.jedis.Jedis;

class IdentifyRedisAutoConfigurationTest {

	@Test
	void lettucePoolWritesToItsOwnDatabase() {
		// Setting only a Lettuce pool property is what selects the Lettuce factory.
		assertIdentify(LettuceConnectionFactory.class, "--spring.redis.identify.lettuce.pool.max-active=4");
	}

	@Test
	void jedisPoolWritesToItsOwnDatabase() {
		// The same with a Jedis pool property, which selects Jedis.
		assertIdentify(JedisConnectionFactory.class, "--spring.redis.identify.jedis.pool.max-active=4");
	}

	@SuppressWarnings("unchecked")
	private void assertIdentify(Class<? extends RedisConnectionFactory> factoryType, String pool) {
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(RedisApplication.class).web(WebApplicationType.NONE)
				.run("--spring.redis.identify.enabled=true", "--spring.redis.identify.database=1", pool,
						"--com.lc.lettuce.meter-registry.enabled=false")) {
			RedisTemplate<String, ?> identify = context.getBean("identifyRedisTemplate", RedisTemplate.class);
			// its keys keep the template's default JDK serialization
			byte[] objectKey = ((RedisSerializer<String>) identify.getKeySerializer()).serialize("test.identify.object");
			StringRedisTemplate identifyString = context.getBean("identifyStringRedisTemplate", StringRedisTemplate.class);
			assertTrue(factoryType.isInstance(identify.getConnectionFactory()));
			// Both identify templates share one connection factory, hence one database.
			assertSame(identify.getConnectionFactory(), identifyString.getConnectionFactory());
			assertSame(identify, RedisUtil.redisTemplate());
			assertSame(identifyString, RedisUtil.stringRedisTemplate());

			RedisUtil.redisTemplate().opsForValue().set("test.identify.object", 42);
			RedisUtil.stringRedisTemplate().opsForValue().set("test.identify.string", "identify");
			// Written through the main template, which must stay in database 0.
			RedisUtil.redisTemplateString.opsForValue().set("test.identify.main", "main");
			try (Jedis jedis = new Jedis("localhost", 6379)) {
				jedis.select(1);
				// The object key is JDK-serialized, so it is looked up by its bytes; the string
				// template's key is plain text.
				assertTrue(jedis.exists(objectKey));
				assertEquals("identify", jedis.get("test.identify.string"));
				assertFalse(jedis.exists("test.identify.main"));
				// Removed in database 1 before switching, so a later run starts clean; the
				// database 0 checks then show the identify keys were never written there and the
				// main key was.
				jedis.del(objectKey);
				jedis.del("test.identify.string");
				jedis.select(0);
				assertFalse(jedis.exists(objectKey));
				assertFalse(jedis.exists("test.identify.string"));
				assertEquals("main", jedis.get("test.identify.main"));
			}
		}
	}

}
