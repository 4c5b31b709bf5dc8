/*
 * Names a station on a detour and the reason, which the list shows when that row is tapped.
 */
package com.belmedor.areabusassistant.info;

/**
 * 绕行站点及原因
 */
public class RaoXing {
	public String stationName;
	public String reason;
}
