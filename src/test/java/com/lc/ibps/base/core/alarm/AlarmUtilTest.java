/*
 * Drives AlarmUtil.alarm against an in-memory GreenMail SMTP server with hand-made timestamps and
 * counts received mails to check the hold, the interval, the reset on low usage and the thrown
 * send failure.
 */
package com.lc.ibps.base.core.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.base.core.config.BaseMailProperties;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mail.MailException;

class AlarmUtilTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	private static final long MINUTE = 60000L;

	private BaseMailProperties mail(int port) {
		BaseMailProperties mail = new BaseMailProperties();
		mail.setPort(port);
		mail.setFrom("monitor@localhost");
		mail.setTo(new String[] { "ops@localhost" });
		return mail;
	}

	/**
	 * Max is fixed at 8, so current 6 is exactly the 0.75 threshold and 5 is below it; minute
	 * becomes a Date that many minutes after the epoch.
	 */
	private void alarm(AlarmConfig config, int current, long minute) {
		AlarmUtil.alarm(mail(3025), config, 8, current, new Date(minute * MINUTE), "subject", "content");
	}

	@Test
	void mailsAfterHoldAndOncePerInterval() {
		AlarmConfig config = AlarmUtil.createConfig(true, 0.75, 5, 30);
		alarm(config, 5, 0);
		// The spell starts at minute 1 because minute 0 is only 0.625. Minute 5 is 4 minutes in,
		// minute 6 reaches 5 and mails, then minute 35 is 29 minutes after that mail and minute 36
		// is 30.
		alarm(config, 6, 1);
		alarm(config, 6, 5);
		assertEquals(0, greenMail.getReceivedMessages().length, "high for 4 minutes only");
		alarm(config, 6, 6);
		assertEquals(1, greenMail.getReceivedMessages().length);
		alarm(config, 8, 35);
		assertEquals(1, greenMail.getReceivedMessages().length, "within the interval");
		alarm(config, 8, 36);
		assertEquals(2, greenMail.getReceivedMessages().length);
	}

	@Test
	void lowUsageEndsTheSpell() {
		AlarmConfig config = AlarmUtil.createConfig(true, 0.75, 5, 30);
		alarm(config, 6, 0);
		// The low sample at 4 ends the spell begun at 0, so it restarts at 6 and only minute 11 is
		// 5 minutes in.
		alarm(config, 5, 4);
		alarm(config, 6, 6);
		alarm(config, 6, 10);
		assertEquals(0, greenMail.getReceivedMessages().length);
		alarm(config, 6, 11);
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void failureToSendIsThrown() {
		AlarmConfig config = AlarmUtil.createConfig(true, 0.75, 0, 30);
		// No server listens on 3026, and hold 0 with 8 of 8 sends at once, so the sender's
		// MailException surfaces.
		assertThrows(MailException.class,
				() -> AlarmUtil.alarm(mail(3026), config, 8, 8, new Date(), "subject", "content"));
	}

}
