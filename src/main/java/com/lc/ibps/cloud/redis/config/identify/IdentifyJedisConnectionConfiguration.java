/*
 * Turns IdentifyRedisProperties into a ready Jedis connection factory from one optional timeout,
 * the identify Jedis pool settings and the shared standalone address, database and password.
 */
package com.lc.ibps.cloud.redis.config.identify;

import java.net.UnknownHostException;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Builds the identify connection with a Jedis pool. Created through IdentifyRedisAutoConfiguration's
 * import only, so it exists only while identify is on.
 */
public class IdentifyJedisConnectionConfiguration {

	private final IdentifyRedisProperties properties;

	public IdentifyJedisConnectionConfiguration(IdentifyRedisProperties properties) {
		this.properties = properties;
	}

	/**
	 * The factory is not a Spring bean, so it is initialised here.
	 */
	public RedisConnectionFactory redisConnectionFactory() throws UnknownHostException {
		JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
		if (properties.getTimeout() != null) {
			// One value serves as both connect and read timeout; when unset, Jedis keeps its own
			// defaults for both.
			builder.connectTimeout(properties.getTimeout()).readTimeout(properties.getTimeout());
		}
		// Pool settings come from spring.redis.identify.jedis.pool, copied onto a new
		// JedisPoolConfig through the shared poolConfig helper.
		builder.usePooling().poolConfig(IdentifyRedisProperties.poolConfig(properties.getJedis().getPool(), new JedisPoolConfig()));
		JedisConnectionFactory factory = new JedisConnectionFactory(properties.standaloneConfiguration(), builder.build());
		factory.afterPropertiesSet();
		return factory;
	}

}
