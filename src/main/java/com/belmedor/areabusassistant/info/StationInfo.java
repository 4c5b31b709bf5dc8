package com.belmedor.areabusassistant.info;

/**
 * 上车、下车选中的站点
 */
public class StationInfo {
}
