/*
 * Registers four Redis templates on the connection factory bean named "redisConnectionFactory",
 * each only when no bean of that name already exists, and the whole class only when
 * spring.redis.enabled is true or absent. Each factory method builds its template, passes it to
 * the static holder RedisUtil so code outside Spring can reach it, and then returns it to the
 * container. Every template writes keys as plain strings. Only the String-valued templates also
 * write values as strings; the Serializable and Integer templates leave values to RedisTemplate's
 * default serializer.
 */
package com.lc.ibps.cloud.redis.config;

import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * <pre>
 * Description: redis配置
 * </pre>
 */
@Configuration
@ConditionalOnProperty(prefix = "spring.redis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class RedisConfigure {

	private Logger logger = LoggerFactory.getLogger(RedisConfigure.class);

	@Bean("redisTemplate")
	@ConditionalOnMissingBean(name = "redisTemplate")
	public RedisTemplate<String, Serializable> redisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory factory) {
		if (logger.isDebugEnabled()) {
			logger.debug("redis template initial.");
		}
		RedisTemplate<String, Serializable> redisTemplate = new RedisTemplate<String, Serializable>();
		// Keys are stored as readable text. Values use the template's default JDK serialization,
		// so any value stored through this template must implement Serializable.
		redisTemplate.setKeySerializer(new StringRedisSerializer());
		redisTemplate.setConnectionFactory(factory);

		// The instance stored in RedisUtil is the same object returned as the bean, so both routes
		// share one configuration.
		RedisUtil.setRedisTemplate(redisTemplate);
		return redisTemplate;
	}


	/**
	 * 实例化 RedisTemplate 对象
	 */
	@Bean("redisTemplateString")
	@ConditionalOnMissingBean(name = "redisTemplateString")
	public RedisTemplate<String, String> redisTemplateString(@Qualifier("redisConnectionFactory") RedisConnectionFactory factory) {
		if (logger.isDebugEnabled()) {
			logger.debug("string redis template initial.");
		}
		RedisTemplate<String, String> redisTemplateString = new RedisTemplate<String, String>();
		redisTemplateString.setKeySerializer(new StringRedisSerializer());
		// Setting both key and value serializers to strings keeps stored values as plain text that
		// other clients can read directly. In redisTemplate above, only the keys are text.
		redisTemplateString.setValueSerializer(new StringRedisSerializer());
		redisTemplateString.setConnectionFactory(factory);

		RedisUtil.setRedisTemplateString(redisTemplateString);
		return redisTemplateString;
	}

	/**
	 * 实例化 RedisTemplate 对象
	 */
	@Bean("redisTemplateInteger")
	@ConditionalOnMissingBean(name = "redisTemplateInteger")
	public RedisTemplate<String, Integer> redisTemplateInteger(@Qualifier("redisConnectionFactory") RedisConnectionFactory factory) {
		if (logger.isDebugEnabled()) {
			logger.debug("integer redis template initial.");
		}
		RedisTemplate<String, Integer> redisTemplateInteger = new RedisTemplate<String, Integer>();
		redisTemplateInteger.setKeySerializer(new StringRedisSerializer());
		// Only the key serializer is set, so Integer values pass through the default value
		// serializer rather than being stored as numeric strings.
		redisTemplateInteger.setConnectionFactory(factory);

		RedisUtil.setRedisTemplateInteger(redisTemplateInteger);
		return redisTemplateInteger;
	}


	/**
	 * 实例化 StringRedisTemplate 对象
	 */
	@Bean("stringRedisTemplate")
	@ConditionalOnMissingBean(name = "stringRedisTemplate")
	public StringRedisTemplate stringRedisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory factory) {
		if (logger.isDebugEnabled()) {
			logger.debug("string redis template initial.");
		}
		// StringRedisTemplate sets string serializers for keys, values and hash entries itself, so
		// no setters are needed. Passing the factory to the constructor also initializes the
		// template.
		StringRedisTemplate stringRedisTemplate = new StringRedisTemplate(factory);

		RedisUtil.setStringRedisTemplate(stringRedisTemplate);
		return stringRedisTemplate;
	}

}
