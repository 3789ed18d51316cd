/*
 * Holds one Redis connection pool's configured limits plus rolling windows of sampled connection
 * counts, and turns them into a line-chart option map. When each sample is appended through
 * addConnecte, addActivate, addIdle and addTimeline with the same maximumSize, the four queues
 * stay index-aligned as points on one time axis, and addTimeline also stamps timestamp. getOption
 * then puts the live queues, not copies, into the axis and series entries. Because the queues are
 * @JsonIgnore while getOption is a public getter, Jackson writes the chart option instead of the
 * raw queues.
 */
package com.lc.ibps.cloud.redis.meter;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 类描述：
 * redis 监控数据缓存实体
 *
 */
public class MeterRegistryRedisModel  implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 记录redis 连接信息的更新的时间戳
	 */
	private long timestamp = 0L;
	/**
	 * ip
	 */
	private String ip;
	/**
	 * 最大连接池
	 */
	private Integer maxActive;
	/**
	 * 最大空闲连接
	 */
	private Integer maxIdle;
	/**
	 * 最小空闲连接
	 */
	private Integer minIdle;
	/**
	 * 当前连接
	 */
	@JsonIgnore
	private Queue<Integer> connected = new LinkedList<>();
	/**
	 * 活跃连接
	 */
	@JsonIgnore
	private Queue<Integer> activated  = new LinkedList<>();
	/**
	 * 空闲连接
	 */
	@JsonIgnore
	private Queue<Integer> idled  = new LinkedList<>();
	/**
	 * 其对应时间 （横坐标）
	 */
	@JsonIgnore
	private Queue<String> timelines  = new LinkedList<>();

	/**
	 * Builds a fresh configuration map on every call: a per-axis tooltip, a three-entry legend,
	 * grid margins, a category x axis fed by timelines, an integer-step value y axis, and one line
	 * series per counter queue.
	 */
	public Map<String, Object> getOption(){
		Map<String, Object> option  = Maps.newHashMap();

		Map<String, Object> tooltip  = Maps.newHashMap();
		tooltip.put("trigger", "axis");
		option.put("tooltip", tooltip);

		Map<String, Object> legend  = Maps.newHashMap();
		List<String> legendDatas = new ArrayList<>();
		legendDatas.add("当前连接数");
		legendDatas.add("活跃连接数");
		legendDatas.add("空闲连接数");
		legend.put("data", legendDatas);
		option.put("legend", legend);

		Map<String, Object> grid  = Maps.newHashMap();
		grid.put("left", "3%");
		grid.put("right", "4%");
		grid.put("bottom", "3%");
		grid.put("containLabel", true);
		option.put("grid", grid);

		Map<String, Object> xAxis  = Maps.newHashMap();
		xAxis.put("type", "category");
		xAxis.put("boundaryGap", false);
		// The x axis labels are the timelines queue itself, so label i pairs with element i of
		// each series queue.
		xAxis.put("data", timelines);
		option.put("xAxis", xAxis);

		Map<String, Object> yAxis  = Maps.newHashMap();
		yAxis.put("type", "value");
		yAxis.put("minInterval", 1);
		Map<String, Object> axisLine  = Maps.newHashMap();
		axisLine.put("show", true);
		yAxis.put("axisLine", axisLine);
		option.put("yAxis", yAxis);

		// Series names repeat the legend entries in the same order.
		List<Map<String, Object>> series = new ArrayList<>();
		series.add(createSeries("当前连接数", getConnected()));
		series.add(createSeries("活跃连接数", getActivated()));
		series.add(createSeries("空闲连接数", getIdled()));
		option.put("series", series);

		return option;
	}

	/**
	 * Wraps a queue as a line series; the map holds the queue reference, so values added later
	 * also appear in an option built earlier.
	 */
	private Map<String, Object> createSeries(String name, Queue<Integer> datas){
		Map<String, Object> series  = Maps.newHashMap();
		series.put("name", name);
		series.put("type", "line");
		series.put("data", datas);
		return series;
	}


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(Integer maxActive) {
		this.maxActive = maxActive;
	}

	public Integer getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(Integer maxIdle) {
		this.maxIdle = maxIdle;
	}

	public Integer getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(Integer minIdle) {
		this.minIdle = minIdle;
	}

	public Queue<Integer> getConnected() {
		return connected;
	}

	public void setConnected(Queue<Integer> connected) {
		this.connected = connected;
	}

	public void addConnecte(Integer connecte,long maximumSize) {
		// Fixed-size window: with maximumSize 3 and connected holding [5,6,7], adding 8 polls 5
		// and leaves [6,7,8]. At most one element is dropped per call.
		if (connected.size() == maximumSize) {
			connected.poll();
		}
		this.connected.add(connecte);
	}

	public Queue<Integer> getActivated() {
		return activated;
	}

	public void setActivated(Queue<Integer> activated) {
		this.activated = activated;
	}

	public void addActivate(Integer activate,long maximumSize) {
		if (activated.size() == maximumSize) {
			activated.poll();
		}
		this.activated.add(activate);
	}

	public Queue<Integer> getIdled() {
		return idled;
	}

	public void setIdled(Queue<Integer> idled) {
		this.idled = idled;
	}

	public void addIdle(Integer idle,long maximumSize) {
		if (idled.size() == maximumSize) {
			idled.poll();
		}
		this.idled.add(idle);
	}

	public Queue<String> getTimelines() {
		return timelines;
	}

	public void setTimelines(Queue<String> timelines) {
		this.timelines = timelines;
	}

	/**
	 * Trims the same way as the counter queues; call it once per sample alongside the three
	 * counter adds so labels and values line up.
	 */
	public void addTimeline(String timeline,long maximumSize) {
		if (timelines.size() == maximumSize) {
			timelines.poll();
		}
		this.timelines.add(timeline);
		// Records the sample time as current epoch milliseconds from Hutool, so timestamp is the
		// time of the latest point and stays 0 until the first call.
		this.setTimestamp(DateUtil.current());

	}

}
