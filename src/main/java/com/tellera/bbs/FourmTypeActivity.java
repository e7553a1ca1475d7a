/*
 * Shows a forum screen whose pull-to-refresh list holds either paged homework posts (tab 0) or the
 * board list of the selected navigation tab, with a toggleable horizontal strip of recently
 * browsed or hot boards above it. Every server call in this class goes through a new CommTask
 * given a request code, and handleMessage dispatches on that code: 101 homework pages, 102
 * navigation tabs, 200 a tab's board list, 500 hot boards. buttonIndex decides which request is
 * sent and which source MyAdapter and the item click read from. Recently opened boards are kept in
 * SharedPreferences as comma-joined strings under LIST_size and List_i; they are appended when a
 * board is opened and reloaded into finalList and recentList on every onResume, which also redraws
 * the strip.
 */
package com.tellera.bbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.quanevan.datamanagers.HomeworkListManager;
import com.data.element.HotType;
import com.selvador.interfaces.BrandListType;
import com.selvador.interfaces.BrandListType.BrandType;
import com.selvador.interfaces.HomeworkType;
import com.selvador.interfaces.HotManager;
import com.selvador.interfaces.LoginUser;
import com.selvador.interfaces.NaviInf;
import com.selvador.interfaces.NaviInf.NaviType;
import com.http.bbs.CommToolkit;

import java.util.ArrayList;
import java.util.Iterator;

import me.maxwin.view.CustomButton;
import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class FourmTypeActivity extends TelleraBBSActivity implements XListView.IXListViewListener{

	private XListView homeworkListView;
	public HomeworkListManager homeMgr;
	private TextView tagTextView;
	private LoginUser loginUser;
	LayoutInflater mInflater;
	
	private Button hotButton, recentButton; //最近浏览/热门板块
	private Button naviButton;
	private Button btn0;
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button btn5;
	private Button btn6;
	private Button btn7;
	private Button btn8;

	private HorizontalScrollView hotHorizontalScrollView; //最近浏览板块的水平滚动
	private HorizontalScrollView btnHorizontalScrollView; //导航栏按钮的水平滚动
	private LinearLayout linearLayout;
	private Handler myHandler;
	private final Handler mHandler = new Handler();
	/**
	 * Taken from the "total" field of the last homework response; onLoadMore compares it with the
	 * page number, so it acts as the page count that bounds paging.
	 */
	private int total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fourm_type_activity);
		
		try {
			loginUser = DataSingleton.getInstance(getApplicationContext()).getAccount(getApplicationContext());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		tagTextView = (TextView)findViewById(R.id.tag_text);
		homeworkListView = (XListView) findViewById(R.id.homework_list);
		// Paging starts enabled because tab 0, the homework list, is the first one selected.
		homeworkListView.setPullLoadEnable(true);
		homeworkListView.setXListViewListener(this);
		naviButton = (Button) findViewById(R.id.button_left);
		naviButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(FourmTypeActivity.this, LeftListActivity.class);
				startActivity(it);
				// Finishing here means backing out of the side list does not return to this
				// screen.
				finish();
			}
		});

		// The adapter is only created here; refreshContent attaches it to the list when the first
		// data arrives.
		mAdapter = new MyAdapter(this);

		try {
			homeMgr = DataSingleton.getInstance(this).homeMgr;
		} catch (Exception e2) { }

		hotButton = (Button) findViewById(R.id.hot_btn);
		recentButton = (Button) findViewById(R.id.recent_btn);
		hotHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.recent_hot_scrollview);
		btnHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.btn_scrollview);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);

		homeworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String nextURL;
				Bundle mBundle = new Bundle();
				// The list counts one header row before the data, so position-1 is the data index.
				// Tab 0 reads the homework array, and any other tab reads mArrayList, matching
				// what MyAdapter showed.
				if(buttonIndex == 0){
					try {
						nextURL = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(position-1).url;
						String tidString = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(position-1).tid;
						String totalpage = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(position-1).totalPage;
						Intent it = new Intent(FourmTypeActivity.this, DetailWebViewActivity.class);
						mBundle.putString("url", nextURL);
						mBundle.putString("tid", tidString);
						mBundle.putString("totalPage", totalpage);
						it.putExtras(mBundle);
						startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}else{
					nextURL = mArrayList.get(position-1).nextUrl;
					Intent it = new Intent(FourmTypeActivity.this, PostListActivity.class);
					mBundle.putString("url", nextURL);
					mBundle.putString("fid", mArrayList.get(position-1).fidStr);
					mBundle.putString("title", mArrayList.get(position-1).name);
					it.putExtras(mBundle);
					startActivity(it);
					//判断当前板块名称在最近浏览列表里有没有重复的，如果有，就不添加
					checkIfCanBeSaved(position-1);
				}
			}
		});

		hotButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				hotAndRecentAction(2);

			}
		});

		recentButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				hotAndRecentAction(1);
			}
		});
		// Hot boards are requested up front so the hot strip can be drawn later without waiting
		// for a request.
		getHotButtonData();

		myHandler = new Handler();
	}
	private void getHotButtonData() {
		// isDownLoadBool blocks a second hot request until a response arrives, since handleMessage
		// clears it for any request code.
		if(isDownLoadBool == false){
			isDownLoadBool = true;
			CommTask task = new CommTask();
			task.commAsyncGet(getApplicationContext(), 500, CommToolkit.hot_url, "");
			startLoading();
		}
	}
	/**
	 * The eight fields are joined in a fixed order that getRecentListFromString reads back by
	 * position. Only finalList and storage are updated here; recentList catches up on the next
	 * getFinalList, which onResume runs when the opened board is closed.
	 */
	private void saveRecentListToString(BrandType brandType){
		String finalString = brandType.imgUrl+","+brandType.name+","+brandType.themeNum+","+brandType.postNum+","+
				brandType.title+","+brandType.isbrand+","+brandType.fidStr+","+brandType.nextUrl;
		finalList.add(finalString);
		Editor editor = sp.edit();
		editor.putString("final", finalString);
		editor.putInt("LIST_size", finalList.size());
		// Every entry is rewritten under List_0 to List_n-1, and LIST_size is stored with it so
		// readers know how many keys to read.
		for (int i = 0; i < finalList.size(); i++) {
			editor.remove("List_" + i);
			editor.putString("List_" + i, finalList.get(i));
		}
		editor.commit();
	}
	//判断当前板块名称在最近浏览列表里有没有重复的，如果有，就不添加
	private void checkIfCanBeSaved(int index) {
		BrandType brandType = mArrayList.get(index);
		// Names are compared without case, so a board that differs only in letter case counts as
		// already saved.
		for(int i = 0; i < recentList.size(); i ++){
			BrandType type = recentList.get(i);
			if(type.name.equalsIgnoreCase(brandType.name)){
				return; //如果有重复的，直接返回，不保存
			}
		}
		saveRecentListToString(brandType); //没有重复的，调用保存接口
	}
	//如果与参数brandType的name相同，则删除相应的记录
	private void removeBrandFromList(BrandType brandType) {
		for(int i = 0; i < finalList.size(); i++){
			BrandType type2 = recentList.get(i);
			if(brandType.name.equalsIgnoreCase(type2.name)){
				finalList.remove(i); //删除重复的
				recentList.remove(i);
			}
			saveRemoveResult();
		}
	}
	//删除后需要将剩下的记录再存储一遍
	private void saveRemoveResult() {
		Editor editor = sp.edit();
		// When the list shrinks, the old List_n keys past the new size stay in preferences, but
		// they are never read because getFinalList stops at LIST_size.
		editor.putInt("LIST_size", finalList.size());
		for (int i = 0; i < finalList.size(); i++) {
			editor.remove("List_" + i);
			editor.putString("List_" + i, finalList.get(i));
		}
		editor.commit();
		getFinalList();
	}
	private void getFinalList(){
		recentList.clear();
		finalList.clear();
		// With nothing saved, size is 0, both lists stay empty and the strip falls back to hot
		// boards.
		int size = sp.getInt("LIST_size", 0);
		for (int i = 0; i < size; i++) {
			finalList.add(sp.getString("List_" + i, null));
		}
		getRecentListFromString();
	}
	
	private void getRecentListFromString() {
		for(int i=0;i<finalList.size();i++){
			String finalString = finalList.get(i);
			BrandType brandType = new BrandType();
			// Pieces map to fields by position: a string with fewer than eight pieces leaves the
			// later fields at their BrandType defaults, and extra pieces are ignored. String.split
			// also drops trailing empty pieces, so an empty nextUrl leaves that field unset.
			String strings[] = finalString.split(",");
			for(int j=0;j<strings.length;j++){
				String string = strings[j];
				switch (j) {
				case 0:
					brandType.imgUrl = string;
					break;
				case 1:
					brandType.name = string;
					break;
				case 2:
					brandType.themeNum = string;
					break;
				case 3:
					brandType.postNum = string;
					break;
				case 4:
					brandType.title = string;
					break;
				case 5:
					brandType.isbrand = string;
					break;
				case 6:
					brandType.fidStr = string;
					break;
				case 7:
					brandType.nextUrl = string;
					break;
				default:
					break;
				}
			}
			recentList.add(brandType);
		}
		//最近浏览为空,就显示热门版块
		isVisiable = false;
		// isVisiable is cleared just before this so hotAndRecentAction takes its show branch and
		// redraws the strip instead of toggling it off.
		if(recentList.size() == 0){
			hotAndRecentAction(2);
		}else{
			hotAndRecentAction(1);
		}
	}

	private boolean isVisiable = false;
	/**
	 * Navigation tab buttons; button i is labelled from mNaviList.get(i), and buttonSelect and
	 * setScrollAnimation index both lists the same way.
	 */
	private ArrayList<Button> arrayList = new ArrayList<Button>();
	private boolean isDownLoadBool = false;

	public NaviInf naviInf = null;
	private ArrayList<NaviType> mNaviList = new ArrayList<NaviType>();
	private ArrayList<BrandType> mArrayList = new ArrayList<BrandType>();
	private ArrayList<String> finalList = new ArrayList<String>(); //最近浏览字符串的数组
	/**
	 * Parsed from finalList in the same order, so a recent strip button's index is also its index
	 * here.
	 */
	private ArrayList<BrandType> recentList = new ArrayList<BrandType>();
	private ArrayList<HotType> hotList = new ArrayList<HotType>();
	public SharedPreferences sp;

	/**
	 * mNaviList must hold at least as many entries as arrayList has buttons. Selecting tab 0
	 * afterwards loads the homework list.
	 */
	public void setNaviButtonText(){
		for (int i = 0; i < arrayList.size(); i++) {
			Button button = arrayList.get(i);
			button.setText(mNaviList.get(i).name);
		}
		buttonSelect(0); //首先选择置顶的
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	//从服务器获取标签列表
	private BrandListType brandListType;
	public void getNaviInf(){
		// The response arrives as request 102, which fills mNaviList and labels the tab buttons.
		String url = CommToolkit.naviUrl + "/loginid/"+ "/loginkey/";
		CommTask task = new CommTask();
		task.commAsyncGet(getApplicationContext(), 102, url, "");
		startLoading();
	}

	public void setSegmentButtonAction(int index){

		// index is captured in the listener, so each tab button always selects its own position.
		final Button button = arrayList.get(index);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelect(index);
			}
		});
	}
	//当前选中的按钮
	public int buttonIndex = 0;
	/**
	 * Tab 0 reloads homework page 1 as request 101 with paging on; any other tab fetches that
	 * tab's urlString as request 200 with paging off, since those lists are not paged. Either way
	 * the adapter switches source through buttonIndex when the response refreshes it.
	 */
	public void buttonSelect(int index){
		buttonIndex = index;
		Button button = arrayList.get(index);
		if(index == 0){//作业帖置顶
			homeworkListView.setPullLoadEnable(true); 
			tagTextView.setBackgroundResource(R.drawable.hot);
			tagTextView.setText("");
			// Resetting curPage makes a later onLoadMore continue from page 2.
			curPage = 1;
			String url = CommToolkit.zuoyelistUrl;
			CommTask task = new CommTask();
			task.commAsyncGet(getApplicationContext(), 101, url, "");
			startLoading();
		}else{
			homeworkListView.setPullLoadEnable(false); 
			tagTextView.setText(mNaviList.get(index).name);
			tagTextView.setBackgroundColor(getResources().getColor(R.color.tag_bg_color));
			tagTextView.setTextColor(getResources().getColor(R.color.white));

			String url = mNaviList.get(index).urlString;
			CommTask task = new CommTask();
			task.commAsyncGet(getApplicationContext(), 200, url, "");
			startLoading();
		}

		// All tabs are reset to the plain color first so only the selected one keeps the
		// highlight.
		for (int i = 0; i < arrayList.size(); i++) {
			Button mButton = arrayList.get(i);
			mButton.setBackgroundColor(getResources().getColor(R.color.hidecolor));
		}		
		button.setBackgroundResource(R.drawable.dingjipinpai);
		setScrollAnimation(button);
	}

	/**
	 * Scrolls the tab bar so the neighbour of the tapped tab comes into view. Example with a 480
	 * px screen: a tab at x=300 with width 80 has its centre at 340, more than 240, so the right
	 * side is checked. If the next tab is at x=380 with width 100, 380+100+10=490 exceeds 460, so
	 * the bar scrolls by 380+100+30-480=30. A tab centred exactly at half the screen scrolls
	 * neither way.
	 */
	public void setScrollAnimation(Button button) {
		int buttonWidth = button.getWidth();//按钮的宽度
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();//屏幕的宽度
		int[] cntList = new int[2];
		button.getLocationInWindow(cntList);  //按钮的X坐标
		int leftEdge = cntList[0];
		boolean canIRight = false;
		boolean canILeft = false;   
		if((leftEdge + buttonWidth / 2) > (screenWidth / 2)){ //如果这个按钮的中心大于屏幕宽度的一半，则可以向右滚动
			canIRight = true;
		}
		if((leftEdge + buttonWidth / 2) < (screenWidth / 2)){ //如果这个按钮的中心小于屏幕宽度的一半，则可以向左滚动
			canILeft = true;
		}

		int leftIndex = arrayList.indexOf(button)-1;  //获取到左边一个index
		if((leftIndex >= 0) && canILeft){ //如果左边还有按钮，并且能够向左滚动
			int leftPosition[] = new int[2];
			arrayList.get(leftIndex).getLocationInWindow(leftPosition);
			int leftButtonLeftEdge = leftPosition[0]; //左边一个Button的位置
			if(leftButtonLeftEdge <= 10){  //大于10的时候就不滚动了。
				// Example: a left neighbour at x=-50 scrolls by -70, which puts it at x=20.
				btnHorizontalScrollView.smoothScrollBy(leftButtonLeftEdge - 20, 0);
			}
		}

		int rightIndex = arrayList.indexOf(button) + 1; //获取右边一个位置的index
		if((rightIndex < arrayList.size()) && (canIRight)){//如果右边还有按钮，并且能够向右滚动
			int rightPosition[] = new int[2];
			arrayList.get(rightIndex).getLocationInWindow(rightPosition);
			int rightButtonLeftEdge = rightPosition[0]; //右边一个Button的位置
			int rightButtonWidth = arrayList.get(rightIndex).getWidth();
			if((rightButtonLeftEdge + rightButtonWidth + 10) > (screenWidth - 20)){  //右边按钮超出屏幕时向右滚动
				btnHorizontalScrollView.smoothScrollBy((rightButtonLeftEdge + rightButtonWidth + 20 + 10) - screenWidth, 0);
			}
		}

	}
	/**
	 * Static, so the last strip type is shared by every instance of this activity and outlives the
	 * activity itself.
	 */
	private static int lastType = 1;
	/**
	 * type 1 is recent and type 2 is hot. While the strip is shown, tapping the same type hides it
	 * and tapping the other switches content. While it is hidden, either tap shows that type.
	 * Example: hidden, tap recent shows recent (lastType 1), tap recent again hides it, tap hot
	 * shows hot.
	 */
	public void hotAndRecentAction(int type){
		// Hot boards that are not yet loaded are only fetched here; isneed makes the 500 response
		// call back with type 2 once data exists.
		if((type == 2 ) && (hotList.size() == 0)){ //if hot button is clicked the first time
			getHotButtonData();
			isneed = true;
		}
		else if(isVisiable){ //如果横条显身，再次点击则隐身
			if(lastType == type){
				hotHorizontalScrollView.setVisibility(View.GONE);
				isVisiable = false;
				recentButton.setBackgroundResource(R.drawable.zjll);
				hotButton.setBackgroundResource(R.drawable.rmbk);
			}else{
				if(type == 1){ //recent
					recentButton.setBackgroundResource(R.drawable.zjll_h);
					hotButton.setBackgroundResource(R.drawable.rmbk);
					hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg1);
					setDataForHorizontal(1);
				}
				else{
					recentButton.setBackgroundResource(R.drawable.zjll);
					hotButton.setBackgroundResource(R.drawable.rmbk_h);
					hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg2);
					setDataForHorizontal(2);
				}
				hotHorizontalScrollView.setVisibility(View.VISIBLE);
				isVisiable = true;
			}
			lastType = type;
		}else{ //如果隐身的，点击热门就显示热门，点击最近浏览就显示最近浏览；
			if(type == 1){ //recent
				recentButton.setBackgroundResource(R.drawable.zjll_h);
				hotButton.setBackgroundResource(R.drawable.rmbk);
				hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg1);
				setDataForHorizontal(1);
			}
			else{
				recentButton.setBackgroundResource(R.drawable.zjll);
				hotButton.setBackgroundResource(R.drawable.rmbk_h);
				hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg2);
				setDataForHorizontal(2);
			}
			hotHorizontalScrollView.setVisibility(View.VISIBLE);
			isVisiable = true;
			lastType = type;
		}
	}
	/**
	 * Rebuilds the strip's row from scratch. Each button captures its position n, which
	 * horizontalButtonAction uses to index recentList or hotList, so those lists must keep the
	 * order they had when the strip was drawn.
	 */
	private void setDataForHorizontal(int type) {
		int n = 0;
		if(type == 1){ //最近浏览的
			linearLayout.removeAllViews();
			if(recentList.size() == 0){
				TextView textView = new TextView(this);
				textView.setTextColor(this.getResources().getColor(R.color.black));
				textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				textView.setText("暂时没有最近浏览过的板块");
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextSize(16);
				linearLayout.addView(textView);
			}else{
				Iterator<BrandType> iter = recentList.iterator();
				while(iter.hasNext()){
					BrandType type2 = iter.next();
					CustomButton button = new CustomButton(this);
					button.setTextSize(14);
					button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					button.setText(type2.name);
					linearLayout.addView(button,n);
					final int r = n;
					// The click listener goes on the CustomButton's inner button field, not on the
					// wrapper view.
					button.button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							horizontalButtonAction(r,1);
							
						}
					});
					n ++;
				}
			}
		}
		else{ //类型为2， 获取热门板块
			linearLayout.removeAllViews();
			Iterator<HotType> iter = hotList.iterator();
			while(iter.hasNext()){
				HotType hotType = iter.next();
				Button button = new Button(this);
				button.setTextSize(14);
				button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				button.setText(hotType.name);
				linearLayout.addView(button,n);
				final int r = n;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						horizontalButtonAction(r,2);
						
					}
				});
				n++;
			}
		}
		
	}
	/**
	 * Opens the board list screen with url, fid and title taken from the recent or hot entry at
	 * that index.
	 */
	private void horizontalButtonAction(int index, int type) {
		Intent it = new Intent(FourmTypeActivity.this, PostListActivity.class);
		Bundle mBundle = new Bundle();
		String url = null;
		if(type == 1){ // 1是最近浏览， 2是热门
			url = recentList.get(index).nextUrl;
			mBundle.putString("url", url);
			mBundle.putString("fid", recentList.get(index).fidStr);
			mBundle.putString("title",recentList.get(index).name);
		}
		else{
			url = hotList.get(index).url;
			mBundle.putString("url", url);
			mBundle.putString("fid", hotList.get(index).fid);
			mBundle.putString("title",hotList.get(index).name);
		}
		it.putExtras(mBundle);
		startActivity(it);
	}

	private void refreshContent() throws Exception {
		// The adapter is attached lazily, on the first response that has data.
		if(homeworkListView.getAdapter() == null){
			homeworkListView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onLoginSuccess() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the recent list from preferences each time the screen returns, which also picks
		// up boards saved while another screen was open.
		getFinalList();
	}
	
	/**
	 * A new instance is made for each request. handleMessage compares getLocationType() with the
	 * codes this class sends (101, 102, 200, 500).
	 */
	public class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// The loading guard and spinner are cleared for any response before dispatch, whether
			// the request succeeded or not.
			isDownLoadBool = false;
			stopLoading();

			// what == 1 is treated as success; on failure only the homework request needs cleanup.
			if (msg.what == 1) {
				if(getLocationType() == 101){ //进行了下拉刷新或者是上拉刷新的获取到的数据
					String result = msg.getData().getString("result");
					Log.e("作业帖返回___", result);
					try {
						JSONObject obj = new JSONObject(result);
						// If "total" is missing or the body is not JSON, the catch below undoes
						// the page step.
						total = obj.getInt("total");
						DataSingleton.getInstance(getApplicationContext()).homeMgr.
						parserHomeworkList(result,curPage);
						if(isDrag){
							onLoad();
						}
						refreshContent();
					} catch (Exception e1) { e1.printStackTrace();
						// Undoes the increment from onLoadMore so the same page can be requested
						// again; page 1 is never reduced.
						if(curPage > 1) curPage--;
						onLoad();
					}
				}
				if(getLocationType() == 102){
					String result = msg.getData().getString("result");
					naviInf = new NaviInf();
					try {
						naviInf.fillDataFromJson(result);
						mNaviList = naviInf.naviTypeList;
						setNaviButtonText();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(getLocationType() == 200){
					String result = msg.getData().getString("result");
					brandListType = new BrandListType();
					try {
						brandListType.fillDataFromJSON(result);
						mArrayList = brandListType.arrayList;
						refreshContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(isDrag){
						onLoad();
					}
				}
				if(getLocationType() == 500){ 
					String result = msg.getData().getString("result");
					HotManager hotManager = new HotManager();
					try {
						hotManager.getData(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// hotList is replaced even when parsing threw, with whatever hotManager.list
					// holds at that point.
					hotList = hotManager.list;
					//如果用户点击了热门，就从服务器获取数据，获取完后直接显示
					if(isneed && hotList.size() > 0){
						hotAndRecentAction(2);
					}
				}
			}else if(getLocationType() == 101){ //请求失败：停止刷新/加载，下一页的页码退回
				// Example: a failed request for page 3 sets curPage back to 2, so the next
				// load-more asks for page 3 again.
				if(curPage > 1) curPage--;
				onLoad();
			}
			return true;
		}
	}

	// 作业帖adapter
	private MyAdapter mAdapter;
	private int maxReachedList = -1;
	/**
	 * Serves rows from the homework array on tab 0 and from mArrayList on other tabs, picked by
	 * buttonIndex on every call, so a notifyDataSetChanged after switching tabs changes the
	 * source.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context mcContext = null;
		public MyAdapter(Context context) {
			mcContext = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			if(buttonIndex == 0){
				try {
					count = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.size();
				} catch (Exception e) {e.printStackTrace();
				}
			}else{
				count = mArrayList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) { return null;
		}

		@Override
		public long getItemId(int position) { return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Records the highest row position built so far.
			maxReachedList = Math.max(maxReachedList, position);

			if(buttonIndex == 0){
				try {

					HomeworkType type = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(position);	
					// Passing null makes a new row view on every call instead of reusing
					// convertView.
					convertView = type.getViewWithIndex(mcContext, null,buttonIndex);
					convertView.setTag(type);
				} catch (Exception e) { e.printStackTrace();
				}
			}else{
				BrandType type = mArrayList.get(position);
				convertView = type.getItemView(mcContext, null);
				convertView.setTag(type);
			}
			// The flag is set before the thread starts and cleared inside its run, so another
			// thread starts only after the previous one has run.
			if(!isIconThreadStarted){
				isIconThreadStarted = true;
				try {
					new Thread(new  updateIconRunnable()).start();
				} catch (Exception e) { }
			}

			return convertView;
		}
	}
	private boolean isIconThreadStarted = false;
	private class updateIconRunnable implements Runnable{
		@Override
		public void run() {
			isIconThreadStarted = false;
		}
	}

	@Override
	public void onRefresh() {
		isDrag = true;
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(buttonIndex == 0){
					curPage = 1;
					String url = CommToolkit.zuoyelistUrl;
					CommTask task = new CommTask();
					task.commAsyncGet(getApplicationContext(), 101, url, "");
					startLoading();
				}else{//其他帖子加载的时候
					String url = mNaviList.get(buttonIndex).urlString;
					CommTask task = new CommTask();
					task.commAsyncGet(getApplicationContext(), 200, url, "");
					startLoading();
				}
			}
		}, 2000);    	
	}
	private boolean isDrag = false;
	private int curPage = 1;
	@Override
	public void onLoadMore() {
		isDrag = true;
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 加载下一页
		        curPage += 1;
		        if(curPage <= total){
		        	String url = CommToolkit.zuoyelistUrl+"/page/"+curPage;
		        	CommTask task = new CommTask();
		        	task.commAsyncGet(getApplicationContext(), 101, url, "");
		        	startLoading();
		        }else{
		        	curPage--;
		        	onLoad();
		        }
			}
		}, 2000);    	
	}
	
	private boolean isneed = false;
	
	/**
	 * Clears isDrag and ends both the refresh and load-more animations, stamping the refresh time.
	 */
	private void onLoad() {
		isDrag = false;
		homeworkListView.stopRefresh();
		homeworkListView.stopLoadMore();
		homeworkListView.setRefreshTime();
	}
}
