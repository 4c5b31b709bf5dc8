package com.belmedor.areabusassistant.info;

/**
 * 车辆实时状态
 */
public class BusState {
	public int labelNo;// 所在站点序号,从1开始
	public int onStation;// 1在站,0在站点之间
	public int fullRate;// 舒适度
	public String busNo;// 车牌号
	public String lng;
	public String lat;
	public String siteTime;// 定位时间 yyyy-MM-dd HH:mm:ss

	public String getSiteTime() {
		return siteTime;
	}
}
