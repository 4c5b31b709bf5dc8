/*
 * Holds one direction of a line: a description text, the ordered stations, the route points for
 * drawing, and a 1-based current-station number, which is the only field with a setter.
 */
package com.belmedor.areabusassistant.info;

import java.util.ArrayList;

/**
 * 线路一个方向的信息
 */
public class LineInfo {
	private String lineInfo;// 首末班等说明
	private ArrayList<LineStationInfo> stations;
	private ArrayList<LonLatInfo> points;// 线路走向
	private int stationNum;// 当前站点,从1开始

	public String getLineInfo() {
		return lineInfo;
	}

	public ArrayList<LineStationInfo> getStations() {
		return stations;
	}

	public ArrayList<LonLatInfo> getPoints() {
		return points;
	}

	public int getStationNum() {
		return stationNum;
	}

	public void setStationNum(int stationNum) {
		this.stationNum = stationNum;
	}
}
