/*
 * Hosts the bus-waiting screen as two swipeable pages. Page 0 is the station-list fragment and
 * page 1 is the line-diagram fragment. Both are built once in onCreate and handed out by the pager
 * adapter, which never creates new ones.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.belmedor.areabusassistant.fragment.BusWaitFrg;
import com.belmedor.areabusassistant.fragment.LineListFrg;
import com.belmedor.areabusassistant.yuzhou.R;

/**
 * 等车页:第一页站点列表和最近车辆,第二页线路图
 * Intent参数:name线路名,stationName站点名,isUpDown上下行(0/1),stationNum站点序号(-1为最近站点)
 */
public class BusWaitActivity extends FragmentActivity {
	public BusWaitFrg buswaitFragment;
	private LineListFrg lineListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buswait);
		buswaitFragment = BusWaitFrg.newInstance("buswait");
		lineListFragment = LineListFrg.newInstance("linelist");
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// getItem returns the prebuilt instances, so position 0 must stay the list fragment and
		// any other position gives the diagram. getCount fixes the pager at exactly two pages.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? buswaitFragment : lineListFragment;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
