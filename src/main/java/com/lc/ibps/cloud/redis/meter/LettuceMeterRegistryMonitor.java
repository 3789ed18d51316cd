/*
 * Counts Lettuce connections from client events, samples them on a schedule into one shared model,
 * optionally logs and alarms on pool usage, and writes the model to a Redis hash so that all
 * instances of an application can be read together. init subscribes to the event bus and then
 * calls start, which schedules the sampler. The event thread and the sampler share the atomic
 * counters. getAll reads the hash back and keeps entries updated within the last minute; when no
 * redisTemplate is injected, it returns only this instance's model.
 */
package com.lc.ibps.cloud.redis.meter;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.alarm.AlarmConfig;
import com.lc.ibps.base.core.alarm.AlarmUtil;
import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import io.lettuce.core.RedisClient;
import io.lettuce.core.event.Event;
import io.lettuce.core.event.EventBus;
import io.lettuce.core.event.connection.ConnectedEvent;
import io.lettuce.core.event.connection.ConnectionActivatedEvent;
import io.lettuce.core.event.connection.ConnectionDeactivatedEvent;
import io.lettuce.core.event.connection.DisconnectedEvent;
import io.lettuce.core.resource.ClientResources;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Component
@ConditionalOnClass(RedisClient.class)
public class LettuceMeterRegistryMonitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LettuceMeterRegistryMonitor.class);
	
	/**
	 * This is the base of the hash key, with the application name appended, as in
	 * "meter.registry.monitor.lettuce.app". Each field in that hash is one instance's ip:port.
	 */
	private static final String REDIS_KEY = "meter.registry.monitor.lettuce";
	/**
	 * The arguments are the app title, the pool name and the usage percent; CONTENT_TPL adds the
	 * service, profile, IP and trigger time.
	 */
	protected static final String SUBJECT_TPL = "%s-Redis连接池【%s】当前使用率【%s】";
	protected static final String CONTENT_TPL = "告警信息：Redis连接池【%s】当前使用率【%s】\t\n服务名：%s\r\n环  境：%s\r\n应用IP：%s\r\n触发时间：%s";
	
	private RedisProperties properties;
	
	private EventBus eventBus;

	@Value("${com.lc.lettuce.meter-registry.enabled:true}")
	private boolean enabled;

	/**
	 * Passed as the cap to every model.addXxx call, which bounds how long each history series can
	 * grow.
	 */
	@Value("${com.lc.lettuce.meter-registry.maximum-size:300}")
	private long maximumSize;

	@Value("${com.lc.lettuce.meter-registry.log.enabled:false}")
	private boolean logEnabled;

	/**
	 * When true, the periodic summary is logged only at second 0 of a matching minute. When false,
	 * the second is treated as 0, so every sample taken in that minute is logged.
	 */
	@Value("${com.lc.lettuce.meter-registry.log.second:true}")
	private boolean logSecond;

	/**
	 * The summary is logged when minute % logTime == 0. With 3, that is minutes 0, 3, 6 and so on.
	 * A value of 0 makes the modulo throw, and the catch block below swallows it.
	 */
	@Value("${com.lc.lettuce.meter-registry.log.time:3}")
	private int logTime;

	@Value("${com.lc.lettuce.meter-registry.alarm.enabled:true}")
	private boolean alarmEnabled;

	/**
	 * A usage ratio handed to AlarmUtil.createConfig together with the hold and interval minutes;
	 * AlarmUtil decides how they are applied.
	 */
	@Value("${com.lc.lettuce.meter-registry.alarm.threshold:0.75}")
	private double threshold;

	@Value("${com.lc.lettuce.meter-registry.alarm.hold-minutes:5}")
	private int holdMinutes;

	@Value("${com.lc.lettuce.meter-registry.alarm.interval-minutes:30}")
	private int intervalMinutes;
	
	/**
	 * Optional. When it is absent, writeToRedis does nothing and getAll serves only the local
	 * model.
	 */
	private RedisTemplate<String, Serializable> redisTemplate;
	private BaseMailProperties baseMailProperties;

	@Autowired(required=false)
	public void setRedisTemplate(RedisTemplate<String, Serializable> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
	
	@Autowired
	public void setBaseMailProperties(BaseMailProperties baseMailProperties) {
		this.baseMailProperties = baseMailProperties;
	}
	
	/**
	 * 告警管理
	 */
	private AlarmConfig alarmConfig;

	/**
	 * A single instance, mutated in place by the sampler thread and returned as it is by get().
	 */
	private MeterRegistryRedisModel model = new MeterRegistryRedisModel();

	/**
	 * connected is ConnectedEvent minus DisconnectedEvent counts, and activated is activations
	 * minus deactivations. The event thread writes them and the sampler reads them.
	 */
	private AtomicInteger connected = new AtomicInteger(0);
	private AtomicInteger activated = new AtomicInteger(0);
	
	public MeterRegistryRedisModel get() {
		return this.model;
	}
	
	public List<MeterRegistryRedisModel> getAll() {
		if(BeanUtils.isEmpty(redisTemplate)) {
			List<MeterRegistryRedisModel> data = new ArrayList<>();
			data.add(this.model);
			return data;
		}
		String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
		// Each hash field is one instance, and each value is read back as a
		// MeterRegistryRedisModel through the template's value serializer.
		Set<Object> keys = redisTemplate.opsForHash().keys(key);
		List<MeterRegistryRedisModel> data = new ArrayList<>();
		
		// A missing or empty hash yields an empty list, not the local model.
		if(BeanUtils.isEmpty(keys)) return data;
		
		for (Object dataKey : keys) {
			MeterRegistryRedisModel value = (MeterRegistryRedisModel)redisTemplate.opsForHash().get(key, dataKey);
			if(BeanUtils.isNotEmpty(value)) {
				// The cutoff is one minute before now. At 10:05:00, an entry stamped 10:04:30 is
				// kept and one stamped 10:03:59 is dropped.
				Date when = DateUtil.offset(DateUtil.date(), DateField.MINUTE, -1);
				if(DateTime.of(value.getTimestamp()).after(when)) {
					data.add(value);
				}
			}
		}
		
		return data;
	}
	
	@Autowired
	public LettuceMeterRegistryMonitor(RedisProperties properties, ClientResources clientResources) {
		this.properties = properties;
		// The bus comes from the shared ClientResources, so events from every Lettuce client built
		// on those resources are counted.
		this.eventBus = clientResources.eventBus();
	}
	
	@PostConstruct
	public void init() {
		Flux<Event> events = eventBus.get();
		events.filter(redisEvent -> redisEvent instanceof ConnectedEvent || redisEvent instanceof ConnectionActivatedEvent || redisEvent instanceof ConnectionDeactivatedEvent || redisEvent instanceof DisconnectedEvent)
				.subscribe(e -> {
					if (e instanceof ConnectedEvent) {
						connected.incrementAndGet();
					} else if (e instanceof DisconnectedEvent) {
						connected.decrementAndGet();
					} else if (e instanceof ConnectionActivatedEvent) {
						activated.incrementAndGet();
					} else if (e instanceof ConnectionDeactivatedEvent) {
						activated.decrementAndGet();
					}
					
					if (logEnabled && LOGGER.isInfoEnabled()) {
						LOGGER.info("Lettuce event trigger => {}", e);
					}
				});
		// The subscription above is made whether or not monitoring is enabled; start alone checks
		// the flag.
		start();
	}
	
	/**
	 * 按指定维度进行监控
	 */
	private void start() {
		// When disabled, no sampler is scheduled and alarmConfig stays null.
		if (!enabled) {
			return;
		}

		alarmConfig = AlarmUtil.createConfig(alarmEnabled, threshold, holdMinutes, intervalMinutes);

		Function<Void, Void> execution = new Function<Void, Void>() {
			@Override
			public Void apply(Void t) {
				try {
					Date now = DateTime.now();
					LocalTime ltime = LocalTime.now();
					String timeline = ltime.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
					model.setIp(StringUtil.build(EnvUtil.getApplicationClientIp() , ":", EnvUtil.getServerPort()));
					// Each run appends one timeline entry alongside one value in every series,
					// which keeps the lists index-aligned.
					model.addTimeline(timeline, maximumSize);
					
					// Pool limits are read again on every run. If getPool() returns null, the
					// exception is caught below, so that run skips the series, the alarm and the
					// Redis write.
					int maxActive = properties.getLettuce().getPool().getMaxActive();
					int maxIdle = properties.getLettuce().getPool().getMaxIdle();
					int minIdle = properties.getLettuce().getPool().getMinIdle();
					
					model.setMaxActive(maxActive);
					model.setMaxIdle(maxIdle);
					model.setMinIdle(minIdle);
					
					//连接
					int cconnected = connected.get();
					model.addConnecte(cconnected, maximumSize);
					//工作
					int cactivated = activated.get();
					model.addActivate(cactivated, maximumSize);
					//空闲
					int idled = cconnected - cactivated;
					model.addIdle(idled, maximumSize);

					// With logTime 3 at 10:06:00, mod is 0 and second is 0, so the summary is
					// logged.
					int mod = ltime.getMinute() % logTime;
					int second = 0;
					if (logSecond) {
						second = ltime.getSecond();
					}

					if (logEnabled && mod == 0 && second == 0 && LOGGER.isInfoEnabled()) {
						LOGGER.info("maxActive={}, maxIdle={}, minIdle={}, connected={}, activated={}, idled={}", maxActive, maxIdle, minIdle, cconnected, cactivated, idled);
					}

					if (alarmConfig.isAlarmEnabled()) {
						// The last element is the activated count appended in this run. Usage is
						// that count divided by maxActive, times 100; for example, 6 of 8 gives
						// 75.0%. A maxActive of 0 yields Infinity or NaN in the text.
						Integer[] actives = model.getActivated().toArray(new Integer[] {});
						
						AlarmUtil.alarm(baseMailProperties, alarmConfig, maxActive, actives[actives.length-1], now, String.format(SUBJECT_TPL, EnvUtil.getProperty("app.title"), "Lettuce", StringUtil.build(actives[actives.length-1]*1.0 / (maxActive*1.0) * 100, "%")),
								String.format(CONTENT_TPL, "Lettuce", StringUtil.build(actives[actives.length-1]*1.0 / (maxActive*1.0) * 100, "%"), EnvUtil.getApplicationName(), EnvUtil.getProperty("spring.profiles.active"), model.getIp(), DateUtil.format(now, DatePattern.NORM_DATETIME_PATTERN))
						);
					}
					
					//记录
					writeToRedis();
				} catch (Exception e) {
					LOGGER.error("{}", e.getMessage(), e);
				}
				return null;
			}
		};

		// A single named worker thread runs execution; the timing arguments are interpreted by
		// ScheduledUtil.
		ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "lettuce-meter-registry", 60L, 1L, TimeUnit.SECONDS, execution);
	}
	
	/**
	 * 保存到Redis中
	 */
	private void writeToRedis() {
		if(BeanUtils.isEmpty(redisTemplate)) return;
		
		String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
		// The field is this instance's ip:port, the same form as model.getIp(), so each instance
		// overwrites only its own entry.
		String dataKey = StringUtil.build(EnvUtil.getApplicationClientIp() , ":", EnvUtil.getServerPort());
		redisTemplate.opsForHash().put(key, dataKey, get());
	}
}
