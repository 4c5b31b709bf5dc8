/*
 * Shows one bus line's stations for one direction and keeps real-time bus positions on it up to
 * date. onCreateView finds the views, reads the line name and direction from the host activity's
 * intent, then asks the server for every direction of that line. Once the line arrives, updateList
 * draws the chosen direction and starts getBusState. Each successful bus reply schedules a handler
 * message that repeats the request after 10 seconds. The fields isUpDown, lineInfos, lineInfo and
 * flag are shared by the click handlers, the network callbacks and the handler, all of which run
 * on the main thread.
 */
package com.belmedor.areabusassistant.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.StationInfo;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.BusLineView;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its views must be found before initEvent and queryLine run, and the host must be a
 * BusWaitActivity.
 */
public class LineListFrg extends Fragment implements View.OnClickListener {
	private View rootView;
	BusWaitActivity context;

	private MultiStateView mMultiStateView;
	private TextView tv_top;
	private TextView tv_start;
	private TextView tv_lineInfo;
	private BusLineView busLineView;
	private ImageButton btnChange;

	private LineInfo lineInfo;
	private List<LineInfo> lineInfos;
	private String lineName;
	private String lineNo;
	/**
	 * Direction index, 0 or 1. It indexes lineInfos and is sent to the server as the isUpDown
	 * parameter.
	 */
	private int isUpDown = 0;
	private ProgressBar progressBar;
	boolean flag = false;// 标示刷新获取公交到站是否在加载
	public StationInfo getOnStation, getOffStation; // 上车下车票站点
	boolean flag2 = false;
	boolean firstTag = true;
	String stationName = null;
	ArrayList<LineStationInfo> selectStations;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stores the host for intents, toasts and HTTP calls; any host other than BusWaitActivity
		// throws ClassCastException here.
		this.context = (BusWaitActivity) activity;
	}

	public static LineListFrg newInstance(String title) {
		LineListFrg newFragment = new LineListFrg();
		Bundle bundle = new Bundle();
		// The title is kept in the arguments bundle under the key "hello".
		bundle.putString("hello", title);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_line, container, false);
		// The order matters: getViews fills the fields that initEvent uses, and initEvent sets
		// lineName before queryLine trims it.
		getViews();
		initEvent();
		queryLine(lineName);
		return rootView;
	}

	public void initEvent() {
		// 点击重试
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);

		Intent it = context.getIntent();
		lineName = it.getStringExtra("name");
		// Looks up the line number by name. When the map has no entry, a trailing "路" is dropped
		// instead, so "12路" becomes "12" and "K1" stays "K1".
		lineNo = AllLineInfo.alllines.get(lineName);
		if (TextUtils.isEmpty(lineNo)) {
			if (lineName.endsWith("路")) {
				lineNo = lineName.substring(0, lineName.length() - 1);
			} else {
				lineNo = lineName;
			}
		}
		isUpDown = it.getIntExtra("isUpDown", 0);
		tv_top.setText(lineName);
		// 转向按钮点击
		btnChange.setOnClickListener(this);
		// 通过id找到按钮
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_map).setOnClickListener(this);
		rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);

		busLineView.setOnStationClick(new BusLineView.StationClickListenner() {

			@Override
			public void onClick(int position) {
				// The position can fall outside the list before stations load or after a direction
				// change, so the bounds check comes first.
				if (selectStations != null && selectStations.size() > position) {
					context.showShortToast(selectStations.get(position)
							.getStationName());
				}
			}
		});
		// 上车、下车站点
		busLineView.setOnPointClick(new BusLineView.PointClickListenner() {

			@Override
			public void onStartchecked(int index, boolean checked) {
				// Holds the chosen boarding station, or null once it is unchecked. onEndchecked
				// does the same for the alighting station.
				getOnStation = checked ? selectStations.get(index) : null;
			}

			@Override
			public void onEndchecked(int index, boolean checked) {
				getOffStation = checked ? selectStations.get(index) : null;
			}
		});
	}

	public void getViews() {
		tv_start = (TextView) rootView.findViewById(R.id.tv_start);
		tv_lineInfo = (TextView) rootView.findViewById(R.id.textView2);
		tv_top = (TextView) rootView.findViewById(R.id.tv_top);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		busLineView = (BusLineView) rootView.findViewById(R.id.busLineView);
		btnChange = (ImageButton) rootView.findViewById(R.id.btn_change);
		mMultiStateView = (MultiStateView) rootView
				.findViewById(R.id.multiStateView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created here and lives until onDestroyView. getBusState re-creates it if
		// it is needed again after that.
		this.handler = new MyHander();
	}

	class MyHander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新实时公交信息
			case 0:
				// Message 0 is the polling tick. It only fetches buses once a direction has been
				// loaded.
				if (lineInfo != null) {
					getBusState(progressBar);
				}
				break;
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Pending ticks are dropped so that no refresh fires against a destroyed view. firstTag is
		// reset so a new view starts fresh.
		if (this.handler != null) {
			this.handler.removeMessages(0);
			this.handler = null;
		}
		rootView = null;
		firstTag = true;
		super.onDestroyView();

	}

	public void updateBuswaitingMsg(ArrayList<BusState> busStates,
			JSONArray roadConditionArr) {
		busLineView.setBusStateList(busStates);
		// Without a "road" array in the reply, setRoadCondition is not called, and only the bus
		// list is passed on.
		if (roadConditionArr != null) {
			busLineView.setRoadCondition(roadConditionArr);
		}
	}

	/**
	 * 获取实时公交信息
	 */
	public void getBusState(final ProgressBar progressBar) {
		// While a request is in flight (flag true), further calls do nothing, so manual refreshes
		// and timer ticks never overlap. onStart sets the flag, and either onSuccess or onFailure
		// clears it.
		if (!flag) {
			AjaxParams params = new AjaxParams();
			params.put("lineNo", lineNo);
			params.put("isUpDown", isUpDown + "");// 上下行
			HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting,
					params, new HttpUtils.ResultCallBack() {
						@Override
						public void onStart() {
							flag = true;
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(Object t) {
							flag = false;
							progressBar.setVisibility(View.GONE);
							// An empty or null reply schedules no next tick, so polling stops
							// until the refresh button or a direction change calls this again.
							if (t != null && !TextUtils.isEmpty(t.toString())) {
								try {
									JSONObject json = new JSONObject(t
											.toString());
									JSONArray roadConditionArr = json.optJSONArray("road");
									ArrayList<BusState> busStatesTemp = new Gson()
											.fromJson(
													json.optString("bus"),
													new TypeToken<ArrayList<BusState>>() {
													}.getType());
									// A reply without buses (none running) gives an empty list.
									if (busStatesTemp == null) {
										busStatesTemp = new ArrayList<BusState>();
									}
									// Sorts by labelNo descending, then by onStation ascending.
									// For example, labelNo 5 comes before 3, and two buses with
									// labelNo 4 sit in onStation order 1 then 2.
									Collections.sort(busStatesTemp,
											new Comparator<BusState>() {

												@Override
												public int compare(
														BusState lhs,
														BusState rhs) {
													int flag = rhs.labelNo
															- lhs.labelNo;
													if (flag == 0)
														flag = lhs.onStation
																- rhs.onStation;
													return flag;
												}

											});
									updateBuswaitingMsg(busStatesTemp,
											roadConditionArr);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A response arriving after onDestroyView schedules nothing; a
								// view created again gets a new handler here.
								if (rootView == null) {
									return;
								}
								if (handler == null) {
									handler = new MyHander();
								}
								// Clearing any queued tick before sending keeps at most one
								// pending 10-second timer when a manual refresh and a tick both
								// complete.
								handler.removeMessages(0);
								handler.sendEmptyMessageDelayed(0, 10000);
							}
						}

						// A failure clears the flag but schedules no tick, so polling halts until
						// a refresh or direction change.
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							progressBar.setVisibility(View.GONE);
							flag = false;
						}

					});
		}
	}

	/**
	 * @param lineName
	 *            线路查询
	 */
	private void queryLine(String lineName) {
		AjaxParams params = new AjaxParams();
		// The extra true argument is passed through to HttpUtils as shown. The MultiStateView
		// moves through LOADING, then CONTENT, EMPTY or ERROR according to the callbacks below.
		params.put("lineName", lineName.trim());
		HttpUtils.getSington(context).post(ServerURL.url_getLineAll, params,
				true, new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object t) {
						System.out.println(t.toString());
						try {
							lineInfos = new Gson().fromJson(
									t.toString(),
									new TypeToken<List<LineInfo>>() {
									}.getType());
							// An empty list or any parse exception shows the EMPTY state. Tapping
							// that state or the ERROR state calls queryLine again.
							if (lineInfos.size() > 0) {
								mMultiStateView
										.setViewState(MultiStateView.ViewState.CONTENT);
								// The direction toggle is shown only when exactly two directions
								// come back.
								btnChange
										.setVisibility(lineInfos.size() == 2 ? View.VISIBLE
												: View.INVISIBLE);
								updateList(isUpDown);
								if (firstTag) {
									firstTag = false;
								}
							} else {
								mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					}

					@Override
					public void onStart() {
						mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
					}
				});
	}

	/*
	 * 更新线路站点视图
	 */
	protected void updateList(int isUpDown) {
		int i = 0;
		if (lineInfos == null || lineInfos.size() < 1) {
			return;
		}
		// The direction index picks the LineInfo directly, so entry 0 and entry 1 are the two
		// directions.
		lineInfo = lineInfos.get(isUpDown);
		tv_lineInfo.setText(lineInfo.getLineInfo());

		if (lineInfo.getStations() == null
				|| lineInfo.getStations().size() == 0) {
			return;
		}
		// Records a 1-based position. For stations [A, B, C] with stationName "B", i ends at 2;
		// when no name matches, i ends at the station count.
		if (!TextUtils.isEmpty(stationName)) {
			i = 0;
			for (LineStationInfo lsinfo : lineInfo.getStations()) {
				i++;
				if (lsinfo.getStationName().equals(stationName)) {
					break;
				}
			}
			lineInfo.setStationNum(i);
		}
		// The header shows the first and last station, for example "A→C".
		tv_start.setText(lineInfo.getStations().get(0).getStationName()
				+ "→"
				+ lineInfo.getStations()
						.get(lineInfo.getStations().size() - 1)
						.getStationName());
		Log.i("MSG", "选择的站点Activity  " + lineInfo.getStationNum());
		selectStations = lineInfo.getStations();
		busLineView.setStations(selectStations);
		// Each redraw of the stations starts a fresh bus request for the current direction.
		getBusState(progressBar);
	}

	private MyHander handler = null;

	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryLine(lineName);
		}
	};

	// 切换方向按钮旋转动画
	protected void startFloatingButtonAnimation() {
		// The rotation runs from 0 to 180 degrees, or back from 180 to 0, around the button's
		// centre. fillAfter keeps the end angle shown.
		RotateAnimation rotateAnimation = new RotateAnimation(
				btntag == 0 ? 0 : 180, btntag == 0 ? 180 : 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500l);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The state flips only when the animation ends, which makes the next rotation
				// start from the angle this one left.
				btntag = btntag == 0 ? 1 : 0;
			}
		});
		btnChange.startAnimation(rotateAnimation);
	}

	// 按钮当前旋转状态，动画结束后切换
	int btntag = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			context.finish();
			break;
		case R.id.btn_refresh:
			// Refresh and map both wait until a direction has been loaded. Before that, a tap on
			// either does nothing.
			if (lineInfo != null) {
				getBusState(progressBar);
			}
			break;
		case R.id.btn_map:
			if (lineInfo != null) {
				context.buswaitFragment.gotoMap();
			}
			break;
		case R.id.btn_change:
			startFloatingButtonAnimation();
			// Flips between the two directions, then rebuilds the station list and reloads the
			// buses for the new direction, even while the old direction's request still loads.
			isUpDown = isUpDown == 0 ? 1 : 0;
			// Clearing the flag lets getBusState, called from updateList, send its request at once
			// instead of being skipped.
			flag = false;
			updateList(isUpDown);
			break;
		default:
			break;
		}
	}
}
