/*
 * Binds the SMTP host, port, optional login, sender and recipients that AlarmUtil.send reads for
 * every alarm mail, from properties under com.lc.mail.
 */
package com.lc.ibps.base.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * SMTP settings that alarm mails go out with, under com.lc.mail.
 */
@Component
@ConfigurationProperties(prefix = "com.lc.mail")
public class BaseMailProperties {

	/**
	 * Plain SMTP on localhost:25 unless set; the alarm tests point port at 3025.
	 */
	private String host = "localhost";

	private int port = 25;

	/**
	 * When null or empty, send sets neither login nor password and leaves SMTP auth off.
	 */
	private String username;

	private String password;

	private String from;

	/**
	 * 收件人
	 */
	private String[] to;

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

}
