/*
 * Holds app-wide values in static fields: screen size slots, a data name, a flag, broadcast action
 * strings, a download address, and a lookup from place-category names to POI type ids.
 */
package com.belmedor.areabusassistant.util;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * These static ints have no initializer, so they read 0 until other code assigns them.
	 */
	public static int screenwidth;
	public static int screenhight;
	public static final String COVERAGENAME = "";
	public static final String DATANAME = "TrafficAnalystPOI:TM411081";
	public final static String CITYCODE = "";
	/**
	 * This is a boxed Boolean that starts as false. It is not final, so any code can change it at
	 * runtime.
	 */
	public static Boolean openCustom = false;
	
	/**
	 * These action strings are not final, so they are not compile-time constants and can be
	 * reassigned at runtime.
	 */
	public static String locationBroadcast = "broadcast_locationbroadcast";
	public static String updateBroadcast = "broadcast_update_broadcast";
	public static String setCommonAddressBroadcast = "broadcast_setcommonaddress";
	public static String busstateupdateBroadcast ="busstateupdate_broadcast";
	public static final String DOWN_URL="http://203.0.113.1:20066/WifiMobileLbs/index/downloadApp/";

	// 常用poi地址名称和poi类型id的映射map
	@SuppressWarnings("serial")
	public static Map<String, String> map = new HashMap<String, String>() {
		{
			// The entries are added in an instance initializer of an anonymous HashMap subclass. A
			// put on a key that is already present replaces its value, so each key keeps only the
			// last value put for it.
			put("", "Food_China_pt@POI_Other");
			put("", "Food_Fast_pt@POI_Other");
			put("", "Food_West_pt@POI_Other");
			put("", "Bread_pt@POI_Other");
			put("", "Food_Bar_pt@POI_Other");
			put("", "Coffee_pt@POI_Other.2");
			put("", "");
			put("", "Park_A_pt@POI_Other");
			put("", "Square_pt@POI_Other");
			put("", "Stadium_A_pt@POI_Other");
			put("", "Museum_B_pt@POI_Other");
			put("", "Travel_pt@POI_Other");
			put("", "Garden_pt@POI_Other");
			put("", "");
			put("", "Sight_A_pt@POI_Other");
			put("", "Ticket_pt@POI_Other");
			put("", "Carstation_pt@POI_Other");
			put("", "TraStation_pt@POI_Other");
			put("", "LotteryStation_pt@POI_Other");
			put("", "Mobile_pt@POI_Other.1");
			put("", "Hospital_A_pt@POI_Other");
			put("", "Community_hospital_pt@POI_Other");
			put("", "Epidemic_pt@POI_Other");
			put("", "Paper_pt@POI_Other");
			put("", "Police_pt@POI_Other");
			put("", "School_pt@POI_Other.1");
			put("", "Hotel_A_pt@POI_Other");
			// This key is a comma-joined name, and a lookup must use this exact string to get
			// Hotel_B_pt@POI_Other.
			put("星级宾馆,公寓", "Hotel_B_pt@POI_Other");
			put("", "Hotel_C_pt@POI_Other");
			put("", "Pill_pt@POI_Other");
			put("", "Supermarket_pt@POI_Other");
			put("", "Convenience_pt@POI_Other");
			put("", "Retail_pt@POI_Other");
			put("", "Bank_pt@POI_Other.1");
			put("", "Baby_pt@POI_Other");
			put("", "Barber_pt@POI_Other");
			put("", "");
			put("", "");
		}
	};
}
