/*
 * Holds the identify connection's own Redis settings apart from spring.redis and turns them into
 * the two pieces both connection configurations need: a standalone endpoint and filled pool
 * configs.
 */
package com.lc.ibps.cloud.redis.config.identify;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;

/**
 * Settings of the identify Redis connection, under spring.redis.identify. The Lettuce and Jedis
 * pools stay null until configured, which picks the client.
 */
@ConfigurationProperties(prefix = "spring.redis.identify")
public class IdentifyRedisProperties {

	private String host = "localhost";

	private int port = 6379;

	/**
	 * The tests set this to 1 so that identify keys land apart from the main templates' database
	 * 0.
	 */
	private int database = 0;

	/**
	 * Null means no password: RedisPassword.of(null) yields RedisPassword.none().
	 */
	private String password;

	/**
	 * Null leaves each client's default timeouts in place.
	 */
	private Duration timeout;

	/**
	 * Created up front and with no setter, so binding fills the nested pool through the getter and
	 * getLettuce() never returns null.
	 */
	private RedisProperties.Lettuce lettuce = new RedisProperties.Lettuce();

	private RedisProperties.Jedis jedis = new RedisProperties.Jedis();

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getDatabase() {
		return database;
	}

	public void setDatabase(int database) {
		this.database = database;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Duration getTimeout() {
		return timeout;
	}

	public void setTimeout(Duration timeout) {
		this.timeout = timeout;
	}

	public RedisProperties.Lettuce getLettuce() {
		return lettuce;
	}

	public RedisProperties.Jedis getJedis() {
		return jedis;
	}

	/**
	 * The connection both clients open: host, port, database and password.
	 */
	RedisStandaloneConfiguration standaloneConfiguration() {
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration(host, port);
		config.setDatabase(database);
		config.setPassword(RedisPassword.of(password));
		return config;
	}

	/**
	 * Copies a pool's settings into a commons-pool2 configuration.
	 */
	static <T extends GenericObjectPoolConfig<?>> T poolConfig(RedisProperties.Pool pool, T config) {
		// With spring.redis.identify.lettuce.pool.max-active=4, maxTotal becomes 4; unset idle
		// values keep RedisProperties.Pool's defaults, max 8 and min 0.
		config.setMaxTotal(pool.getMaxActive());
		config.setMaxIdle(pool.getMaxIdle());
		config.setMinIdle(pool.getMinIdle());
		// Null durations leave the commons-pool2 defaults untouched.
		if (pool.getTimeBetweenEvictionRuns() != null) {
			config.setTimeBetweenEvictionRunsMillis(pool.getTimeBetweenEvictionRuns().toMillis());
		}
		if (pool.getMaxWait() != null) {
			config.setMaxWaitMillis(pool.getMaxWait().toMillis());
		}
		return config;
	}

}
