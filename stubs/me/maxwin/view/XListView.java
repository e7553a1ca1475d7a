// Stand-in for XListView (me.maxwin.view, not served by any registry): a ListView with a
// pull-down-to-refresh header row at position 0 and a "load more" footer row.
package me.maxwin.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final String TEXT_MORE = "查看更多";
	private static final String TEXT_LOADING = "正在加载...";

	private IXListViewListener mListener;
	private LinearLayout mHeader;
	private TextView mHeaderText;
	private TextView mHeaderTime;
	private TextView mFooter;
	private boolean mFooterAdded = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private float mDownY = -1;
	private boolean mReadyToRefresh = false;
	private int mPadding;
	private int mThreshold;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		mPadding = (int) (10 * density);
		mThreshold = (int) (40 * density);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mHeader.setPadding(0, mPadding, 0, mPadding);
		mHeaderText = new TextView(context);
		mHeaderText.setText(TEXT_PULL);
		mHeader.addView(mHeaderText);
		mHeaderTime = new TextView(context);
		mHeaderTime.setVisibility(View.GONE);
		mHeader.addView(mHeaderTime);
		addHeaderView(mHeader, null, false);

		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, mPadding * 2, 0, mPadding * 2);
		mFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mFooter.setText(TEXT_MORE);
		// In this stub, load-more starts only by tapping the footer. The real XListView also
		// starts it when the list is pulled up past the footer.
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading && mListener != null) {
					mLoading = true;
					mFooter.setText(TEXT_LOADING);
					mListener.onLoadMore();
				}
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable && !mFooterAdded) {
			addFooterView(mFooter, null, false);
			mFooterAdded = true;
		} else if (!enable && mFooterAdded) {
			removeFooterView(mFooter);
			mFooterAdded = false;
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderText.setText(TEXT_PULL);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText(TEXT_MORE);
	}

	/**
	 * Takes no argument and stamps the current time. The real XListView's setRefreshTime takes the
	 * text to show from the caller.
	 */
	public void setRefreshTime() {
		mHeaderTime.setText("上次更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			mReadyToRefresh = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0) {
				mDownY = ev.getRawY();
			}
			float dy = ev.getRawY() - mDownY;
			if (!mRefreshing && getFirstVisiblePosition() == 0 && dy > 0) {
				mReadyToRefresh = dy > mThreshold;
				mHeader.setPadding(0, mPadding + (int) (dy / 3), 0, mPadding);
				mHeaderText.setText(mReadyToRefresh ? TEXT_RELEASE : TEXT_PULL);
			} else {
				mReadyToRefresh = false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean refresh = mReadyToRefresh && ev.getAction() == MotionEvent.ACTION_UP;
			mDownY = -1;
			mReadyToRefresh = false;
			mHeader.setPadding(0, mPadding, 0, mPadding);
			if (refresh) {
				mRefreshing = true;
				mHeaderText.setText(TEXT_REFRESHING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mRefreshing) {
				mHeaderText.setText(TEXT_PULL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
