/*
 * Holds one alarm's settings together with the two timestamps AlarmUtil.alarm reads and rewrites
 * on every sample, so the same instance has to be passed to every call for the hold and the
 * interval to span samples.
 */
package com.lc.ibps.base.core.alarm;

import java.util.Date;

/**
 * One alarm's rule and state: usage at or above threshold for holdMinutes raises it, at most once
 * every intervalMinutes.
 */
public class AlarmConfig {

	private boolean alarmEnabled;

	/**
	 * A fraction of current over max: 0.75 with max 8 is reached at current 6 (exactly 0.75) and
	 * missed at 5 (0.625).
	 */
	private double threshold;

	/**
	 * Whole minutes; 0 lets the first sample at or above the threshold mail at once.
	 */
	private int holdMinutes;

	private int intervalMinutes;

	/**
	 * Since when usage has been at or above the threshold; null while it is below.
	 */
	private Date highSince;

	/**
	 * When the last alarm went out; null before the first.
	 */
	private Date lastAlarm;

	public boolean isAlarmEnabled() {
		return alarmEnabled;
	}

	public void setAlarmEnabled(boolean alarmEnabled) {
		this.alarmEnabled = alarmEnabled;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public int getHoldMinutes() {
		return holdMinutes;
	}

	public void setHoldMinutes(int holdMinutes) {
		this.holdMinutes = holdMinutes;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
	}

	public Date getHighSince() {
		return highSince;
	}

	public void setHighSince(Date highSince) {
		this.highSince = highSince;
	}

	public Date getLastAlarm() {
		return lastAlarm;
	}

	public void setLastAlarm(Date lastAlarm) {
		this.lastAlarm = lastAlarm;
	}

}
