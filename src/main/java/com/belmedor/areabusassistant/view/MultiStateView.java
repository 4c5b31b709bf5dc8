/*
 * A frame layout whose first inflated child is the content. After inflation it adds three
 * full-size text views for loading, empty and error. setViewState shows exactly one of the four
 * views and hides the other three.
 */
package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 内容、加载中、无数据、加载失败四种状态的容器;XML中的子View为内容
 */
public class MultiStateView extends FrameLayout {
	public enum ViewState {
		CONTENT, LOADING, EMPTY, ERROR
	}

	private View contentView;
	private TextView loadingView;
	private TextView emptyView;
	private TextView errorView;

	public MultiStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The content child exists only once inflation is done. It is captured before the state
		// views are added, so index 0 is still the content.
		contentView = getChildAt(0);
		loadingView = addStateView("加载中…");
		emptyView = addStateView("暂无数据，点击重试");
		errorView = addStateView("加载失败，点击重试");
		setViewState(ViewState.CONTENT);
	}

	private TextView addStateView(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextSize(16);
		view.setGravity(Gravity.CENTER);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	public View getView(ViewState state) {
		switch (state) {
		case LOADING:
			return loadingView;
		case EMPTY:
			return emptyView;
		case ERROR:
			return errorView;
		default:
			return contentView;
		}
	}

	public void setViewState(ViewState state) {
		for (ViewState s : ViewState.values()) {
			// Loops over every enum value, so any new state also needs its own branch in getView,
			// or it would toggle the content view.
			getView(s).setVisibility(s == state ? View.VISIBLE : View.GONE);
		}
	}
}
