/*
 * Lists the forum blocks: onCreate starts a GET of fourmBlockUrl, and CommonTask parses the reply
 * into mArrayList2 and builds the adapter once the list is non-empty. Rows with neither an image
 * URL nor a fid are drawn as tag rows and can't be clicked; the others load an icon and open
 * PostListActivity with the block's url, fid and title. Icons come from the ImageFetcher shared
 * with MainActivity, which is paused while flinging on pre-Honeycomb devices and told to exit
 * tasks early while this screen is paused.
 */
package com.tellera.bbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.selvador.interfaces.BrandListType;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.RecyclingImageView;
import com.example.android.bitmapfun.util.Utils;
import com.http.bbs.CommToolkit;

import java.util.ArrayList;

public class FourmListActivity extends FragmentActivity {

	private String url;
	private BrandListType brandListType;
	private MyAdapter mAdapter;
	private ArrayList<BrandListType.BrandType> mArrayList2 = new ArrayList<BrandListType.BrandType>();

	private ListView mListView;
	private TextView mTextView;

	/**
	 * Highest row position getView has been asked for; -1 means no row has been drawn yet.
	 */
	private int maxReachedList = -1;

	/**
	 * Static and taken from MainActivity.mImageBrandFetcher in onCreate; the scroll listener,
	 * adapter and lifecycle methods call it with no null check, so that fetcher must already
	 * exist.
	 */
	public static ImageFetcher imageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fourm_list_activity);

		imageFetcher = MainActivity.mImageBrandFetcher;

		mTextView = (TextView) findViewById(R.id.fourm_list_title);
		mListView = (ListView) findViewById(R.id.fourm_list);
		Button backButton = (Button) findViewById(R.id.fourm_list_back);
		backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		startComm();
		mListView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Work is paused only for a fling on pre-Honeycomb devices; every other scroll
				// state, including idle, resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (!Utils.hasHoneycomb()) {
						imageFetcher.setPauseWork(true);
					}
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});
	}

	public void startComm() {
		url = CommToolkit.fourmBlockUrl;
		CommonTask commTask = new CommonTask();
		// No parameters are sent; the reply arrives in CommonTask.handleMessage with msg.what 1 on
		// success.
		commTask.commAsyncGet(getApplicationContext(), 201, url, null);
	}

	private void refreshContents() {
		// A new adapter is built on each call and reads mArrayList2 directly, so it always
		// reflects the latest parsed list.
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// No header views are added, so the click position indexes mArrayList2 directly.
				String nextURL = mArrayList2.get(arg2).nextUrl;
				Intent it = new Intent(FourmListActivity.this, PostListActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("url", nextURL);
				mBundle.putString("fid", mArrayList2.get(arg2).fidStr);
				mBundle.putString("title", mArrayList2.get(arg2).name);
				it.putExtras(mBundle);
				startActivity(it);
			}
		});
		// Resumes image loading in case a fling left it paused before the data arrived.
		imageFetcher.setPauseWork(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with setExitTasksEarly(false) in onResume so pending image work is dropped while
		// the screen is hidden.
		imageFetcher.setExitTasksEarly(true);
		StatService.onPause(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public MyAdapter(Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			maxReachedList = Math.max(maxReachedList, position);

			BrandListType.BrandType brandtype = mArrayList2.get(position);

			View itemView = null;
			// Same test as isEnabled: a row with neither imgUrl nor fidStr is a tag row.
			// convertView is never reused, so every call builds a fresh view.
			if (brandtype.imgUrl == null && brandtype.fidStr == null) {
				itemView = brandtype.getTagItemView(mContext, null);
				itemView.setTag(brandtype);
			} else {
				itemView = brandtype.getItemView(mContext, null);
				itemView.setTag(brandtype);

				RecyclingImageView icon = (RecyclingImageView) itemView.findViewById(R.id.brand_image);
				imageFetcher.loadImage(brandtype.imgUrl, icon);
			}
			return itemView;
		}

		public boolean isEnabled(int position) {
			// Tag rows are disabled, so the item click listener only fires for block rows.
			return mArrayList2.get(position).imgUrl != null || mArrayList2.get(position).fidStr != null ? true : false;
		}

		public int getCount() {
			return mArrayList2.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
	}

	public class CommonTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == 1) {
				String result = msg.getData().getString("result");
				brandListType = new BrandListType();
				try {
					brandListType.fillDataFromJSON2(result);
					// The field is replaced with the parsed list; an empty result leaves any
					// earlier adapter and list untouched.
					mArrayList2 = brandListType.arrayList2;
					if (mArrayList2.size() > 0)
						refreshContents();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return true;
		}
	}

	public void onLoginSuccess() {
	}
}
