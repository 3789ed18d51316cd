/*
 * Decides per sample whether a usage alarm mail goes out, keeping its progress in the caller's
 * AlarmConfig: alarm moves highSince and lastAlarm forward and calls send only when both the hold
 * and the interval allow it, and send builds a fresh SMTP sender from BaseMailProperties for every
 * mail.
 */
package com.lc.ibps.base.core.alarm;

import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.core.util.BeanUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Usage alarms sent as mail.
 */
public class AlarmUtil {

	public static AlarmConfig createConfig(boolean alarmEnabled, double threshold, int holdMinutes, int intervalMinutes) {
		AlarmConfig config = new AlarmConfig();
		config.setAlarmEnabled(alarmEnabled);
		config.setThreshold(threshold);
		config.setHoldMinutes(holdMinutes);
		config.setIntervalMinutes(intervalMinutes);
		return config;
	}

	/**
	 * Usage is current / max. Below the threshold the high spell ends and nothing is sent. At or
	 * above it, once the spell has lasted holdMinutes and no alarm went out in the last
	 * intervalMinutes, one mail goes to the recipients. A failure to send is thrown.
	 */
	public static synchronized void alarm(BaseMailProperties mailProperties, AlarmConfig config, int max, int current, Date now,
			String subject, String content) {
		// The * 1.0 makes the division floating point, where 6 / 8 in int would be 0. With max 0
		// the ratio is Infinity, or NaN when current is 0 too, and neither is below the threshold.
		if (current * 1.0 / max < config.getThreshold()) {
			config.setHighSince(null);
			return;
		}
		if (config.getHighSince() == null) {
			config.setHighSince(now);
		}
		// Minutes are truncated: high since 10:00:00 and sampled at 10:04:59 gives 4, so a
		// holdMinutes of 5 still waits.
		if (minutesBetween(config.getHighSince(), now) < config.getHoldMinutes()) {
			return;
		}
		if (config.getLastAlarm() != null && minutesBetween(config.getLastAlarm(), now) < config.getIntervalMinutes()) {
			return;
		}
		send(mailProperties, subject, content);
		// Set only after send returns, so a send that throws leaves lastAlarm as it was and the
		// next high sample tries again.
		config.setLastAlarm(now);
	}

	private static long minutesBetween(Date from, Date to) {
		return TimeUnit.MILLISECONDS.toMinutes(to.getTime() - from.getTime());
	}

	private static void send(BaseMailProperties mailProperties, String subject, String content) {
		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		sender.setHost(mailProperties.getHost());
		sender.setPort(mailProperties.getPort());
		if (BeanUtils.isNotEmpty(mailProperties.getUsername())) {
			sender.setUsername(mailProperties.getUsername());
			sender.setPassword(mailProperties.getPassword());
			sender.getJavaMailProperties().put("mail.smtp.auth", "true");
		}
		SimpleMailMessage message = new SimpleMailMessage();
		message.setFrom(mailProperties.getFrom());
		message.setTo(mailProperties.getTo());
		message.setSubject(subject);
		message.setText(content);
		sender.send(message);
	}

}
