/*
 * Turns IdentifyRedisProperties into a ready Lettuce connection factory that pools connections
 * with the identify Lettuce pool settings and runs on ClientResources the caller supplies.
 */
package com.lc.ibps.cloud.redis.config.identify;

import io.lettuce.core.resource.ClientResources;

import java.net.UnknownHostException;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

/**
 * Builds the identify connection with a Lettuce pool. Created through IdentifyRedisAutoConfiguration's
 * import only, so it exists only while identify is on.
 */
public class IdentifyLettuceConnectionConfiguration {

	private final IdentifyRedisProperties properties;

	public IdentifyLettuceConnectionConfiguration(IdentifyRedisProperties properties) {
		this.properties = properties;
	}

	/**
	 * The factory is not a Spring bean, so it is initialised here.
	 */
	public RedisConnectionFactory redisConnectionFactory(ClientResources clientResources) throws UnknownHostException {
		// Lettuce pooling takes a commons-pool2 GenericObjectPoolConfig, filled by the same helper
		// the Jedis variant uses.
		LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder()
				.poolConfig(IdentifyRedisProperties.poolConfig(properties.getLettuce().getPool(), new GenericObjectPoolConfig<>()))
				.clientResources(clientResources);
		if (properties.getTimeout() != null) {
			// Only the command timeout is set here; the Jedis variant sets connect and read
			// timeouts from the same value instead.
			builder.commandTimeout(properties.getTimeout());
		}
		// Same standalone address, database and password as the Jedis variant, so switching pools
		// does not change where keys land.
		LettuceConnectionFactory factory = new LettuceConnectionFactory(properties.standaloneConfiguration(), builder.build());
		factory.afterPropertiesSet();
		return factory;
	}

}
