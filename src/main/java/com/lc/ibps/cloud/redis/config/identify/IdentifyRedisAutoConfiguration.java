/*
 * Builds a separate pair of Redis templates for the "identify" connection. They are active only
 * when spring.redis.identify.enabled is true and Spring Data Redis is on the classpath. Both
 * template beans call the private redisConnectionFactory helper, which takes a connection factory
 * from the imported Lettuce or Jedis configuration and caches it in a field, so the two templates
 * share one factory. Each template is published to RedisUtil through its identify-specific setter
 * before it is returned.
 */
package com.lc.ibps.cloud.redis.config.identify;

import com.lc.ibps.cloud.redis.utils.RedisUtil;

import io.lettuce.core.resource.ClientResources;

import java.io.Serializable;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
@ConditionalOnProperty(prefix = "spring.redis.identify", name = "enabled", havingValue = "true", matchIfMissing = false)
@ConditionalOnClass(RedisOperations.class)
@EnableConfigurationProperties(IdentifyRedisProperties.class)
@Import({IdentifyLettuceConnectionConfiguration.class,IdentifyJedisConnectionConfiguration.class })
public class IdentifyRedisAutoConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(IdentifyRedisAutoConfiguration.class);

	// Filled lazily by whichever template bean is created first and reused by the second, so both
	// templates talk to the same connection.
	private RedisConnectionFactory redisConnectionFactory;

	@Bean("identifyRedisTemplate")
	@ConditionalOnMissingBean(name = "identifyRedisTemplate")
	public RedisTemplate<String, Serializable> redisTemplate(
			IdentifyRedisProperties identifyRedisProperties,
			IdentifyLettuceConnectionConfiguration identifyLettuceConnectionConfiguration,
			ClientResources clientResources,
			IdentifyJedisConnectionConfiguration identifyJedisConnectionConfiguration)
			throws UnknownHostException {

		// No serializers are set, so keys and values both use RedisTemplate's default serializer.
		// Keys written here therefore do not have the plain-string form used by redisTemplate in
		// RedisConfigure.
		RedisTemplate<String, Serializable> template = new RedisTemplate<>();
		template.setConnectionFactory(redisConnectionFactory(identifyRedisProperties, identifyLettuceConnectionConfiguration, clientResources, identifyJedisConnectionConfiguration));
		RedisUtil.setIdentifyRedisTemplate(template);
		return template;
	}


	@Bean("identifyStringRedisTemplate")
	@ConditionalOnMissingBean(name = "identifyStringRedisTemplate")
	public StringRedisTemplate stringRedisTemplate(
			IdentifyRedisProperties identifyRedisProperties,
			IdentifyLettuceConnectionConfiguration identifyLettuceConnectionConfiguration,
			ClientResources clientResources,
			IdentifyJedisConnectionConfiguration identifyJedisConnectionConfiguration)
			throws UnknownHostException {

		// The no-arg StringRedisTemplate constructor already installs string serializers, so only
		// the connection factory has to be supplied.
		StringRedisTemplate template = new StringRedisTemplate();
		template.setConnectionFactory(redisConnectionFactory(identifyRedisProperties, identifyLettuceConnectionConfiguration, clientResources, identifyJedisConnectionConfiguration));

		RedisUtil.setIdentifyStringRedisTemplate(template);
		return template;
	}

	/**
	 * 获取 RedisConnectionFactory
	 */
	private RedisConnectionFactory redisConnectionFactory(IdentifyRedisProperties identifyRedisProperties,
														  IdentifyLettuceConnectionConfiguration identifyLettuceConnectionConfiguration,
														  ClientResources clientResources,
														  IdentifyJedisConnectionConfiguration identifyJedisConnectionConfiguration) {
		// The null check makes the factory a single cached instance for this configuration object;
		// later calls ignore their arguments.
		if (redisConnectionFactory == null) {
			try {
				// Lettuce is chosen only when a lettuce.pool section exists under the identify
				// properties.
				if (identifyRedisProperties.getLettuce() != null && identifyRedisProperties.getLettuce().getPool() != null) {
					redisConnectionFactory = identifyLettuceConnectionConfiguration.redisConnectionFactory(clientResources);
				}
				// This check runs after the Lettuce one. If both lettuce.pool and jedis.pool are
				// set, the Jedis factory overwrites the Lettuce factory. If neither is set, the
				// field stays null, null is returned, and the templates receive no factory.
				if (identifyRedisProperties.getJedis() != null && identifyRedisProperties.getJedis().getPool() != null) {
					redisConnectionFactory = identifyJedisConnectionConfiguration.redisConnectionFactory();
				}
			} catch (UnknownHostException e) {
				LOGGER.error(e.getMessage(), e);
				// A host name that cannot be resolved ends the whole JVM with status -1, rather
				// than failing only this bean.
				System.exit(-1);
			}
		}
		return redisConnectionFactory;
	}

}
