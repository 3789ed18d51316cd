/*
 * Keeps the Environment that Spring passes in when it creates this component in a static field, so
 * static helpers can read properties and the host address from anywhere.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.net.NetUtil;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Static reads of the running application's Environment, which Spring hands in at start.
 */
@Component
public class EnvUtil implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.environment = environment;
	}

	/**
	 * Returns null when the key is unset; until Spring has set the environment there is nothing to
	 * read from.
	 */
	public static String getProperty(String key) {
		return environment.getProperty(key);
	}

	public static String getApplicationName() {
		return getProperty("spring.application.name");
	}

	/**
	 * server.port, 8080 when unset.
	 */
	public static String getServerPort() {
		return environment.getProperty("server.port", "8080");
	}

	/**
	 * This host's address.
	 */
	public static String getApplicationClientIp() {
		return NetUtil.getLocalhostStr();
	}

}
