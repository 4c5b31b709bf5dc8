/*
 * Holds one station on a line with its name, id and coordinates. Only the name is a public field,
 * and the rest are read through getters.
 */
package com.belmedor.areabusassistant.info;

/**
 * 线路上的站点
 */
public class LineStationInfo extends StationInfo {
	public String stationName;
	private String stationId;
	private double lng;
	private double lat;

	public String getStationName() {
		return stationName;
	}

	public String getStationId() {
		return stationId;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
