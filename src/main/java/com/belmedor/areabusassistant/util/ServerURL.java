/*
 * Collects server endpoint strings. IP_MAIN and IP_CUSTOMBUS come from the system property
 * bus.server with the same default, while IP_MAP is fixed. Each endpoint field appends a path to
 * one of these bases. All values are computed once during class initialization, so setting
 * bus.server after this class loads has no effect. The endpoint fields are not final, so any code
 * can reassign them.
 */
package com.belmedor.areabusassistant.util;

public class ServerURL {
    /** 我们自己服务器地址 */
    public static final String IP_MAIN = System.getProperty("bus.server", "http://203.0.113.1:20066");
    /**
     * The map, POI and route-analysis endpoints below are built on this base and do not depend on
     * bus.server.
     */
    public static final String IP_MAP = "http://203.0.113.2:10521/iserver/services";
    /**
     * Uses the same property key and default as IP_MAIN, so its value matches IP_MAIN. HttpUtils
     * adds its User-Agent header to any URL starting with this base, which includes the IP_MAIN
     * endpoints.
     */
    public static final String IP_CUSTOMBUS = System.getProperty("bus.server", "http://203.0.113.1:20066");

    /** 请求中心图片地址 */
    public static String url_map = IP_MAP + "/map-mongodb/rest/maps/China";
    /** 获取周围poi兴趣点 */
    public static String url_getpoilike = IP_MAP + "/data-TrafficAnalystPOI/rest/data";
    /** 获取路线规划信息 */
    public static String url_mapTraffic = IP_MAP + "/traffictransferanalyst-TM411081/restjsr/traffictransferanalyst/transferNetwork-TM411081";
    /** 开始查询路线 */
    public static String url_excutePath = IP_MAP + "/transportationanalyst-TM411081/rest/networkanalyst/RoadNetwork@TM411081";
    /** 检索地址 */
    public static String url_poisearch = IP_MAP + "/map-China2014spr/rest/maps/China";
    /**
     * Its path contains the same TrafficAnalystPOI segment that appears in Constants.DATANAME.
     */
    public static String url_poitoAddress = IP_MAP + "/map-TrafficAnalystPOI/rest/maps/TrafficAnalystPOI";

    /**
     * The IP_MAIN transfer endpoints follow the pattern
     * /WifiBusInterface/transfer/group!action.action, where the group is guest, bus, line or
     * station.
     */
    public static String url_feedBack = IP_MAIN + "/WifiBusInterface/transfer/guest!sendMsg.action";
    /** 公交位置 */
    public static String url_queryBusRunMsg = IP_MAIN + "/WifiBusInterface/transfer/bus!queryBusRunMsg.action";
    /** 公交到站提醒 */
    public static String url_naoling = IP_MAIN + "/WifiBusInterface/transfer/bus!getBusCome.action";
    /** 获取舒适推荐线路 */
    public static String url_getComfortLine = IP_MAIN + "/WifiBusInterface/transfer/line!getComfortLine.action";
    /** 获取所有的线路信息 */
    public static String url_getAllLines = IP_MAIN + "/WifiBusInterface/transfer/line!getAllLines.action";
    /** 模糊匹配查询公交 */
    public static String url_getLineLike = IP_MAIN + "/WifiBusInterface/transfer/line!getLineLike.action";
    /** 获取站点 */
    public static String url_getStationLike = IP_MAIN + "/WifiBusInterface/transfer/station!getStationLike.action";

    /** 根据站点名称获取关联线路列表 */
    public static String url_getpassLine = IP_MAIN + "/WifiBusInterface/transfer/station!getPassLine.action";
    /** 根据站点名称或线路获取附近站点或线路 */
    public static String url_getNearLine = IP_MAIN + "/WifiBusInterface/transfer/line!getNearLine.action";
    /**
     * This is the station counterpart of url_getNearLine and has the same path shape.
     */
    public static String url_getNearStation = IP_MAIN + "/WifiBusInterface/transfer/station!getNearStation.action";

    /** 获取公交车运行信息 */
    public static String url_getLineAll = IP_MAIN + "/WifiBusInterface/transfer/line!getLineAll.action";

    public static String url_getLine = IP_MAIN + "/WifiBusInterface/transfer/line!getLine.action";

    /**
     * HttpUtils.post compares a request URL to this exact value and AES-decrypts the reply when
     * they match. Reassigning this field changes which replies get decrypted.
     */
    public static String url_getBusWaiting = IP_MAIN + "/WifiBusInterface/transfer/bus!WaitBusLine.action";

    public static String url_getAway = IP_MAIN + "/WifiBusInterface/transfer/line!getAway.action";
    /** 获取物理线路状态 */
    public static String url_queryRoadState = IP_MAIN + "/WifiBusInterface/transfer/bus!queryRoadState.action";
    public static String url_news = "";

    public static String url_newcount = "";

    public static String url_update = "";

    /**
     * Despite lacking the url_ prefix, it follows the same transfer path pattern on IP_MAIN.
     */
    public static String querySectionLine = IP_MAIN + "/WifiBusInterface/transfer/line!querySectionLine.action";

    public static String url_login = "";

    public static String url_regist = "";

    public static String url_getRecruitLines = "";

    public static String url_getTempLines = "";

    public static String url_getTempLinesDetail = "";

    public static String url_getOpenedLines_tuijian = "";

    public static String url_getRecruitLines_tuijian = "";

    public static String url_getLineDetail = "";

    public static String url_getOpenLines = "";

    public static String url_getUserByUserInfo = "";

    public static String url_updateUser = "";

    public static String url_updatePassword = "";

    public static String url_resetpsw = "";

    public static String url_merge = "";

    public static String url_queryOrders = "";

    public static String url_getGrouporderOrder = "";

    public static String url_getGrouporderOrderInfo = "";

    public static String getTicket = "";

    public static String url_announcement = "";

    public static String url_notice = "";

    public static String url_toCharteredBus = "";

    public static String url_order = "";

    public static String url_myorders = "";

    public static String url_chinaSms = "";

    public static String url_findpswSms = "";

    public static String url_queryOrderByCorderNo = "";

    public static String url_getCharteredBus = "";

    public static String url_addGrouporder = "";

    public static String url_getImgPathById = "";

    public static String url_lineSearch = "";

    public static String url_listStreet = "";

    /** 上传自己的位置信息 */
    public static String url_sendLocation = IP_MAIN + "/WifiBusInterface/ana/sendLocation.action";
    /** 上传线路和站点 */
    public static String url_sendLineStation = IP_MAIN + "/WifiBusInterface/ana/sendLineStation.action";

    /**
     * The ana endpoints use /WifiBusInterface/ana/action.action, with no group!action part.
     */
    public static String url_sendWaitAttention = IP_MAIN + "/WifiBusInterface/ana/sendWaitAttention.action";

    /**
     * Like the other ana endpoints, it is built from IP_MAIN and so follows bus.server.
     */
    public static String url_sendTransfer = IP_MAIN + "/WifiBusInterface/ana/sendTransfer.action";
}
