/*
 * Fills a shared static map from line name to line number with the server's reply. Other code
 * reads the map once the reply has arrived. Until then it is empty, and a failed request leaves it
 * unchanged.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有线路:线路名 -> 线路编号
 */
public class AllLineInfo {
	public static Map<String, String> alllines = new HashMap<String, String>();

	/**
	 * 从服务器载入线路名与线路编号的对照表
	 */
	public static void getAllLines(Context context) {
		HttpUtils.getSington(context).post(ServerURL.url_getAllLines, new AjaxParams(), new ResultCallBack() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				try {
					// Each entry needs both lineName and lineNo. A bad entry ends the loop but
					// keeps the pairs already added, and a repeated name keeps the last number.
					JSONArray lines = new JSONArray(t.toString());
					for (int i = 0; i < lines.length(); i++) {
						JSONObject line = lines.getJSONObject(i);
						alllines.put(line.getString("lineName"), line.getString("lineNo"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}
}
