/*
 * Exposes the Lettuce pool samples over HTTP at /lettuce-ui-monitor-resources, hidden from
 * Springfox documentation and registered only when the Lettuce client is on the classpath. It
 * keeps no state of its own and returns whatever LettuceMeterRegistryMonitor.getAll produces.
 */
package com.lc.ibps.cloud.redis.meter;

import io.lettuce.core.RedisClient;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@ConditionalOnClass(RedisClient.class)
@RequestMapping("/lettuce-ui-monitor-resources")
@RestController
public class LettuceMonitorProvider {
	private LettuceMeterRegistryMonitor lettuceMeterRegistryMonitor;
	
	@Autowired
	public LettuceMonitorProvider(LettuceMeterRegistryMonitor lettuceMeterRegistryMonitor) {
		this.lettuceMeterRegistryMonitor = lettuceMeterRegistryMonitor;
	}
	
	@RequestMapping
	@ResponseBody
	public ResponseEntity<List<MeterRegistryRedisModel>> index(){
		return new ResponseEntity<List<MeterRegistryRedisModel>>(lettuceMeterRegistryMonitor.getAll(), HttpStatus.OK);
	}
	
}
