/*
 * Runs one shared web context whose Lettuce pool monitor samples into a Redis hash and mails
 * alarms to GreenMail. It checks what the samples, the list endpoint, the log and the mail show.
 * Every test first waits in published for a sample written by this run and never drives the
 * sampler itself.
 */
package com.lc.ibps.cloud.redis.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.redis.RedisApplication;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * One context for all: the first sample comes 60 s after start. The pool's max-active is 1, so the
 * one shared connection is 100% usage and raises the alarm at once.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = RedisApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.application.name=monitor-test", "spring.redis.lettuce.pool.max-active=1",
		"com.lc.lettuce.meter-registry.maximum-size=5", "com.lc.lettuce.meter-registry.alarm.hold-minutes=0",
		"com.lc.lettuce.meter-registry.log.enabled=true", "com.lc.lettuce.meter-registry.log.time=1",
		"com.lc.lettuce.meter-registry.log.second=false", "com.lc.mail.port=3025", "com.lc.mail.to=ops@localhost" })
class LettuceMeterRegistryMonitorTest {

	// One server for the whole class, since the shared context's sampler mails whenever it fires,
	// not when a given test runs; it listens on 3025, the com.lc.mail.port set above.
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	// The hash read here, ending in spring.application.name; each instance writes under its own
	// field.
	private static final String KEY = "meter.registry.monitor.lettuce.monitor-test";

	/**
	 * Snapshots older than this class come from an earlier run against the same Redis.
	 */
	private static final long STARTED = System.currentTimeMillis();

	@Autowired
	private TestRestTemplate restTemplate;

	// The field this instance writes under, host address and server.port joined by a colon; it
	// must also equal the model's ip.
	private String field() {
		return EnvUtil.getApplicationClientIp() + ":" + EnvUtil.getServerPort();
	}

	/**
	 * This instance's model as last written to Redis by this run, waiting up to 90 s for the first
	 * sample.
	 */
	private MeterRegistryRedisModel published() throws InterruptedException {
		// 900 tries 100 ms apart give the 90 s limit.
		for (int i = 0; i < 900; i++) {
			MeterRegistryRedisModel value = (MeterRegistryRedisModel) RedisUtil.redisTemplate.opsForHash().get(KEY, field());
			if (value != null && value.getTimestamp() >= STARTED) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no sample published");
	}

	@Test
	void samplesArePublishedAndCapped() throws InterruptedException {
		int first = published().getTimelines().size();
		Thread.sleep(2500);
		MeterRegistryRedisModel model = published();
		// At least two more samples within 2.5 s, unless the list has already reached the cap of 5
		// from maximum-size, where it stops growing.
		assertTrue(model.getTimelines().size() >= Math.min(first + 2, 5));
		Thread.sleep(5000);
		model = published();
		// After 5 more seconds all four series are full at the cap of 5, in step with one another.
		assertEquals(5, model.getTimelines().size());
		assertEquals(5, model.getConnected().size());
		assertEquals(5, model.getActivated().size());
		assertEquals(5, model.getIdled().size());
		assertEquals(field(), model.getIp());
	}

	@Test
	@SuppressWarnings("unchecked")
	void endpointListsThisInstance() throws InterruptedException {
		published();
		List<Map<String, Object>> list = restTemplate.getForObject("/lettuce-ui-monitor-resources", List.class);
		Map<String, Object> mine = list.stream().filter(m -> field().equals(m.get("ip"))).findFirst().orElseThrow(AssertionError::new);
		// maxActive 1 comes from the property above; 8 and 0 are RedisProperties.Pool's defaults
		// for max and min idle, which are left unset.
		assertEquals(1, mine.get("maxActive"));
		assertEquals(8, mine.get("maxIdle"));
		assertEquals(0, mine.get("minIdle"));
		Map<String, Object> option = (Map<String, Object>) mine.get("option");
		List<Map<String, Object>> series = (List<Map<String, Object>>) option.get("series");
		// The three series names are compared as literals and in this order.
		assertEquals(Arrays.asList("当前连接数", "活跃连接数", "空闲连接数"), Arrays.asList(series.get(0).get("name"), series.get(1).get("name"), series.get(2).get("name")));
		List<String> times = (List<String>) ((Map<String, Object>) option.get("xAxis")).get("data");
		assertFalse(times.isEmpty());
		// Each x-axis label is a two-digit hours:minutes:seconds time.
		assertTrue(times.get(0).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void alarmMailsOnceWhileUsageIsHigh() throws Exception {
		published();
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		// Three more seconds with still one mail shows the alarm does not repeat while usage stays
		// at 100%.
		Thread.sleep(3000);
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		// One connection out of max 1 is full usage, which becomes the "100.0%" in the subject.
		assertEquals(String.format(LettuceMeterRegistryMonitor.SUBJECT_TPL, "IBPS", "Lettuce", "100.0%"), messages[0].getSubject());
		assertEquals("ops@localhost", messages[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(messages[0]).length() > 0);
	}

	@Test
	void samplesAreLogged(CapturedOutput output) throws InterruptedException {
		published();
		Thread.sleep(1500);
		// The sample log line carries the pool limits, so these exact values must appear in
		// stdout.
		assertTrue(output.getOut().contains("maxActive=1, maxIdle=8, minIdle=0, connected="));
	}

}
