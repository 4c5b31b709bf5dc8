/*
 * Draws a bus route as a zig-zag line in a custom View and lets the user pick stations on it. The
 * route is laid out in rows of `linePointNum` stations: odd rows run left to right and even rows
 * run right to left, with a vertical segment joining the ends of consecutive rows. `onMeasure`
 * turns the station count and view width into spacing and a row count. `onDraw` uses those values
 * to rebuild `pointList` each pass and to draw, for each point, its segments, icon, vertical name
 * and buses. Taps go through `GestureDetector` to `onSingleTapUp`, which hit-tests `pointList` to
 * set or clear the start and end indices, or to report a station click.
 */
package com.belmedor.areabusassistant.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.yuzhou.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 自定义折线路线
 * 
 */
@SuppressLint({ "NewApi", "ClickableViewAccessibility", "ResourceAsColor" })
public class BusLineView extends View implements GestureDetector.OnGestureListener {
	private Context context;
	Paint paint;
	Paint linePaint;
	// Number of route points; stays 34 until `setStations` sets it to the station count, and
	// `onMeasure` derives `lineNum` from it.
	int total = 34;
	int linePointNum = 6;//每行的站点数
	int lineRow = 4;
	// Row count, computed in `onMeasure`; `onDraw` draws nothing while it is 0.
	int lineNum = 0;
	float paddingleft;//左边距
	TextPaint textPaint;//站名text画笔
	TextPaint busnoPaint;//车牌号 text画笔
	TextPaint numPaint;//车辆数量 text画笔
	float paddingTop;
	float pointSpace;//每个站点之间的间隔
	float lineSpace;//站点行数之间的间隔
	/**
	 * 站点集合
	 */
	List<LineStationInfo> stationList = new ArrayList<LineStationInfo>();
	private Canvas canv;
	// Centres of the points drawn in the last `onDraw`, in route order, so a list index equals a
	// station index; tap handling reads it.
	private List<ViewPoint> pointList = new ArrayList<ViewPoint>();
	private GestureDetector detector;
	// A null or empty list means no buses are drawn; `setStations` resets it to null.
	private ArrayList<BusState> busStates = null;// 车辆列表
	// Holds the last element read by `setRoadCondition`.
	private JSONObject roadCondition;
	/**
	 * 默认起始站点下标
	 */
	private int startIndex = -1;
	/**
	 * 默认终点站点下标
	 */
	private int endIndex = -1;
	private PointClickListenner listenner;
	private StationClickListenner stationClickListenner;
	private TouchListenner viewTouchListenner;
	// One colour per segment, indexed by the station where the segment starts; an entry defaults
	// to the theme colour.
	private int[] lineColors;
	// Height of 14sp text, `ceil(descent - top)`; it sets `lineSpace` and the size of the tappable
	// name area.
	private int mFontHeight;
	// Sizes `lineColors` to the default `total` so a draw before `setStations` still finds a
	// colour for each segment.
	public BusLineView(Context context) {
		super(context);
		this.context = context;
		Log.v("HelloView(Context context)", getHeight() + "   " + getWidth());
		detector = new GestureDetector(context, this);
		lineColors = new int[total];
		for (int i = 0; i < lineColors.length; i++) {
			lineColors[i] = context.getResources().getColor(R.color.theme_color);
		}
	}

	// Same setup as the one-argument constructor, for inflation from XML with attributes.
	public BusLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Log.v("HelloView(Context context,AttributeSet attrs)", getHeight() + "   " + getWidth());
		detector = new GestureDetector(context, this);
		
		lineColors = new int[total];
		for (int i = 0; i < lineColors.length; i++) {
			lineColors[i] = context.getResources().getColor(R.color.theme_color);
		}
	}

	// Relies on `onMeasure` having set `lineNum`, `pointSpace`, `paddingleft`, `paddingTop` and
	// `lineSpace` first.
	@SuppressLint("DrawAllocation")
	protected void onDraw(final Canvas c) {
		this.canv = c;
		canv.drawColor(Color.TRANSPARENT);
		// The paints are rebuilt on every draw.
		initPaint();
		initLinePaint();
		initTextPaint();
		// Cleared so point indices restart at 0 and match station indices for this pass.
		pointList.clear();
		int count = 0;
		for (int row = 1; row <= lineNum; row++) {
			// The last row holds the remainder; with total 34 and 6 per row, rows 1 to 5 get 6
			// points and row 6 gets 4.
			if (lineNum == row && total%linePointNum > 0) {
				count = total%linePointNum;
			} else {
				count = linePointNum;
			}
			// With total 31, `onMeasure` gives 5 rows, not 6, so the last row takes 6+1=7 points
			// and all 31 stations are still drawn.
			if (lineNum == row && total%linePointNum==1) { //换行时最后一行只有一个点，需要多发一行用来显示站台和站点名称（特殊处理）
				count = linePointNum+1;
			}
			// Odd rows place point col at paddingleft + col*pointSpace. Even rows mirror this from
			// paddingleft + linePointNum*pointSpace, so each row starts where the connector from
			// the previous row lands.
			if(row%2==1){//上上下下排列
				for (int col = 0; col < count; col++) {
					// Draws the segment from this point toward the next one, coloured by this
					// point's index; the check skips the segment after the last station. At the
					// row's end, the segment reaches the x where the vertical connector is drawn.
					if(pointList.size()<total-1){
						linePaint.setColor(lineColors[pointList.size()]);
						c.drawLine(paddingleft + col * pointSpace,
								paddingTop + (row - 1) * lineSpace, this.paddingleft + (col+1) *pointSpace, this.paddingTop + (row - 1) * lineSpace, linePaint);
					}
					paint.setColor(context.getResources().getColor(R.color.red));
					// `drawImage` centres the bitmap on the point.
					drawImage(c, BitmapFactory.decodeResource(getResources(),R.drawable.no_right),paddingleft + col * pointSpace, (row-1)*lineSpace+paddingTop, paint);
					pointList.add(new ViewPoint(paddingleft + col * pointSpace,
							paddingTop + (row - 1) * lineSpace));
					// Names are drawn only for points that have a matching station.
					if(stationList.size()>=pointList.size()){
						String stationname = "";
						String endfiver = "";
						int index = pointList.size()-1;
						// A name is split into two vertical columns: the first 5 characters go
						// left of the point. For 6 to 10 characters, the rest goes right of it.
						// For longer names, characters 5 to 8 and a "┇" mark go right; a
						// 12-character name shows 5 + 4 characters and the mark.
						if(stationList.get(index).getStationName().length()>5){
								stationname = stationList.get(index).stationName.substring(0,5);
							if(stationList.get(index).stationName.length()>10){
								endfiver = stationList.get(index).stationName.substring(5,9)+"┇";
							}else{
								endfiver = stationList.get(index).stationName.substring(5);
							}
						}else{
							stationname = stationList.get(index).stationName;
						}
						textPaint.setColor(Color.BLACK);
						// `verticalText` puts one character per line, so the 300px layout width
						// only limits character width, not the column height.
						StaticLayout layout = new StaticLayout(verticalText(stationname), textPaint,300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
						c.save();
						c.translate(paddingleft + col * pointSpace-AppUtil.dip2px(context, 8), (row-1)*lineSpace+paddingTop +AppUtil.dip2px(context, 10));
						layout.draw(c);
						c.restore();
						// `endfiver` keeps its initial `""` literal unless a second column was
						// built, so this identity test selects names longer than 5 characters.
						if(endfiver!=""){
							StaticLayout layout2 = new StaticLayout(verticalText(endfiver), textPaint,300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							c.save();
							c.translate(paddingleft + col * pointSpace+AppUtil.dip2px(context, 8), (row-1)*lineSpace+paddingTop +AppUtil.dip2px(context, 10));
							layout2.draw(c);
							c.restore();
						}
					}
					// Buses for this station are placed 15dp above the point; labels are
					// zero-based station indices.
					if (stationList.size() > 0) {
						addBuses(true, c, paint, pointList.size() - 1, new ViewPoint(
								paddingleft + col * pointSpace,
								paddingTop + (row - 1) * lineSpace-AppUtil.dip2px(context, 15)));	
					}
				}
				if (row < lineNum) {   // 换行
					// The connector drops from just above this row to the next row at the right
					// end. It takes the colour of the row's last station, so it continues that
					// station's segment.
					linePaint.setColor(lineColors[pointList.size()-1]);
					c.drawLine(paddingleft + count * pointSpace,
							paddingTop + (row - 1) * lineSpace-AppUtil.dip2px(context, 2), this.paddingleft + count*pointSpace, this.paddingTop + row* lineSpace, linePaint);	
				}
			}else{//下下上上排列
				for (int col = 0; col < count; col++) {
					if(pointList.size()<total-1){
						linePaint.setColor(lineColors[pointList.size()]);
						c.drawLine(paddingleft + linePointNum*pointSpace-pointSpace*col,
								paddingTop + (row - 1) * lineSpace, this.paddingleft +linePointNum*pointSpace- pointSpace*(col+1), this.paddingTop + (row - 1) * lineSpace, linePaint);	
					}
					paint.setColor(context.getResources().getColor(R.color.red));
					try {
						drawImage(c, BitmapFactory.decodeResource(getResources(),R.drawable.no_left),paddingleft + linePointNum*pointSpace-pointSpace*col, (row-1)*lineSpace+paddingTop, paint);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pointList.add(new ViewPoint(paddingleft + linePointNum*pointSpace-pointSpace*col,
							paddingTop + (row - 1) * lineSpace));
					if(stationList.size()>=pointList.size()){
						String stationname = "";
						String endfiver = "";
						// Same name splitting as in the left-to-right branch.
						if(stationList.get(pointList.size()-1).stationName.length()>5){
							stationname = stationList.get(pointList.size()-1).stationName.substring(0,5);
						if(stationList.get(pointList.size()-1).stationName.length()>10){
							endfiver = stationList.get(pointList.size()-1).stationName.substring(5, 9)+"┇";
						}else{
							endfiver = stationList.get(pointList.size()-1).stationName.substring(5);
						}
					}else{
						stationname = stationList.get(pointList.size()-1).stationName;
					}
						textPaint.setColor(Color.BLACK);
						StaticLayout layout = new StaticLayout(verticalText(stationname), textPaint,300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
						c.save();
						c.translate(paddingleft + linePointNum*pointSpace-pointSpace*col-AppUtil.dip2px(context, 8), (row-1)*lineSpace+paddingTop +AppUtil.dip2px(context, 10));
						layout.draw(c);
						c.restore();
						if(endfiver!=""){
							StaticLayout layout2 = new StaticLayout(verticalText(endfiver), textPaint,300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
							c.save();
							c.translate(paddingleft + linePointNum*pointSpace-pointSpace*col+AppUtil.dip2px(context, 8), (row-1)*lineSpace+paddingTop +AppUtil.dip2px(context, 10));
							layout2.draw(c);
							c.restore();
						}
					}
					if (stationList.size() > 0) {
						addBuses(false, c, paint, pointList.size() - 1, new ViewPoint(
								paddingleft + linePointNum*pointSpace-pointSpace*col,
								paddingTop + (row - 1) * lineSpace-AppUtil.dip2px(context, 15)));	
					}
				}
				if (row < lineNum) {//换行
					// On even rows the connector to the next row sits at the left edge,
					// `paddingleft`.
					linePaint.setColor(lineColors[pointList.size()-1]);
					c.drawLine(paddingleft,
							paddingTop + (row - 1) * lineSpace-AppUtil.dip2px(context, 2), this.paddingleft, this.paddingTop + row* lineSpace, linePaint);	
				}
			}
			
		}
		if (pointList.size() < 1) {
			return;
		}
	}
	/**
	 * 为上行或下行添加车辆
	 * @param tag 上下行标记
	 * @param c 画布
	 * @param paint 画笔对象
	 * @param labelNo 标签值
	 * @param pop 对应要显示的车辆位置
	 */
	private void addBuses(boolean tag, Canvas c, Paint paint, int labelNo,
			ViewPoint pop) {
		// 在点的上面画上车
		if (busStates == null || busStates.size() < 1) {
			return;
		}
		// 获取当前标签所有的车
		ArrayList<BusState> tempList = getBusByLabelNo(labelNo);
		// `getBusByLabelNo` gives only the buses whose label is this station.
		for (BusState bs : tempList) {
			int type = R.drawable.bus_nor;
			// 根据车是否在站显示不同的车
			if (bs.onStation == 1) {
				// A bus at the station is drawn on the station's position itself.
				drawImage(
						c,
						BitmapFactory.decodeResource(getResources(),
								R.drawable.bus_jinzhan), pop.x, pop.y, paint);
			} else {
				// A moving bus is drawn half a gap ahead in the row's direction: right on odd rows
				// (`tag` true), left on even rows.
				if(tag){
					drawImage(c, BitmapFactory.decodeResource(getResources(), type), pop.x + pointSpace/2, pop.y,
							paint);					
				}else{
					drawImage(c, BitmapFactory.decodeResource(getResources(), type), pop.x - pointSpace/2, pop.y,
							paint);					
				}
			}
		}
	}
	// Keeps the given list and redraws; `addBuses` reads it during the next draw.
	public void setBusStateList(ArrayList<BusState> busStates) {
		this.busStates = busStates;
		invalidate();
	}
	// Replaces the route: resets the bus list, selections and segment colours to match the new
	// station count.
	public void setStations(ArrayList<LineStationInfo> selectStations) {
		this.stationList = selectStations;
		total = selectStations.size();
		busStates = null;
		lineColors = new int[selectStations.size()];
		for (int i = 0; i < lineColors.length; i++) {
			lineColors[i] = context.getResources().getColor(R.color.theme_color);
		}
		startIndex = -1;
		endIndex = -1;
		// Needed so that `onMeasure` recomputes `lineNum` and the height from the new `total`.
		requestLayout();
		invalidate();
	}
	// Recolours segments from traffic data: speed 1 gives red, 2 orange, 3 the theme colour; other
	// values leave the colour unchanged.
	public void setRoadCondition(JSONArray array) {
		int size = array.length();
		for(int i = 0;i<size;i++){
			roadCondition = array.optJSONObject(i);
			// `optString` gives `""` for a missing key, and `Integer.valueOf` then throws
			// `NumberFormatException`. `label_no` is used directly as a `lineColors` index, so it
			// must lie within the station count.
			switch (Integer.valueOf(roadCondition.optString("speed"))) {
			case 1:
				lineColors[roadCondition.optInt("label_no")] = context.getResources().getColor(R.color.red);
				break;
			case 2:
				lineColors[roadCondition.optInt("label_no")] = context.getResources().getColor(R.color.orange);
				break;	
			case 3:
				lineColors[roadCondition.optInt("label_no")] = context.getResources().getColor(R.color.theme_color);
				break;
			}			
		}
		invalidate();
	}
	
	/**
	 * 根据标签值获取车辆
	 * @param labelNo 标签值
	 * @return 该标签下所有的车辆
	 */
	private ArrayList<BusState> getBusByLabelNo(int labelNo) {
		// Bus labels are 1-based, so a bus with `labelNo` 3 belongs to point index 2.
		ArrayList<BusState> temp = new ArrayList<BusState>();
		for (BusState bs : busStates) {
			if (bs.labelNo - 1 == labelNo) {
				temp.add(bs);
			}
		}
		return temp;
	}

	private void drawStationNum(Canvas c, String stationNum, float x, float y,
			TextPaint textPaint) {
		// Centres the text on x by assuming every character is as wide as the first; `widths` has
		// room for two characters, so the text must be at most two characters long.
		float[] widths = new float[2];
		textPaint.getTextWidths(stationNum, widths);
		c.drawText(stationNum, x - widths[0] / 2 * stationNum.length(), y,
				textPaint);
	}

	private static void drawImage(Canvas canvas, Bitmap blt, float x, float y,
			Paint paint) {
		// Offsets by half the bitmap's size so the image is centred on (x, y).
		canvas.drawBitmap(blt, x - blt.getWidth() / 2, y - blt.getHeight() / 2,
				paint);
	}

	// -1 clears the selection.
	@SuppressWarnings("unused")
	private void setStartIndex(int index) {
		this.startIndex = index;
		invalidate();
	}

	@SuppressWarnings("unused")
	private void setEndIndex(int index) {
		this.endIndex = index;
		invalidate();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.v("onMeasure", getHeight() + "   " + getWidth());
		int widthSpeci = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpeci = MeasureSpec.getSize(heightMeasureSpec);

		int widthResult;
		int heightResult;

		// The width holds 6 gaps plus 1.5 gaps of margin; at 1080px wide, `pointSpace` is 144 and
		// `paddingleft` is 96, so the rightmost point sits at 960.
		pointSpace = (float) (widthSpeci/(linePointNum+1.5));//样式偏移
		paddingleft = pointSpace/3*2;
		paddingTop = AppUtil.dip2px(context, 45);
		TextPaint txtPaint = new TextPaint();
		txtPaint.setTextSize(AppUtil.sp2px(context, 14));
		Paint.FontMetrics fm = txtPaint.getFontMetrics();
		mFontHeight = (int) Math.ceil(fm.descent - fm.top);
		// Seven font heights per row leave room for a vertical name of up to five characters under
		// each point.
		lineSpace =mFontHeight*7;//行数之间的间隔
		
		// A remainder of 1 adds no row, because `onDraw` appends that station to the previous row:
		// 34 stations give 5+1=6 rows, 31 stations give 5.
		lineNum = total / linePointNum + (total%linePointNum>1?1:0);

		widthResult = widthSpeci;
		// An exact height of 0 is treated like an unconstrained one and falls through to the
		// computed height.
		if (heightMode == MeasureSpec.EXACTLY &&heightSpeci!=0) {
			// Must be this size
			heightResult = heightSpeci;
		} else {
			// Uses the view's own padding, not the `paddingTop` field; the extra half row leaves
			// room for the last row's names.
			heightResult = (int) (getPaddingTop() + lineSpace * lineNum + lineSpace/2 + getPaddingBottom());
		}
		Log.v("onMeasure", heightResult + "   " + widthResult);
		setMeasuredDimension(widthResult, heightResult);
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setTextSize(AppUtil.sp2px(context, 13));
		
	}

	private void initLinePaint() {
		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(AppUtil.dip2px(context,5));
	}

	private void initTextPaint() {
		textPaint = new TextPaint();
		textPaint.setTextSize(AppUtil.sp2px(context, 14));
		textPaint.setAntiAlias(true);
		
		busnoPaint = new TextPaint();
		busnoPaint.setColor(Color.BLACK);
		busnoPaint.setAntiAlias(true);
		busnoPaint.setTextSize(AppUtil.sp2px(context, 12));
		
		numPaint = new TextPaint();
		numPaint.setColor(Color.BLACK);
		numPaint.setAntiAlias(true);
		numPaint.setTextSize(AppUtil.sp2px(context, 10));
	}

	// Rotates the canvas by d degrees around (x, y) and undoes it afterwards, so later drawing is
	// unaffected.
	private void drawRotateText(String text, float x, float y, float d,
			Canvas c, Paint p) {
		p.setColor(Color.BLACK);
		if ("" == text || text.length() == 0) {
			return;
		}
		if (d != 0) {
			c.rotate(d, x, y);
		}
		// Text over 7 characters wraps once, with the remainder drawn 15dp lower.
		if(text.length()>7){
			c.drawText(text.substring(0,7), x, y, p);
			c.drawText(text.substring(7), x, AppUtil.dip2px(context, 15)+y, p);
		}else{
			c.drawText(text, x, y, p);
		}
		if (d != 0) {
			c.rotate(-d, x, y);
		}
	}
	// For example, "A(B)" becomes "A", "︵", "B", "︶", each followed by a newline; the brackets are
	// turned to vertical forms after the split.
	private String verticalText(String str) { 
		String resString="" ; 
		char [] stringArr = str.toCharArray(); 
		for ( int i = 0; i < stringArr.length; i++) { 
			resString+= stringArr[i]+"\n" ; 
		} 
		resString=resString .replace("(" , "︵" ). replace( ")" , "︶" ).replace("（" , "︵" ). replace( "）" , "︶" );
		return resString; 
	}

	// 定义内部类
	class ViewPoint {
		public ViewPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public ViewPoint() {
		}

		/**
		 * Coordinates are in view pixels and mark the point's centre.
		 */
		float x;
		float y;
	}

	// Reports press and release to `viewTouchListenner`, then always returns true so the view
	// keeps receiving the rest of the gesture.
	public boolean onTouchEvent(final MotionEvent event) {
		if (viewTouchListenner != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				viewTouchListenner.onTouch(true);
				break;
			case MotionEvent.ACTION_UP:
				viewTouchListenner.onTouch(false);
				break;
			default:
				break;
			}
		}

		// Every event goes to the detector, which calls back this class's `OnGestureListener`
		// methods.
		detector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.e("-----", "---: on Down");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.e("-----", "---: on ShowPress");
	}

	// The hit radius is 15sp converted through `AppUtil.sp2px`. A tap near the selected start
	// clears it; otherwise a tap near the selected end clears that. Otherwise the first point
	// within range becomes the start or the end. These checks index `pointList` from the last
	// draw.
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// 获取当前点击的坐标求是否在指定范围之内
		int distanc = AppUtil.sp2px(context, 15);
		Log.e("-----", "---: on SingleTapUp" + e.getX() + "---" +e.getY());
		boolean needClearStart = false;
		// 当点击起点标志
		if (startIndex != -1) {
			// Straight-line distance from the tap to the start point, compared with the radius.
			needClearStart = (Math.sqrt((e.getX() - pointList.get(startIndex).x)
					* (e.getX() - pointList.get(startIndex).x)
					+ (e.getY() - pointList.get(startIndex).y)
					* (e.getY() - pointList.get(startIndex).y)) < distanc);
		}
		// 点击起点标志
		if (needClearStart) {
			// `checked` false tells the listener the selection was removed.
			if (listenner != null) {
				listenner.onStartchecked(startIndex, false);
			}
			startIndex = -1;
			invalidate();
		} else {
			// 点击终点标志
			boolean needClearEnd = false;
			if (endIndex != -1) {
				needClearEnd = (Math.sqrt((e.getX() - pointList.get(endIndex).x)
						* (e.getX() - pointList.get(endIndex).x)
						+ (e.getY() - pointList.get(endIndex).y)
						* (e.getY() - pointList.get(endIndex).y)) < distanc);
			}
			if (needClearEnd) {
				if (listenner != null) {
					listenner.onEndchecked(endIndex, false);
				}
				endIndex = -1;
				invalidate();
			} else {
				// 点击其他点
				if (pointList.size() > 0) {
					// Points are checked in route order, so where circles overlap the lowest index
					// wins.
					for (ViewPoint vp : pointList) {
						if (Math.sqrt((e.getX() - vp.x) *(e.getX() - vp.x)+ (e.getY() - vp.y)* (e.getY() - vp.y)) < distanc) {
							// The start may be set only while it is unset and before any end. With
							// the end at 8 and no start, tapping point 10 selects nothing.
							if (startIndex == -1
									&& (endIndex > pointList.indexOf(vp) || endIndex == -1)) {
								startIndex = pointList.indexOf(vp);
								if (listenner != null) {
									listenner.onStartchecked(startIndex, true);
								}
							} else if (endIndex == -1
									&& startIndex < pointList.indexOf(vp)) {
								// The end may be set only while it is unset and after the start.
								endIndex = pointList.indexOf(vp);
								if (listenner != null) {
									listenner.onEndchecked(endIndex, true);
								}
							}
							// Stops at the first point within range, so one tap selects at most
							// one point.
							break;
						}else{
						// Points not hit get a name-area test: horizontally within one font
						// height, and below the point by less than five font heights. Any name hit
						// reports that station's index.
						if(Math.abs(e.getX() - vp.x)<mFontHeight&&e.getY()>vp.y&&e.getY()-vp.y<mFontHeight*5){
							if(stationClickListenner!=null)
							stationClickListenner.onClick(pointList.indexOf(vp));
						}
						}
					}
				}
				invalidate();
			}
		}
		// Returning false does not affect handling; `onTouchEvent` already returns true.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.e("-----", "---: on Scroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.e("-----", "---: on Long");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.e("-----", "---: on fling");
		return false;
	}

	public void setOnPointClick(PointClickListenner listenner) {
		this.listenner = listenner;
	}
	public void setOnStationClick(StationClickListenner listenner) {
		this.stationClickListenner = listenner;
	}
	public void setOnViewTouch(TouchListenner listenner) {
		this.viewTouchListenner = listenner;
	}
	// Each method gets `checked` true when a point is selected and false when the selection is
	// cleared by tapping it again.
	public interface PointClickListenner {
		void onStartchecked(int index, boolean checked);

		void onEndchecked(int index, boolean checked);
	}
	
	//查看公交站点详情
	public interface StationClickListenner {
		/**
		 * `index` is the zero-based position of the station whose name was tapped.
		 */
		void onClick(int index);
	}

	public interface TouchListenner {
		/**
		 * Receives true on `ACTION_DOWN` and false on `ACTION_UP`.
		 */
		void onTouch(Boolean isclicked);
	}
}
