/*
 * Drives a bus line's waiting screen: it loads both directions of a line, picks the rider's
 * station, lists the stations and shows up to three approaching buses with live road, detour and
 * crowding state. onStart calls queryLine, whose reply flows through getNearStation and updateList
 * into getBusState, getAwayStations and sendLineStation. getBusState fills busStatesTemp, then
 * updateBuswaitingMsg builds busStates and the spoken message, and isShowwaitMsg and getRecLenTime
 * follow. MyHander carries the 10-second poll, the special-line marker, service-hour checks and
 * the elapsed-time counter. Shaking the phone with voice enabled reads message aloud through the
 * shared synthesizer.
 */
package com.belmedor.areabusassistant.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.supermap.android.maps.Point2D;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MapDisplayActivity;
import com.belmedor.areabusassistant.adapter.BusWaitAdapter;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.view.MultiStateView.ViewState;
import com.belmedor.areabusassistant.yuzhou.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 **等车页，详情页
 */
public class BusWaitFrg extends Fragment implements OnClickListener,SensorEventListener {
	
	/**
	 * Inflated view; onDestroyView sets it to null, and getBusState checks that to stop queuing
	 * polls after the view is gone.
	 */
	private View rootView;

	/**
	 * Host activity, cast in onAttach; it supplies the intent extras, system services and short
	 * toasts.
	 */
	BusWaitActivity context;
	private LineInfo lineInfo;//当前线路
	private String lineName;//线路名
	private String lineNo;
	private List<LineInfo> lineInfos;//上下两套线路
	/**
	 * Also the index into lineInfos and the isUpDown request parameter, so it must stay 0 or 1.
	 */
	private int isUpDown = 0;//0上行,1下行
	private ListView listView_result;
	private TextView tv_lineInfo;
	private TextView tv_start,tv_top;
	private TextView tv_count;
	private TextView tv_waitmsg,tv_time;
	private ProgressBar progressBar;
	/**
	 * Station name from the intent; when set, updateList makes the matching station current
	 * instead of the nearest one.
	 */
	String stationName = null;
	private ImageButton btnChange;
	private Button btnRefresh, btnBack, btnMap;
	private MultiStateView mMultiStateView;
	
	private SpeechSynthesizer mTts;
	
	/**
	 * Last road array from a bus-state reply, passed to the adapter only when its length matches
	 * the row count.
	 */
	JSONArray roadConditionArr;
	
	List<LonLatInfo> infos;
	/**
	 * Service window from the bus-state reply, kept as "HH:mm" text and compared as strings in
	 * MyHander case 100.
	 */
	private String beginTime = "";
	private String endTime = "";
	
	/**
	 * Last non-empty next departure time seen for each direction, used when a reply has none.
	 */
	private String upTime;
	private String downTime;
	private String nextTime;
	
	/**
	 * Three display slots for the three nearest buses; index 0 also carries the BusState tag that
	 * drives the elapsed-time counter.
	 */
	private TextView[] tv_busnum = new TextView[3];
	private TextView[] tv_busdis = new TextView[3];
	private RelativeLayout[] tv_bg = new RelativeLayout[3];
	
	/**
	 * True while a bus-state request is in flight, so getBusState sends nothing new until
	 * onSuccess or onFailure clears it.
	 */
	boolean flag = false;
	
	private BusWaitAdapter busWaitAdapter;
	
	/**
	 * Makes queryLine scroll to the current station only on the first load of each view;
	 * onDestroyView sets it back to true.
	 */
	boolean firstTag = true;
	
	//sensor相关变量
	private MyHander handler = null;
	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;
	/**
	 * Text spoken on a shake; updateBuswaitingMsg rebuilds it, and onSensorChanged does nothing
	 * while it is empty.
	 */
	private String message = "暂无车辆信息";

	/**
	 * At most three buses that passed the filter in updateBuswaitingMsg; the same list goes to the
	 * adapter, the local broadcast and the map screen.
	 */
	private ArrayList<BusState> busStates = new ArrayList<BusState>();
	
	/**
	 * Raw bus list from the latest reply; updateBuswaitingMsg sorts it in place before filtering.
	 */
	private ArrayList<BusState> busStatesTemp;
	
	
	/**
	 * Stores arg in the fragment arguments under the key "hello".
	 */
	public static BusWaitFrg newInstance(String arg) {
		BusWaitFrg newFragment = new BusWaitFrg();

		Bundle bundle = new Bundle();
		bundle.putString("hello", arg);
		newFragment.setArguments(bundle);

		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreate, so this cast must succeed before onCreate asks the
		// activity for system services.
		context = (BusWaitActivity) activity;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_buswait, container, false);
		getViews();
		initEvent();
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created once per fragment instance and outlives the view; its messages 0,
		// 1, 100 and 101 are described in MyHander.
		handler = new MyHander();
		// 传感器与振动服务
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);   
	}

	@Override
	public void onStart() {
		// The synthesizer is taken again on every start because onStop destroys it and sets the
		// field to null; queryLine then reloads the line each time the screen returns.
		mTts = ((AppContext)context.getApplication()).mTts;
		queryLine(lineName);
		super.onStart();
	}

	@Override
	public void onResume() {
		//注册传感器
		boolean voiceOn = new CollectRms(context).loadConfigData("voice", false);
		// The accelerometer is listened to only when the stored "voice" setting is true; onPause
		// unregisters it either way.
		if (voiceOn) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	
		super.onResume();
	}

	@Override
	public void onPause() {
		//解注册传感器
		sensorManager.unregisterListener(this);
		mTts.stopSpeaking();
		super.onPause();
	}

	@Override
	public void onStop() {
		// After this, mTts is null until the next onStart, which is why speakMessage and MyHander
		// case 0 test it for null.
		mTts.destroy();
		mTts = null;
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Drops queued polls (what 0) so no request fires for a view that no longer exists.
		if (handler != null) {
			handler.removeMessages(0);
		}
		firstTag = true;
		// Together with the rootView check in getBusState, this stops the poll loop from re-arming
		// after the view is gone.
		rootView = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds the widgets; the three slot arrays are filled in index order 0 to 2, which
	 * updateBuswaitingMsg relies on.
	 */
	private void getViews() {
		mMultiStateView = (MultiStateView)rootView.findViewById(R.id.multiStateView);
		
		listView_result = (ListView)rootView.findViewById(R.id.listView_result);
		
		btnBack = (Button)rootView.findViewById(R.id.btn_back);
		btnRefresh = (Button)rootView.findViewById(R.id.btn_refresh);
		btnChange = (ImageButton)rootView.findViewById(R.id.btn_change);
		btnMap = (Button)rootView.findViewById(R.id.btn_map);

		tv_lineInfo = (TextView)rootView.findViewById(R.id.textView2);
		tv_start = (TextView)rootView.findViewById(R.id.tv_start);
		tv_top = (TextView)rootView.findViewById(R.id.tv_top);
		tv_count = (TextView)rootView.findViewById(R.id.tv_count);
		tv_waitmsg = (TextView)rootView.findViewById(R.id.tv_waitmsg);
		tv_time = (TextView)rootView.findViewById(R.id.tv_time);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
		tv_busnum[0] = (TextView)rootView.findViewById(R.id.tv_busnum1);
		tv_busnum[1] = (TextView)rootView.findViewById(R.id.tv_busnum2);
		tv_busnum[2] = (TextView)rootView.findViewById(R.id.tv_busnum3);
		
		tv_busdis[0] = (TextView)rootView.findViewById(R.id.tv_busdis1);
		tv_busdis[1] = (TextView)rootView.findViewById(R.id.tv_busdis2);
		tv_busdis[2] = (TextView)rootView.findViewById(R.id.tv_busdis3);
		
		tv_bg[0] = (RelativeLayout)rootView.findViewById(R.id.tv_bg1);
		tv_bg[1] = (RelativeLayout)rootView.findViewById(R.id.tv_bg2);
		tv_bg[2] = (RelativeLayout)rootView.findViewById(R.id.tv_bg3);
	}
	
	private void initEvent(){
		mMultiStateView.getView(ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(ViewState.EMPTY).setOnClickListener(layoutClick);

		// Reads the launch extras; lineName must be non-null, since it is used with endsWith,
		// replace and trim without checks.
		Intent intent = context.getIntent();
		stationName = intent.getStringExtra("stationName");
		lineName = intent.getStringExtra("name");
		// The line number is looked up by name first; if none is found a trailing "路" is cut off,
		// so "12路" becomes "12" and a name without the suffix is used as it is.
		lineNo = AllLineInfo.alllines.get(lineName);
		if (TextUtils.isEmpty(lineNo)) {
			if(lineName.endsWith("路")){
				lineNo  = lineName.substring(0, lineName.length()-1);
			}else{
				lineNo = lineName;
			}
		}
		isUpDown = intent.getIntExtra("isUpDown", 0);
		tv_top.setText(lineName);
		
		// A line counts as special when the list holds its name either with or without "路";
		// special lines show the line_point marker and get crowding colours in setTvbg.
		if(SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) 	|| SpecialLineInfo.specialLine.contains(lineName)){
			rootView.findViewById(R.id.line_point).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.line_point).setVisibility(View.GONE);
		}
		
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnChange.setOnClickListener(this);
		
		// When the special-line list has not been loaded yet, it is requested with this handler;
		// MyHander case 1 repeats the same marker check.
		if(SpecialLineInfo.specialLine.size() == 0){
			SpecialLineInfo.getSpecialLine(context,handler);
		}
	}
	
	/**
	 * Tapping the error or empty state view reloads the whole line.
	 */
	OnClickListener layoutClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			queryLine(lineName);
		}
	};

	public void getBusState(final ProgressBar progressBar) {
		// Skips the call while a request is already running; onClick's direction toggle clears
		// flag first so the new direction is not blocked.
		if(flag ==false){
			AjaxParams params = new AjaxParams();
			params.put("lineNo", lineNo);
			params.put("isUpDown", isUpDown+"");
			HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, new ResultCallBack() {
				@Override
				public void onStart() {
					flag = true;
					progressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onSuccess(Object t) {
					flag = false;
					progressBar.setVisibility(View.GONE);
					// An empty reply returns before the poll is re-armed, so this reply queues no
					// next poll.
					if(t==null || TextUtils.isEmpty(t.toString())){
						return;
					}
					System.out.println("车辆状态"+t.toString());
					// Road conditions are read from the same reply text before the bus list is
					// parsed, using the adapter that already exists.
					updateRoadCondition(t.toString());
					try {
						JSONObject json = new JSONObject(t.toString());
						// The service window is overwritten only when the reply carries it, so
						// older values stay in place otherwise.
						if(json.has("beginTime")){
							beginTime = json.getString("beginTime");
						}
						if(json.has("endTime")){
							endTime = json.getString("endTime");
						}
						busStatesTemp = new Gson().fromJson(json.optString("bus"),
								new TypeToken<List<BusState>>() {
								}.getType());
						// When the reply has a departure time, it is stored for this direction.
						// Otherwise the stored one for this direction is used, so switching
						// directions does not lose the other side's time.
						nextTime = json.optString("nextTime").trim();
						if(!TextUtils.isEmpty(nextTime)){
							if(isUpDown == 0){
								upTime = nextTime;
							}else{
								downTime = nextTime;
							}
						}else{
							if(isUpDown == 0 && !TextUtils.isEmpty(upTime)){
								nextTime = upTime;
							}else if(isUpDown == 1 && !TextUtils.isEmpty(downTime)){
								nextTime = downTime;
							}
						}
						// Both sides are "HH:mm" strings, so compareTo orders them as times: at
						// "14:05", a next time of "13:50" compares lower and is cleared as already
						// past.
						String nowtime =  new SimpleDateFormat("HH:mm").format(new Date());
						if(!TextUtils.isEmpty(nextTime) && nowtime.compareTo(nextTime) > 0){
							nextTime = "";
						}
						
						updateBuswaitingMsg();
						
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//更新完数据之后 在post发送
					// A reply arriving after onDestroyView schedules no further poll.
					if(rootView == null){
						return;
					}
					if(handler == null){
						handler = new MyHander();
					}
					// Removing first keeps at most one poll queued, however many replies or speech
					// completions arrive.
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 10000);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					progressBar.setVisibility(View.GONE);
					flag= false;
				}
			});
		}
	}

	/**
	 * Works only once the list adapter has rows, because the road array has to line up with them
	 * one to one.
	 */
	private void updateRoadCondition(String str) {
		try {
			if(!TextUtils.isEmpty(str) && busWaitAdapter != null
					&& busWaitAdapter.getCount() > 0){
				//堵车
				JSONObject jsonObj = new JSONObject(str);
				roadConditionArr = jsonObj.optJSONArray("road");
				// Road conditions are applied only when the reply has the array with one entry per
				// list row, i.e. its length equals the adapter count.
				if(roadConditionArr != null && busWaitAdapter.getCount() == roadConditionArr
						.length()){
					busWaitAdapter.setRoadCondition(roadConditionArr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateBuswaitingMsg(){

		
		// Clears all three slots to the "——" placeholder before the new data is applied;
		// isShowwaitMsg later treats three placeholders as no bus and no departure time.
		tv_busnum[0].setText("——");
		tv_busnum[0].setTag(null);
		tv_busnum[1].setText("——");
		tv_busnum[2].setText("——");
		tv_busdis[0].setText("");
		tv_busdis[1].setText("");
		tv_busdis[2].setText("");
		tv_bg[0].setBackgroundResource(R.drawable.btn_green);
		tv_bg[1].setBackgroundResource(R.drawable.btn_green);
		tv_bg[2].setBackgroundResource(R.drawable.btn_green);
		// With no adapter rows or no parsed bus list, the slots stay cleared and message keeps its
		// previous text.
		if(busWaitAdapter != null && 
				busWaitAdapter.getCount() > 0 && busStatesTemp!= null){
			// Speech is stopped because message is about to be rebuilt and the adapter's speaking
			// indicator is reset.
			if (mTts != null){
				mTts.stopSpeaking();
				busWaitAdapter.setSpeakingType(false);
			}
			
			// Sorts by labelNo descending, then onStation ascending: buses (5,1), (7,0) and (5,0)
			// as (labelNo, onStation) become (7,0), (5,0), (5,1). A higher labelNo means fewer
			// stations to go, so the closest buses come first.
			Collections.sort(busStatesTemp, new Comparator<BusState>() {

				@Override
				public int compare(BusState lhs, BusState rhs) {
					int flag = rhs.labelNo - lhs.labelNo;
					if(flag == 0){
						return lhs.onStation - rhs.onStation;
					}
					return flag;
				}
				
			});
			
			busStates.clear();
			message = "";
			// Keeps only buses before the current station or already in it. With stationNum 10,
			// labels 1 to 9 pass, label 10 passes only with onStation 1, and label 12 is dropped.
			// The first three that pass are the three closest.
			for (BusState busState : busStatesTemp) {
				//进站了，还是在站下
				if((busState.labelNo < lineInfo.getStationNum() && busState.labelNo > 0)
						|| (busState.labelNo == lineInfo.getStationNum() &&  busState.onStation == 1)){
					if(busStates.size() < 3){
						busStates.add(busState);
					}
				}else {//在站没有进站的车辆，本次不计算
					continue;
				}
			}
			
			// With no bus in range, slot 0 shows the next departure time if known and message
			// announces it; its distance text is hidden while the time label shows.
			if(busStates.size() < 1){
				if(!TextUtils.isEmpty(nextTime)){
					tv_time.setVisibility(View.VISIBLE);
					tv_busdis[0].setVisibility(View.GONE);
					tv_busnum[0].setText(nextTime);
					tv_busnum[0].setTag(null);
					message = "下班车发车时间" +nextTime;
				}else{
					tv_time.setVisibility(View.GONE);
				}
			}else{
				tv_time.setVisibility(View.GONE);
				tv_busdis[0].setVisibility(View.VISIBLE);
				for (int i = 0; i < busStates.size(); i++) {
					String busno = "'"+busStates.get(i).busNo+"'";
					// A bus at the current station with onStation 1 is shown as "进站". Any other
					// shows stationNum minus labelNo, so label 8 against station 10 reads "2 站".
					if(busStates.get(i).labelNo == lineInfo.getStationNum() && busStates.get(i).onStation == 1){
						message += "第"+(i+1)+"班车,"+busno+",已进站;";
						tv_busnum[i].setText("进站");
						tv_busnum[i].setTag(busStates.get(i));
					}else {
						SpannableString msp = new SpannableString((lineInfo.getStationNum() - busStates.get(i).labelNo) + " 站");
						tv_busnum[i].setText(msp);
						tv_busnum[i].setTag(busStates.get(i));
						message += "第"+(i+1)+"班车,"+busno+",距离当前站点还有"+(lineInfo.getStationNum() - busStates.get(i).labelNo)+"站;";
					}
					tv_busdis[i].setText(busStates.get(i).busNo+"");
					setTvbg(tv_bg[i],busStates.get(i));
				}
			}
			// Falls back to the default text so a shake still has something to say.
			if(TextUtils.isEmpty(message)){
				message = "暂无车辆信息";
			}
			// The adapter and any local broadcast receivers get the same filtered list, serialised
			// to JSON for the broadcast.
			busWaitAdapter.setBusStateList(busStates);
			Intent intent = new Intent(Constants.busstateupdateBroadcast);
			intent.putExtra("busstatelist", new Gson().toJson(busStates));
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		// Runs even when the early check skipped the update, so the wait message and the
		// elapsed-time counter always follow the slots as they now stand.
		isShowwaitMsg();
	}

	// 获取公交车辆距离当前站点距离 单位千米
	private String getBusDistance(BusState bus, ArrayList<LineStationInfo> stations){
		// Distance runs from the bus to the station at list index labelNo, then adds each
		// station-to-station leg up to the current station at index stationNum-1. The bus
		// coordinates are strings and are parsed first.
		double distance = LocationUtil.getDistance(
				Double.parseDouble(bus.lng),
				Double.parseDouble(bus.lat),
				stations.get(bus.labelNo).getLng(),
				stations.get(bus.labelNo).getLat());
		if(lineInfo.getStationNum() > bus.labelNo+ 1){
			for (int i = bus.labelNo; i < lineInfo.getStationNum()-1; i++) {
				distance += LocationUtil.getDistance(
						stations.get(i).getLng(),
						stations.get(i).getLat(),
						stations.get(i+1).getLng(),
						stations.get(i+1).getLat());
			}
		}
		// The sum is scaled by 0.001 and rounded half-up to two places, so a sum of 1236 gives
		// "1.24km".
		return new BigDecimal(0.001*distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"km";
	}
	
	//根据当前站点，判断车辆状态
	private void setTvbg(RelativeLayout tv_bg,BusState state){
		// A bus with onStation not 0 gets blue. Otherwise non-special lines get green, and special
		// lines are coloured by fullRate.
		Log.i("舒适度", state.fullRate+"");
		if(state.onStation == 0){
			// fullRate 0 gives yellow, above 5 green, above 2 up to 5 yellow, and 2 or less red,
			// so 6 is green, 4 yellow and 1 red.
			if(SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) 	|| SpecialLineInfo.specialLine.contains(lineName)){
				//舒适
				if(state.fullRate == 0){
					tv_bg.setBackgroundResource(R.drawable.btn_yellow);
				}else if(state.fullRate > 5){
					tv_bg.setBackgroundResource(R.drawable.btn_green);
				}else if(state.fullRate <= 5 && state.fullRate > 2){
					tv_bg.setBackgroundResource(R.drawable.btn_yellow);
				}else if(state.fullRate <= 2){
					tv_bg.setBackgroundResource(R.drawable.btn_red);
				}
			}else{
				tv_bg.setBackgroundResource(R.drawable.btn_green);
			}
		}else{
			tv_bg.setBackgroundResource(R.drawable.btn_blue);
		}
	}
	
	//绕行线路
	public void getAwayStations(int isUpDown) {
		// Asks for detoured stations of the line in the given direction; the reply is expected to
		// be a JSON list of RaoXing.
		AjaxParams params = new AjaxParams();
		params.put("lineName", lineName);
		params.put("isUpDown", isUpDown+"");
		HttpUtils.getSington(context).post(ServerURL.url_getAway, params, new ResultCallBack() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(Object t) {
				try {
					List<RaoXing> raoxingList = new Gson().fromJson(t.toString(),
							new TypeToken<List<RaoXing>>() {
							}.getType());
					// Detour marks are applied only to a list that already has rows; any parse
					// error is caught and treated as no detour.
					if(raoxingList!= null && raoxingList.size() > 0){
						if(busWaitAdapter != null && busWaitAdapter.getCount() > 0){
							context.showShortToast("点击绕行站点查看绕行原因");
							busWaitAdapter.setRaoxingList(raoxingList);
						}
					}
				} catch (Exception e) {
					//未定绕行
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}
	
	/**
	 * Loads both directions of the line; the progress callbacks switch the state view between
	 * loading, content, empty and error.
	 */
	private void queryLine(String lineName) {
		AjaxParams params = new AjaxParams();
		// The name is trimmed here but not in initEvent, so lookups elsewhere use the untrimmed
		// name.
		params.put("lineName", lineName.trim());
		HttpUtils.getSington(context).post(ServerURL.url_getLineAll, params, true, new ResultCallBack() {
			@Override
			public void onSuccess(Object t) {
				System.out.println(t.toString());
				try {
					lineInfos = new Gson().fromJson(t.toString(),
							new TypeToken<List<LineInfo>>() {
							}.getType());
					if (lineInfos.size() > 0) {
						mMultiStateView.setViewState(ViewState.CONTENT);
						//只有一套公交线路，不显示转向按钮
						btnChange.setVisibility(lineInfos.size() == 2 ? View.VISIBLE : View.INVISIBLE);
						// The current station must be set before updateList, because updateList
						// builds the adapter and the requests from stationNum. Any exception
						// thrown in these steps lands in the catch and shows the empty state.
						getNearStation(lineInfos);
						updateList(isUpDown);
						// The first load of a view scrolls to the current station; later reloads
						// keep the user's scroll position.
						if (firstTag) {
							initselection();
							firstTag = false;
						}
					} else {
						mMultiStateView.setViewState(ViewState.EMPTY);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mMultiStateView.setViewState(ViewState.EMPTY);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mMultiStateView.setViewState(ViewState.ERROR);
			}
			
			@Override
			public void onStart() {
				mMultiStateView.setViewState(ViewState.LOADING);
			}
		});
	}

	/**
	 * Rebuilds the screen for one direction. It needs lineInfos to hold an entry at index
	 * isUpDown, and it returns early with only the header text set when that direction has no
	 * stations.
	 */
	protected void updateList(int isUpDown) {
		// 根据线路信息改变adapter
		if (lineInfos == null || lineInfos.size() < 1) {
			return;
		}
		
		lineInfo = lineInfos.get(isUpDown);

		tv_lineInfo.setText(lineInfo.getLineInfo());

		if (lineInfo.getStations() == null
				|| lineInfo.getStations().size() == 0) {
			return;
		}
		// 显示当前站点
		if (!TextUtils.isEmpty(stationName)) {
			// Counts stations from 1 up to the name match, so with stations A, B, C the name "B"
			// gives 2. A name not found leaves i at the station count, which makes the last
			// station current.
			int i = 0;
			for (LineStationInfo lsinfo : lineInfo.getStations()) {
				i++;
				if (lsinfo.getStationName().equals(stationName)) {
					break;
				}
			}
			lineInfo.setStationNum(i);
		}
		tv_start.setText(lineInfo.getStations().get(0).getStationName() + "→"
				+ lineInfo.getStations().get(lineInfo.getStations().size() - 1)
						.getStationName());

		//adapter 要传入线路信息
		busWaitAdapter = new BusWaitAdapter(lineName,lineNo,isUpDown,lineInfo.getStations(),
				lineInfo.getStationNum(),context);

		// A fresh adapter is made for each direction change or reload, so road, detour and bus
		// data are fetched again below and not carried over.
		listView_result.setAdapter(busWaitAdapter);
		getBusState(progressBar);
		getAwayStations(isUpDown);
		sendLineStation();
		Log.i("MSG", "选择的站点Activity  "+lineInfo.getStationNum());
	}
	
	public void sendLineStation(){
		//转化gcj02到84
		Point2D geoPointWGS84 = WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02);
		// stationNum is 1-based, hence the -1; the current station and the converted location are
		// reported with type "0", and the reply is only logged and parsed.
		LineStationInfo currLineStationInfo = lineInfo.getStations().get(lineInfo.getStationNum()-1);
		AjaxParams params = new AjaxParams();
		params.put("lng", geoPointWGS84.x+"");
		params.put("lat", geoPointWGS84.y+"");
		params.put("districtName", LocationUtil.districtName);
		params.put("lineName", lineName.trim());
		params.put("lineNo", lineNo);
		params.put("stationName", currLineStationInfo.getStationName());
		params.put("stationNo", currLineStationInfo.getStationId());
		params.put("isUpDown", isUpDown+"");
		params.put("stationNum", lineInfo.getStationNum()+"");
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  "+params.getParamString());
		HttpUtils.getSington(context).post(ServerURL.url_sendLineStation, params, new ResultCallBack() {

			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(Object t) {
				try {
					Log.i("MSG", "result  "+t.toString());
					JSONObject jsObj = new JSONObject(t.toString());
					jsObj.getInt("resultCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("MSG", "result "+t.toString()+" errorNo "+errorNo+" strMsg "+strMsg);
			}
		});
	}

	/**
	 * Sets each direction's current station to the one nearest the user's location, stored
	 * 1-based; a direction without stations ends up with stationNum 1.
	 */
	void getNearStation(List<LineInfo> lineInfos) {
		for (LineInfo lineInfo : lineInfos) {
			int nearest = 0;
			double distance = 0;
			// The location is held as GCJ-02 and converted to WGS-84 before it is compared with
			// station coordinates.
			Map<String, Double> map = WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
			Point2D geoPointWGS84 = new Point2D(map.get("lon"),map.get("lat"));
			for (LineStationInfo station : lineInfo.getStations()) {
				double longth = LocationUtil.getDistance(station.getLng(), station.getLat(),
						geoPointWGS84.x, geoPointWGS84.y);
				// A distance of 0 marks "no best yet", so the first station always becomes the
				// starting candidate.
				if (distance == 0 || longth < distance) {
					distance = longth;
					nearest = lineInfo.getStations().indexOf(station);
				}
			}
			// A stationNum extra above -1 then replaces this guess, but only for the selected
			// direction.
			lineInfo.setStationNum(nearest + 1);
		}
		// A stationNum passed in the intent replaces the nearest-station guess, but only for the
		// currently selected direction, and not when it is -1 or missing.
		int stationNum= context.getIntent().getIntExtra("stationNum", -1);
		if (stationNum!= -1) {
			lineInfos.get(isUpDown).setStationNum(stationNum);
		}
	}

	protected void initselection() {
		// Scrolls so that two stations before the current one stay visible. stationNum 10 selects
		// row 7, while 3 or less selects the station's own row, for example row 2 for 3.
		int i =lineInfo.getStationNum() -1 > 2 ? (lineInfo.getStationNum() -3) : (lineInfo.getStationNum() -1);
		listView_result.setSelection(i);
	}
	
	// 转向动画
	int btntag = 0;
	/**
	 * Rotates the direction button 180° and back on alternate taps; setFillAfter keeps the final
	 * angle, and btntag flips only when the animation ends.
	 */
	private void startLoadingAnimation() {
		RotateAnimation rotateAnimation = new RotateAnimation(
				btntag == 0 ? 0 : 180, 
				btntag == 0 ? 180 : 0, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btntag = btntag == 0 ? 1 : 0;
			}
		});
		btnChange.startAnimation(rotateAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			context.finish();
			break;
		case R.id.btn_refresh:
			if(lineInfo == null){
				break;
			}
			// A refresh scrolls back to the current station and polls again, but getBusState
			// ignores the poll while a request is still running.
			initselection();
			getBusState(progressBar);
			break;
		case R.id.btn_map:
			if(lineInfo == null){
				break;
			}
			gotoMap();
			break;
		case R.id.btn_change:// 上下行按钮
			startLoadingAnimation();
			// The toggle works on the current direction and rebuilds the list for the new one.
			// initselection then uses the new lineInfo. A request still loading for the old
			// direction does not hold back the new direction's request.
			isUpDown = isUpDown == 0 ? 1 : 0;
			flag = false;
			updateList(isUpDown);
			initselection();
			break;
		default:
			break;
		}
	}
	
	public void gotoMap(){
		List<String> lineStation = new ArrayList<String>();
		List<LonLatInfo> lineLonLat = new ArrayList<LonLatInfo>();
		List<LonLatInfo> lineLonLat_station = new ArrayList<LonLatInfo>();
		
		// getPoints must be non-null here; an empty point list shows a toast and nothing opens.
		if(lineInfo == null || lineInfo.getPoints().size() ==0){
			Toast.makeText(context, "没有线路数据", Toast.LENGTH_SHORT).show();
			return;
		}
		// Points with a missing latitude or longitude are dropped; if none remain, the else branch
		// shows a toast.
		infos = lineInfo.getPoints();
		for (LonLatInfo latInfo : infos) {
			if(latInfo == null || latInfo.lat == null || latInfo.lng == null){
				continue;
			}
			lineLonLat.add(latInfo);
		}
		
		// Station names and station coordinates are built as two lists in the same order, so index
		// i in one matches index i in the other.
		for (int i = 0; i < lineInfo.getStations().size(); i++) {
			lineStation.add(lineInfo.getStations().get(i).getStationName());
			LonLatInfo latInfo = new LonLatInfo(lineInfo.getStations().get(i).getLng(), lineInfo.getStations().get(i).getLat());
			lineLonLat_station.add(latInfo);
		}
		
		
		if(lineLonLat!=null&&lineLonLat.size()>=1){
			Intent intent = new Intent(context, MapDisplayActivity.class);
			intent.putExtra("line", lineName);
			intent.putExtra("currentstationnum", lineInfo.getStationNum());
			intent.putParcelableArrayListExtra("latlon",
					(ArrayList<? extends Parcelable>) lineLonLat);
			intent.putStringArrayListExtra("station",
					(ArrayList<String>) lineStation);
			intent.putParcelableArrayListExtra("latlon_station",(ArrayList<? extends Parcelable>) lineLonLat_station);
			// The map receives the current filtered buses as JSON, the same form used by the
			// broadcast.
			intent.putExtra("busstatelist",new Gson().toJson(busStates));
			intent.putExtra("flag", 0); //公交显示
			startActivity(intent);
		}else{
			context.showShortToast("线路数据为空");
		}
	}
	
	/**
	 * Changes only the model; the adapter and the bus slots keep the old station until updateList
	 * or the next poll rebuilds them.
	 */
	public void setStationNum(int stationNum) {
		lineInfo.setStationNum(stationNum);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Any single axis above 18.5 m/s², about twice gravity, counts as a shake; smaller
			// motion is ignored.
			float medumValue = 18.5f; // 阙值
			if ((Math.abs(values[0]) > medumValue || Math.abs(values[1]) > medumValue || Math
					.abs(values[2]) > medumValue)) {
				
				if(TextUtils.isEmpty(message)){
					return;
				}
				
				Log.d("sensor x ", "============ values[0] = " + values[0]);
				Log.d("sensor y ", "============ values[1] = " + values[1]);
				Log.d("sensor z ", "============ values[2] = " + values[2]);
				
				// Vibrates for 500 ms and then reads out message.
				vibrator.vibrate(500);
				
				speakMessage();
			}
		}
		
	}
	
	public void speakMessage(){
		if (null != mTts) {
			// Speech already in progress is stopped, so each shake starts the message from the
			// beginning.
			if (mTts.isSpeaking()) {
				mTts.stopSpeaking();
			}
			mTts.startSpeaking(message, new SynthesizerListener() {
				
				// The adapter's speaking indicator follows the synthesizer's begin, pause, resume
				// and completion callbacks.
				@Override
				public void onSpeakResumed() {
					if(busWaitAdapter != null){
						busWaitAdapter.setSpeakingType(true);
					}
				}
				
				@Override
				public void onSpeakProgress(int arg0, int arg1, int arg2) {
				}
				
				@Override
				public void onSpeakPaused() {
					if(busWaitAdapter != null){
						busWaitAdapter.setSpeakingType(false);
					}
				}
				
				@Override
				public void onSpeakBegin() {
					if(busWaitAdapter != null){
						busWaitAdapter.setSpeakingType(true);
					}
				}
				
				@Override
				public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
				}
				
				@Override
				public void onCompleted(SpeechError error) {
					if(busWaitAdapter != null){
						busWaitAdapter.setSpeakingType(false);
					}
					if(error == null) {
						// After a clean finish, a poll is queued one second later; MyHander case 0
						// keeps deferring polls while speech is in progress.
						handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
		            	Toast.makeText(context, "播放出错", Toast.LENGTH_SHORT).show();
		            }
				}
				
				@Override
				public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
				}
			});
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	class MyHander extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 polls bus state, 1 refreshes the special-line marker, 100 checks
			// service hours, and 101 ticks the elapsed-time counter.
			boolean issending;
			switch (msg.what) {
			case 0://数据更新
				if(lineInfo != null){
					//仅在应用处于前台且语音未在播放时拉取数据，否则延后重试
					issending = mTts != null && !mTts.isSpeaking();
					// The poll is put off by 10 seconds while the app is in the background, while
					// speech is playing, or while the synthesizer is gone; it runs again once none
					// of these hold.
					if(AppUtil.isApplicationBroughtToBackground(getActivity())|| !issending){
						sendEmptyMessageDelayed(0, 10 * 1000);
						break;
					}
					getBusState(progressBar);
				}
				break;
			case 1:
				// Same special-line check as initEvent, run again when this message arrives.
				if(SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) 	|| SpecialLineInfo.specialLine.contains(lineName)){
					rootView.findViewById(R.id.line_point).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.line_point).setVisibility(View.GONE);
				}
				break;
			case 100: 
				String time = msg.obj.toString();
				// time arrives as "HH:mm" from the network clock. The comparison is lexicographic,
				// so beginTime and endTime must use the same format. The wait message shows outside
				// the service hours.
				if (beginTime.compareTo(time) > 0 || endTime.compareTo(time) < 0) {
					tv_waitmsg.setVisibility(View.VISIBLE);
					tv_count.setVisibility(View.GONE);
				}else{
					tv_waitmsg.setVisibility(View.GONE);
				}
				break;
			case 101 :
				// The counter follows the bus tagged on slot 0; without one, the counter text is
				// hidden.
				BusState bs =(BusState) tv_busnum[0].getTag(); 
				if(bs == null){
					tv_count.setVisibility(View.GONE);
				}else{
					// Ticks once a second while recLen is below 500 and counting is on. From 500
					// seconds on, the fixed site time of the bus is shown and no further tick is
					// queued.
					if(recLen < 500){
						if(!isstop){
							tv_count.setVisibility(View.VISIBLE);
							recLen++;
							tv_count.setText("最近车辆定位于"+recLen+" 秒前");
							handler.sendEmptyMessageDelayed(101, 1000);
						}else{
							tv_count.setVisibility(View.INVISIBLE);
							handler.removeMessages(101);
						}
					}else{
						tv_count.setVisibility(View.VISIBLE);
						tv_count.setText("最新一次更新时间:"+bs.getSiteTime());
					}
				}
				break;
			}
		}
	}

	/**
	 * Seconds since the tagged bus last reported its position; getRecLenTime sets it from the
	 * network time and case 101 adds one each tick.
	 */
	private int recLen = 0;
	/**
	 * Set when slot 0 has no tagged bus; case 101 then hides the counter and stops ticking.
	 */
	boolean isstop = false;
	private void getRecLenTime(){
		 // The tag on slot 0 comes from updateBuswaitingMsg, which clears it each round and sets
		 // it only when a bus is shown.
		 BusState bs =(BusState) tv_busnum[0].getTag();
		 if(bs == null){
			 isstop = true;
		 }else{
			isstop = false;
			// The network time is fetched off the main thread; its callback posts to the handler,
			// so the counter is updated on the handler's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtils.getSington(context).getBaiduDatetime(null,new ResultCallBack() {

					@Override
					public void onStart() {}

					@Override
					public void onSuccess(Object t) {
						try {
							// With a null format, the result is read as milliseconds, and siteTime
							// must match "yyyy-MM-dd HH:mm:ss" or the ParseException leaves the
							// counter unchanged.
							long netDatetime =(Long) t;
							Date siteDatetime = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bs.siteTime);
							// A network time 30 seconds after siteTime gives 30, and ticks then
							// show 31, 32 and so on; queued ticks are removed first so only one
							// chain runs.
							recLen = (int) ((netDatetime - siteDatetime.getTime())/1000);
							handler.removeMessages(101);
							handler.sendEmptyMessage(101);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Decides whether to check the service hours: only when all three slots show the placeholder,
	 * meaning no bus and no departure time.
	 */
	private void isShowwaitMsg(){
		boolean isnull = true;
		String txt = "——";
		// A departure time written into slot 0 also counts as content, so the wait message stays
		// hidden when a next time is known.
		if(!txt.equals(tv_busnum[0].getText().toString()) 
				|| !txt.equals(tv_busnum[1].getText().toString())
				|| !txt.equals(tv_busnum[2].getText().toString())){
			isnull = false;
		}
		if(isnull){
			// Fetches the network time as "HH:mm" and hands it to MyHander case 100, which
			// compares it against beginTime and endTime.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtils.getSington(context).getBaiduDatetime("HH:mm", new ResultCallBack() {
						
						@Override
						public void onStart() {
						}
						
						@Override
						public void onSuccess(Object t) {
							Message msg = new Message();
							msg.what = 100;
							msg.obj = t;
							if (handler == null) {
								handler = new MyHander();
							}
							handler.sendMessage(msg);
						}
						
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
						}
					});
				}
			}).start();
		}else{
			tv_waitmsg.setVisibility(View.GONE);
		}
		// Runs on every update so the elapsed-time counter restarts from the new slot 0 bus, or
		// stops when there is none.
		getRecLenTime();
	}
}
