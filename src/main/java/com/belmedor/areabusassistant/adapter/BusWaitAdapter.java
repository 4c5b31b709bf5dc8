/*
 * Backs the station list of the waiting page, one row per station. Each row shows the 1-based
 * number, the name, a road-condition strip, a current-station mark, a bus icon and a detour label.
 * Callers push bus states, road conditions, detours and the speaking flag through setters, and
 * each setter triggers a redraw. getView combines all of them per row and reuses inflated rows
 * through ViewHolder.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 等车页站点列表:站点序号和名称,当前站点,车辆,路况,绕行
 */
public class BusWaitAdapter extends BaseAdapter {
	private ArrayList<LineStationInfo> stations;
	private int stationNum;// 当前站点,从1开始
	private Context context;
	private ArrayList<BusState> busStates = new ArrayList<BusState>();
	/**
	 * Holds one resolved colour per station index, all starting as the theme colour. Road updates
	 * overwrite single entries and never reset the others.
	 */
	private int[] roadColors;
	private List<RaoXing> raoxingList = new ArrayList<RaoXing>();
	private boolean speaking;

	/**
	 * stations must not be null. Its size fixes the length of roadColors for the adapter's
	 * lifetime.
	 */
	public BusWaitAdapter(String lineName, String lineNo, int isUpDown, ArrayList<LineStationInfo> stations,
			int stationNum, Context context) {
		this.stations = stations;
		this.stationNum = stationNum;
		this.context = context;
		roadColors = new int[stations.size()];
		for (int i = 0; i < roadColors.length; i++) {
			roadColors[i] = context.getResources().getColor(R.color.theme_color);
		}
	}

	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setBusStateList(ArrayList<BusState> busStates) {
		this.busStates = busStates;
		notifyDataSetChanged();
	}

	/**
	 * 路况:label_no为站点下标,speed 1拥堵(红) 2缓行(橙) 3畅通
	 */
	public void setRoadCondition(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject road = array.optJSONObject(i);
			int color;
			// A missing or unknown speed reads as a value that reaches default and leaves that
			// strip unchanged. label_no is a 0-based index that must lie inside the station range.
			// For example, label_no 3 with speed 1 turns the fourth row's strip red.
			switch (road.optInt("speed")) {
			case 1:
				color = R.color.red;
				break;
			case 2:
				color = R.color.orange;
				break;
			case 3:
				color = R.color.theme_color;
				break;
			default:
				continue;
			}
			roadColors[road.optInt("label_no")] = context.getResources().getColor(color);
		}
		notifyDataSetChanged();
	}

	public void setRaoxingList(List<RaoXing> raoxingList) {
		this.raoxingList = raoxingList;
		notifyDataSetChanged();
	}

	public void setSpeakingType(boolean speaking) {
		this.speaking = speaking;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_buswait, parent, false);
			holder = new ViewHolder();
			holder.road = convertView.findViewById(R.id.v_road);
			holder.num = (TextView) convertView.findViewById(R.id.tv_station_num);
			holder.name = (TextView) convertView.findViewById(R.id.tv_station_name);
			holder.mark = (TextView) convertView.findViewById(R.id.tv_mark);
			holder.raoxing = (TextView) convertView.findViewById(R.id.tv_raoxing);
			holder.bus = (ImageView) convertView.findViewById(R.id.iv_bus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LineStationInfo station = stations.get(position);
		holder.road.setBackgroundColor(roadColors[position]);
		holder.num.setText(String.valueOf(position + 1));
		holder.name.setText(station.getStationName());

		// stationNum is 1-based and position is 0-based. For example, stationNum 7 highlights the
		// row at position 6.
		boolean current = position + 1 == stationNum;
		holder.name.setTextColor(context.getResources().getColor(current ? R.color.red : android.R.color.black));
		holder.mark.setVisibility(current ? View.VISIBLE : View.GONE);
		holder.mark.setText(speaking ? "播报中" : "当前站");

		// A value of 0 means no bus at this row. A bus with labelNo n belongs to row n-1. Once any
		// bus there is on station, the arrived icon stays even if a later bus in the list is
		// between stations.
		int busIcon = 0;
		for (BusState bus : busStates) {
			if (bus.labelNo - 1 == position) {
				busIcon = bus.onStation == 1 || busIcon == R.drawable.bus_jinzhan ? R.drawable.bus_jinzhan : R.drawable.bus_nor;
			}
		}
		// INVISIBLE keeps the icon's space, so rows line up with or without a bus.
		holder.bus.setVisibility(busIcon == 0 ? View.INVISIBLE : View.VISIBLE);
		if (busIcon != 0) {
			holder.bus.setImageResource(busIcon);
		}

		final RaoXing raoxing = findRaoxing(station.getStationName());
		holder.raoxing.setVisibility(raoxing == null ? View.GONE : View.VISIBLE);
		// The listener is set or cleared on every bind, because a recycled row could otherwise
		// keep another station's detour toast.
		convertView.setOnClickListener(raoxing == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, raoxing.stationName + ":" + raoxing.reason, Toast.LENGTH_SHORT).show();
			}
		});
		return convertView;
	}

	/**
	 * Returns the first detour whose name equals the station name, or null when none matches.
	 * Entries with a null name never match.
	 */
	private RaoXing findRaoxing(String stationName) {
		for (RaoXing raoxing : raoxingList) {
			if (raoxing.stationName != null && raoxing.stationName.equals(stationName)) {
				return raoxing;
			}
		}
		return null;
	}

	static class ViewHolder {
		View road;
		TextView num;
		TextView name;
		TextView mark;
		TextView raoxing;
		ImageView bus;
	}
}
