/*
 * Loads the comfort-line names from the server into a shared static list, then sends message 1 to
 * the caller's handler once the list is replaced. A failed request or an unparsable reply keeps
 * the old list and sends no message.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 舒适线路
 */
public class SpecialLineInfo {
	public static List<String> specialLine = new ArrayList<String>();

	/**
	 * 获取舒适线路名,载入后向handler发送消息1
	 */
	public static void getSpecialLine(Context context, final Handler handler) {
		HttpUtils.getSington(context).post(ServerURL.url_getComfortLine, new AjaxParams(), new ResultCallBack() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				try {
					List<String> lines = new Gson().fromJson(t.toString(), new TypeToken<List<String>>() {
					}.getType());
					// Clearing and refilling changes the contents in place, so holders of this
					// list object see the new names.
					specialLine.clear();
					specialLine.addAll(lines);
					handler.sendEmptyMessage(1);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}
}
