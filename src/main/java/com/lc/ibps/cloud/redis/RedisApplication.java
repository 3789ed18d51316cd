/*
 * Entry point that all the Redis tests start their contexts from; component scanning reaches
 * EnvUtil and BaseMailProperties as well.
 */
package com.lc.ibps.cloud.redis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the Redis support as a web service; scans com.lc.ibps for its configurations and base classes.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class RedisApplication {

	public static void main(String[] args) {
		SpringApplication.run(RedisApplication.class, args);
	}

}
