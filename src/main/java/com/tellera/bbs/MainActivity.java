package com.tellera.bbs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivolia.app.slidingmenu.SlidingMenu;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.quanevan.datamanagers.CacheForHome;
import com.quanevan.datamanagers.HomeworkListManager;
import com.data.element.HotType;
import com.selvador.interfaces.BrandListType;
import com.selvador.interfaces.BrandListType.BrandType;
import com.selvador.interfaces.HomeworkType;
import com.selvador.interfaces.HotManager;
import com.selvador.interfaces.LoginUser;
import com.selvador.interfaces.NaviInf;
import com.selvador.interfaces.NaviInf.NaviType;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.RecyclingImageView;
import com.example.android.bitmapfun.util.Utils;
import com.http.bbs.CommToolkit;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.maxwin.view.CustomButton;
import me.maxwin.view.SegButton;
import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: a sliding left menu with account, counts and navigation, a row of tabs above a
 * pull-to-refresh list, and a strip of hot or recently viewed boards.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements
		OnClickListener ,AnimationListener ,IXListViewListener{
	
	static final String IMAGE_CACHE_DIR = "x_bbs_thumbs";
	static final String IMAGE_brand_CACHE_DIR = "x_brand_thumbs";
	public static ImageFetcher mImageFetcher;
	protected static ImageFetcher mImageBrandFetcher;
	private LoginUser loginUser = null;
	private boolean islogin = false;
	private static int total = 0;
	private Myadapter mAdapter;
	public SharedPreferences sp;
	private int notice = 0;
	private int letter = 0;
	private int disturb = 0;
	private Bitmap mBitmap = null;
	private ImageView headview;
	private CommTask_home home_task;
	private LoginUser loginUser_home = null;
	
	private LinearLayout linear_navi;
	private TextView tagTextView;
	private boolean isDownLoadBool = false;
	private int total_home = 0;
	public NaviInf naviInf = null;
	private ArrayList<NaviType> mNaviList = new ArrayList<NaviType>();
	private ArrayList<BrandType> mArrayList = new ArrayList<BrandType>();
	private XListView homeworkListView;
	private Button hotButton, recentButton;
	private ArrayList<String> finalList = new ArrayList<String>();
	private ArrayList<BrandType> recentList = new ArrayList<BrandType>();
	private ArrayList<HotType> hotList = new ArrayList<HotType>();
	private HorizontalScrollView hotHorizontalScrollView, btnHorizontalScrollView;
	private LinearLayout linearLayout,mlinear_listview,loadLayout,loadFaillayout;
	private ArrayList<CustomButton>  buttonList = new ArrayList<CustomButton>();
	
	private RelativeLayout recent_relative;
	public HomeworkListManager homeMgr;
	public int buttonIndex = -1;
	private InputMethodManager imm;

	private CacheForHome cacheForHome;
	private int lastType = -1;
	
	private boolean isneed = false;
	private int curPage = 1;
	
	private boolean isDrag = false;
	
	private int mImageThumbSize = 1000;
	
	private RelativeLayout llGoHome;
	private TextView totalText;
	
	private boolean canLoadNext = true;
	private boolean firstcome = true;
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);

		// Both fetchers use 1000 as their image size and keep separate disk caches.
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.zyt_bg);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setExitTasksEarly(false);
	        
		ImageCache.ImageCacheParams cacheParamsbrand = new ImageCache.ImageCacheParams(this, IMAGE_brand_CACHE_DIR);
        
		mImageBrandFetcher = new ImageFetcher(this, mImageThumbSize);        
		mImageBrandFetcher.addImageCache(getSupportFragmentManager(), cacheParamsbrand);
		
		mImageBrandFetcher.setExitTasksEarly(false);
		mImageBrandFetcher.setLoadingImage(R.drawable.logo_bg);
		
		
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		home_task = new CommTask_home();
		cacheForHome = new CacheForHome(getApplicationContext());
		// The recent list must be loaded before the views are built, because the strip and
		// buttonSelect read it.
		getFinalList();
		
		initSlidingMenu();
		initHomeView();
		initControl();
        initgoHome();
				
		// On the first call this only clears firstcome; later calls open the recent strip, or the
		// hot strip when there are no recent entries.
		updateButtonHoriz(2, null);

		
		
		homeworkListView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
				// Any scroll hides the hot/recent strip and puts both toggle buttons back to their
				// plain backgrounds.
				if (hotHorizontalScrollView.getVisibility() == View.VISIBLE) {
					hotHorizontalScrollView.setVisibility(View.GONE);
					recentButton.setBackgroundResource(R.drawable.zjll);
					hotButton.setBackgroundResource(R.drawable.rmbk);
				}
				
                // Image loading is paused only during a fling and only before Honeycomb; any other
                // scroll state resumes the fetcher of the current tab.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING){
                    if(!Utils.hasHoneycomb()){
                        if(buttonIndex == 0){
                    		mImageFetcher.setPauseWork(true);
                    		
                        }else{
                        	mImageBrandFetcher.setPauseWork(true);
                        }
                    }
                    
                    
                } else {
                	if(buttonIndex == 0){
                		mImageFetcher.setPauseWork(false);
                	}else{
                		mImageBrandFetcher.setPauseWork(false);
                	}
                }
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshContent();
		mImageFetcher.setExitTasksEarly(false);
		mAdapter_home.notifyDataSetChanged();
		mImageBrandFetcher.setExitTasksEarly(false);
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Paused work is released before exit so that pending loads do not stay blocked, then the
		// cache is flushed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		
		mImageBrandFetcher.setPauseWork(false);
		mImageBrandFetcher.setExitTasksEarly(true);
		mImageBrandFetcher.flushCache();
		StatService.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Going to the background marks the left menu for reload, so the next onResume fetches the
		// counts and start-up data again.
		if(!isAppOnForeground()){
			reloadLeftBool = true;
		}
	}
	
	public boolean isAppOnForeground() {   
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);   
	    String packageName = getApplicationContext().getPackageName();   
	    boolean isForeground = false;
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    // A null process list counts as not in the foreground.
	    if(appProcesses != null) {
	        for(RunningAppProcessInfo appProcess : appProcesses) {   
	            if(appProcess.processName.equals(packageName)) {   
	            	if(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
	            		isForeground = true;
	            		break;
	            	}
	            }   
	        }   
	    }
	    return isForeground;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mImageFetcher.closeCache();
		mImageBrandFetcher.closeCache();
	}
	
	/**
	 * Static, so it is shared by every instance and also set from outside through
	 * setReloadLeftInf.
	 */
	public static boolean reloadLeftBool = true;
	static void setReloadLeftInf(boolean isreload){
		reloadLeftBool = isreload;
	}
	static boolean getIsReloadLeftInf(){
		return reloadLeftBool;
	}
	
	private SlidingMenu sm;
	
	private void initSlidingMenu(){

		setBehindContentView(R.layout.menu_fragment_activiry);
		
		sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(R.drawable.slidingmenu_shadow);
		sm.setBehindScrollScale(0);

		loadLeftUserInf();
		
	}
	
	public void loadLeftUserInf(){
		islogin = false;
		try{
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(getApplication());
			// Logged in means an account with a non-empty user id and user key; any exception
			// leaves it false.
			if((loginUser == null) || (loginUser.userid.length() == 0) || (loginUser.userkey.length() == 0)){
				islogin = false;
			}else{
				islogin = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		mAdapter = new Myadapter(MainActivity.this);
		mlistView = (ListView)findViewById(R.id.left_list);
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				clickItemAction(arg2);
			}});
	}
	
	
	private void initControl(){
		
		imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		loadLayout = (LinearLayout) findViewById(R.id.linear_prog);
		loadFaillayout = (LinearLayout) findViewById(R.id.view_load_fail);
		llGoHome = (RelativeLayout) findViewById(R.id.Linear_above_toHome);
		totalText = (TextView) findViewById(R.id.total_num);
		mlinear_listview = (LinearLayout)findViewById(R.id.main_linear_listview);
		
		startPush();
	}
	
	private void initgoHome(){
		llGoHome.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View arg0) {
	
			switch (arg0.getId()) {			
			
			case R.id.Linear_above_toHome:
				showMenu();
				break;


			default:
				break;
			}	
		
	}
	
	private void getHeadImage(){
		if(loginUser.avatar != null && loginUser.avatar.length() > 0){
			new Thread(new updateIconRunnable()).start();
	    }
	}
	
	private class updateIconRunnable implements Runnable{
		private int mThreadId = 10;
		
		public void run(){
			Message msg = new Message();
			msg.what = mThreadId;
			// Runs off the main thread; the bitmap goes to the handler with what 10.
			msg.obj = loadImageFromNetWork();
			mHandler.sendMessage(msg);
		}
		
	    private Bitmap loadImageFromNetWork(){
	    	Bitmap bm = null;
	    	try{
	    		URL url = new URL(loginUser.avatar);
		    	URLConnection conn = url.openConnection();
		    	InputStream is = conn.getInputStream();
		    	bm = BitmapFactory.decodeStream(is);
		    	is.close();
	    	} catch (MalformedURLException e) {
				e.printStackTrace();
				// On failure a message with what 20 and no bitmap is sent.
				mHandler.sendEmptyMessage(mThreadId + 10);
				
			} catch (Exception e) {
				mHandler.sendEmptyMessage(mThreadId + 10);
				e.printStackTrace();
			}
	    	return bm;
	    }
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Only messages carrying a bitmap change the avatar, so a failed download leaves it as
			// it was.
			if (msg.obj != null) {
				Bitmap bitmap = (Bitmap) msg.obj;
				mBitmap = bitmap;
		    	headview.setImageBitmap(bitmap);
		    	headview.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.hidecolor));
			}
		};
	};
	
	private void startComm(){
		String url = "loginid/"+loginUser.userid+"/loginkey/"+loginUser.userkey;
		CommTask task = new CommTask();
		task.commAsyncGet(getApplicationContext(), 100, CommToolkit.left_list_url, url);
	}
	
	private void startAppForUser(){
		// Skipped unless both user id and key are non-empty.
		if((loginUser == null) || (loginUser.userid.length() == 0) || (loginUser.userkey.length() == 0)){
			return;
		}
		String versionString = getVersionName();
		Hashtable<String, String> params = new Hashtable<String,String>();
		params.put("loginid", loginUser.userid);
		params.put("loginkey", loginUser.userkey);
		params.put("type", CommToolkit.app_type);
		params.put("version", versionString);
		String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The device id is sent only when it is non-empty.
		if(deviceID != null && deviceID.length() != 0){
			params.put("device", deviceID);
		}
		CommTask task = new CommTask();
		task.commAsyncPostParams(getApplicationContext(), 101, CommToolkit.startappuserurl, "", params);
		
	}
	
	public void refreshContent(){
		if(reloadLeftBool){
			// The flag is cleared first, so one reload request causes one fetch.
			setReloadLeftInf(false);
			mAdapter.notifyDataSetChanged();
			try{
				loginUser = DataSingleton.getInstance(getApplication()).getAccount(getApplication());
				// Here any non-null account counts as logged in.
				if(loginUser != null){
					islogin = true;
				}else{
					islogin = false;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(islogin){
				startComm();
			}
			startAppForUser();
		}
	}
	
	private void clickItemAction(int position) {
		if(position == 0){
			if(MainActivity.this.islogin){
				Intent it = new Intent(MainActivity.this,PersonalCenterActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("uid", loginUser.userid);
				it.putExtras(mBundle);
				startActivity(it);
			}
			else{
				Intent it = new Intent(MainActivity.this,LoginActivity.class);		
				startActivity(it);
				
			}
			
		}
		if(position == 1){
			showContent();
			isFromLeft = true;
			buttonSelect(0);
		}
		if(position == 2){
			Intent it = new Intent(MainActivity.this,FourmListActivity.class);	
			startActivity(it);
		}
		// Rows depend on login state: logged out there are four rows and row 3 is settings; logged
		// in there are six.
		if(position == 3){
			if(MainActivity.this.islogin){
				// Opening messages subtracts the letter count from the badge total. With total 7
				// and letter 3 the badge shows 4; at 0 it is hidden.
				total = total - letter;
				letter = 0;
				totalText.setText("" + total);
				if(total == 0){
					totalText.setVisibility(View.GONE);
				}
				Intent it = new Intent(MainActivity.this,MessageListActivity.class);	
				startActivity(it);
			}
			
				else{
				Intent it = new Intent(MainActivity.this,SettingActivity.class);	
				startActivity(it);
				
			}
			
		}
		if(position == 4){
			if(MainActivity.this.islogin){
				// Opening reminders subtracts the notice count in the same way.
				total = total - notice;
				notice = 0;
				totalText.setText("" + total);
				if(total == 0){
					totalText.setVisibility(View.GONE);
				}
				Intent it = new Intent(MainActivity.this,NewRemindActivity.class);	
				Bundle mBundle = new Bundle();
				mBundle.putString("uid", loginUser.userid);
				it.putExtras(mBundle);
				startActivity(it);
				
			}
			
		}
		if(position == 5){
			
			if(MainActivity.this.islogin){
				Intent it = new Intent(MainActivity.this,SettingActivity.class);	
				it.putExtra("bitmap",mBitmap);
				startActivity(it);
			}
		}
		
	}
	
	private ListView mlistView;
	LayoutInflater mInflater;
	private ViewPager mViewPager;
	
	
	private boolean isFromLeft = false;
	
	private void initHomeView() {
		setContentView(R.layout.above_slidingmenu);
		
		try{
			loginUser_home = DataSingleton.getInstance(getApplicationContext()).getAccount(getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		tagTextView = (TextView)findViewById(R.id.tag_text);
		homeworkListView = (XListView)findViewById(R.id.homework_list);
		homeworkListView.setPullLoadEnable(false);
		homeworkListView.setXListViewListener(this);
		
		
		linear_navi = (LinearLayout) findViewById(R.id.navi_linear);
		
		
		mAdapter_home = new MyAdapter_home(MainActivity.this);
		try {
			homeMgr = DataSingleton.getInstance(this).homeMgr;
			
		} catch (Exception e) {
		}
		
		hotButton = (Button) findViewById(R.id.hot_btn);
		recentButton = (Button) findViewById(R.id.recent_btn);
		hotHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.recent_hot_scrollview);
		btnHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.btn_scrollview);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		recent_relative = (RelativeLayout) findViewById(R.id.recnet_hot_relative);

		
		homeworkListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				Bundle mBundle = new Bundle();
				
				if(buttonIndex == 0){
					try {
						
						// Click positions are one higher than adapter indexes because of the list
						// header, so position 1 maps to element 0 here, while getView uses the
						// position as is.
						String nexturl = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(arg2 - 1).url;
						String tidString = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(arg2 - 1).tid;
						String totalpage = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(arg2 - 1).totalPage;
						Intent it = new Intent(MainActivity.this,DetailWebViewActivity.class);
						mBundle.putString("url", nexturl);
						mBundle.putString("tid", tidString);
						mBundle.putString("totalPage", totalpage);
						it.putExtras(mBundle);
						startActivity(it);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					
					if(mArrayList.size()!=0){
						String nextUrl = mArrayList.get(arg2-1).nextUrl;
						Intent it = new Intent(MainActivity.this,PostListActivity.class);
						mBundle.putString("url", nextUrl);
						mBundle.putString("fid", mArrayList.get(arg2-1).fidStr);
						mBundle.putString("title", mArrayList.get(arg2-1).name);
						it.putExtras(mBundle);
						startActivity(it);
						checkIfCanBeSaved(mArrayList.get(arg2-1));
					}
				}
			}
		});


		hotButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotAndRecentAction(2);
			}});
		recentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotAndRecentAction(1);
				
			}
		});
		
		myHandler_home = new Handler();
		homeworkListView.setAdapter(mAdapter_home);
		
		
		setHotviewWithCache();
		setNaviButtonTextWithCache();
		
		getNaviInf();
	}
	
	private void setHotviewWithCache(){
		hotList = cacheForHome.getHotCache();
		if(hotList.size()>0){
			setDataForHorizontal(2);
		}
	}
	
	private void setNaviButtonTextWithCache(){
		mNaviList = cacheForHome.getNavCache();
		if(mNaviList.size()>0){
			setNaviButtonText();
			// Reset to -1 after setNaviButtonText has selected tab 0, so that the later call made
			// when the navigation response arrives is not swallowed by the same-index check in
			// buttonSelect.
			buttonIndex = -1;
			lastType = -1;
		}
	}
	
	private void getHotButtonData(){
		
		// isDownLoadBool allows only one hot-list request at a time.
		if(!isDownLoadBool){
			isDownLoadBool = true;
			CommTask_home task = new CommTask_home();
			task.commAsyncGet(getApplicationContext(), 500, CommToolkit.hot_url, "");
		}
	}
	
	private void saveRecentListToString(BrandType brandTypeStr){

		    // One record is the eight fields joined by commas. getRecentListFromString reads them
		    // back by position, so this order must match its switch, and a comma inside any field
		    // moves every later field one slot.
		    String finalString = brandTypeStr.imgUrl + "," + brandTypeStr.name + "," + brandTypeStr.themeNum
		            + "," + brandTypeStr.postNum + "," + brandTypeStr.title + "," + brandTypeStr.isbrand
		            + "," + brandTypeStr.fidStr + "," + brandTypeStr.nextUrl;
		    
		    finalList.add(finalString);
		    SharedPreferences.Editor editor = sp.edit();
		    // The size and every entry are rewritten on each save, so the stored list always
		    // mirrors finalList in full.
		    editor.putInt("LIST_size", finalList.size());
		    for(int i=0;i<finalList.size();i++){
		    	editor.remove("List_" + i);
		    	editor.putString("List_" + i, finalList.get(i));
		    }
		    editor.commit();	
		
	}
	
	private void checkIfCanBeSaved(Object obj){
		
		BrandType brandType = null;
		// A hot entry is turned into a brand entry carrying only its name, url and fid; the other
		// fields stay unset.
		if(obj.getClass().equals(HotType.class)){
			HotType hot = (HotType)obj;
			brandType = new BrandType();
			brandType.name = hot.name;
			brandType.nextUrl = hot.url;
			brandType.fidStr = hot.fid;
		}
		if(obj.getClass().equals(BrandType.class)){
			brandType = (BrandType)obj;
			Log.e("0000", "和最近一样");
		}
		
		// Names are compared case-insensitively, so a board already in the recent list is never
		// added twice.
		for(int i=0;i<recentList.size();i++){
			 final BrandType newType = recentList.get(i);
			 if(newType.name.equalsIgnoreCase(brandType.name)){
				 return;
			 }
		}
		
		// When the recent strip is showing with no entries, its placeholder text is cleared before
		// the first real button goes in; otherwise the delete buttons on existing entries are
		// hidden.
		if(recentList.size() == 0 && lastType == 1){
			linearLayout.removeAllViews();
		}else{
			for(int i=0;i<buttonList.size();i++){
				CustomButton button = buttonList.get(i);
				button.hideXbtn(button);
			}
		}
		recentList.add(brandType);
		
		// A button is appended only while the recent strip is the active one; the list and the
		// stored copy are updated in any case.
		if(lastType == 1){
			updateButtonHoriz(1, brandType);
		}
		saveRecentListToString(brandType);
		
	}
	
	private void removeBrandFromList(BrandType  brandType){

		for(int i=0;i<finalList.size();i++){
			BrandType newType = recentList.get(i);
			if(brandType.name.equalsIgnoreCase(newType.name)){
				 finalList.remove(i);
				 recentList.remove(i);
				 i--;
			 }
		}
		
		
		saveRemoveResult();
	}
	
	private void saveRemoveResult(){
		SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("LIST_size", finalList.size());
	    for(int i=0;i<finalList.size();i++){
	    	editor.remove("List_" + i);
	    	editor.putString("List_" + i, finalList.get(i));
	    }
	    editor.commit();
	}

	private void getFinalList(){
		recentList.clear();
		finalList.clear();
		// Entries are read by index from 0 to LIST_size - 1; with nothing stored the size is 0 and
		// both lists stay empty.
		int size = sp.getInt("LIST_size", 0);
	    for(int i=0;i<size;i++){ 
	    	finalList.add(sp.getString("List_" + i, null));
	    }
	    getRecentListFromString();
	}
	
	private void getRecentListFromString(){
		 for(int i=0;i<finalList.size();i++){
			 String finalString = finalList.get(i);
			 BrandType brandType = new BrandType();
			 String[] string = finalString.split(",");
			 // Fields map by position; a record with fewer than eight parts leaves the remaining
			 // fields unset.
			 for(int j=0;j<string.length;j++){
				 String value = string[j];
				 switch (j) {
				case 0:
					 brandType.imgUrl = value;
					break;
				case 1:
					 brandType.name = value;
					break;
				case 2:
					 brandType.themeNum = value;
					break;
				case 3:
					 brandType.postNum = value;
					break;
				case 4:
					 brandType.title = value;
					break;
				case 5:
					 brandType.isbrand = value;
					break;
				case 6:
					 brandType.fidStr = value;
					break;
				case 7:
					 brandType.nextUrl = value;
					break;
				default:
					break;
				}
			 }
			 recentList.add(brandType);
		 }
	}
	
	private ArrayList<SegButton> arrayList = new ArrayList<SegButton>();
	public void setNaviButtonText(){
		arrayList.clear();
		linear_navi.removeAllViews();
		for(int i=0;i<mNaviList.size();i++){
			String str = mNaviList.get(i).name;
			SegButton button = new SegButton(MainActivity.this);
			button.setText(str);
			TextPaint tp   =  button.buttonText.getPaint();
			int    wi   =   (int)tp.measureText(str);
			// Each tab is 30 px wider than its measured text; text 60 px wide gives a 90 px
			// button.
			button.setLayoutParams(new LayoutParams(wi + 30, LayoutParams.WRAP_CONTENT));
			linear_navi.addView(button, i);
			arrayList.add(button);
		}
		for(int i=0;i<arrayList.size();i++){
			setSegmentButtonAction(i);
		}
		buttonSelect(0);
	}
	
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
        return super.onCreateOptionsMenu(menu);
	}
	
	public void getNaviInf(){
		String url = CommToolkit.naviUrl + "/loginid/"+"/loginkey/";
		CommTask_home task = new CommTask_home();
		task.commAsyncGet(getApplicationContext(), 102, url, "");
	}
	
	
	public void setSegmentButtonAction(final int index){
		final SegButton button = arrayList.get(index);
		button.buttonText.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					buttonSelect(index);
				}
			});
		}
	
	public void buttonSelect(int index){
		Log.e("进入buttonSelect", "__aaa" + index + "__" + buttonIndex);
		// Selecting the current tab, or selecting with no tabs, does nothing except clearing
		// isFromLeft.
		if(buttonIndex == index || arrayList.size() == 0){
			isFromLeft = false;
			return;
		}
		buttonIndex = index;
		SegButton button = arrayList.get(index);
		SegButton mButton;
		for(int i=0;i<arrayList.size();i++){
			mButton = arrayList.get(i);
			mButton.buttonText.setBackgroundColor(getResources().getColor(R.color.hidecolor));
		}
		button.buttonText.setBackgroundResource(R.drawable.dingjipinpai);
		mImageFetcher.setPauseWork(true);
		
		// Tab 0 is the home list with paging and the hot/recent strip; every other index loads
		// that navigation entry's brand list with paging off.
		if(index == 0){
			curPage = 1;
			tagTextView.setBackgroundResource(R.drawable.hot);
			tagTextView.setText("");
			homeworkListView.setPullLoadEnable(true);
			hotHorizontalScrollView.setVisibility(View.VISIBLE);
			recent_relative.setVisibility(View.VISIBLE);
			
			Log.e("recnetlist", "size" + recentList.size());
			
			if(recentList.size() == 0){
				hotAndRecentAction(2);
			}else{
				hotAndRecentAction(1);
			}
			
			// When the home tab was opened from the left menu, its list is not requested again.
			if(isFromLeft){
				isFromLeft = false;
				return;
			}
			
			String url = CommToolkit.zuoyelistUrl;
			home_task.commAsyncGet(getApplicationContext(), 101, index, url, "");
		}else{
			
			hotHorizontalScrollView.setVisibility(View.GONE);
			recent_relative.setVisibility(View.GONE);
			recentButton.setBackgroundResource(R.drawable.zjll);
			hotButton.setBackgroundResource(R.drawable.rmbk);
			
			homeworkListView.setPullLoadEnable(false);
			lastType = -1;
			if(mNaviList.size()>0){
				tagTextView.setText(mNaviList.get(index).name);
				tagTextView.setBackgroundColor(getResources().getColor(R.color.tag_bg_color));
				tagTextView.setTextColor(getResources().getColor(R.color.white));
				String url = mNaviList.get(index).urlString;
				home_task.commAsyncGet(getApplicationContext(), 200, index, url, "");
			}
			startLoading();
		}
		
		setScrollAnimation(button);
	}
	
	
	public void setScrollAnimation(SegButton button){
		int swidth = button.getWidth();
		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();

		int[] position = new int[2];
		button.getLocationInWindow(position);
		
		// A button right of the screen centre may scroll the bar forward and one left of it
		// backward; one exactly at the centre does neither.
		boolean nextTrue = (position[0] + swidth/2 > screenWidth/2)?true:false;
		boolean preTrue = (position[0] + swidth/2 < screenWidth/2)?true:false;
		
		if((arrayList.indexOf(button)-1 >= 0)&&preTrue){
			int[] preposition = new int[2];
			SegButton preButton = arrayList.get(arrayList.indexOf(button)-1);
			preButton.getLocationInWindow(preposition);
			int preX = preposition[0];
			// The previous tab is brought in when its left edge is at x 10 or less; the scroll
			// amount preX - 20 is negative, so the bar moves left.
			if(preX <= 10){
				btnHorizontalScrollView.smoothScrollBy(preX-20, 0);
			}
		}
		
		if((arrayList.indexOf(button)+1 < arrayList.size())&&nextTrue){
			int[] preposition = new int[2];
			SegButton preButton = arrayList.get(arrayList.indexOf(button)+1);
			preButton.getLocationInWindow(preposition);
			int preX = preposition[0];
			int preWidth = arrayList.get(arrayList.indexOf(button)+1).getWidth();
			// With a 720 px screen and the next tab at x 650 and 100 px wide, 650 + 100 + 10 = 760
			// exceeds 700, so the bar scrolls by 650 + 20 + 100 + 10 - 720 = 60 px.
			if(preX + preWidth + 10 > screenWidth - 20){
				btnHorizontalScrollView.smoothScrollBy(preX+20+preWidth+10-screenWidth, 0);
			}
		}
		
	}
	
	
	
	/**
	 * Type 1 is the recent strip and type 2 the hot strip.
	 */
	public void hotAndRecentAction(int type){
		hotButton.setBackgroundResource(R.drawable.rmbk);
		recentButton.setBackgroundResource(R.drawable.zjll);
		
		// Pressing the same type again toggles the strip; when it was hidden its content is
		// rebuilt before it is shown. A different type is always rebuilt and shown.
		if(lastType == type){
			if(hotHorizontalScrollView.getVisibility() != View.VISIBLE){
				if(type == 1){
					hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg1);
					recentButton.setBackgroundResource(R.drawable.zjll_h);
					setDataForHorizontal(1);
				}else{
					hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg2);
					hotButton.setBackgroundResource(R.drawable.rmbk_h);
					setDataForHorizontal(2);
				}
			}
			hotHorizontalScrollView.setVisibility((hotHorizontalScrollView.getVisibility() == View.VISIBLE)? View.GONE : View.VISIBLE);
		}else{
			if(type == 1){
				hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg1);
				recentButton.setBackgroundResource(R.drawable.zjll_h);
				setDataForHorizontal(1);
			}else{
				hotHorizontalScrollView.setBackgroundResource(R.drawable.scrbg2);
				hotButton.setBackgroundResource(R.drawable.rmbk_h);
				setDataForHorizontal(2);
			}
			hotHorizontalScrollView.setVisibility(View.VISIBLE);
		}

		lastType = type;
	}


	private void setDataForHorizontal(int type){
		if(type == 1){
			linearLayout.removeAllViews();
			buttonList.clear();
			if(recentList.size() != 0){
				for(int i = 0;i<recentList.size();i++){
					final BrandType brandType = recentList.get(i);
					final CustomButton button = new CustomButton(this);
					button.setTextSize(14);
					button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					button.setText(brandType.name);

					linearLayout.addView(button,i);
					buttonList.add(button);
					linearLayout.setPadding(0, 10, 0, 0);
					
					button.button.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							horizontalButtonAction(brandType,null, 1);
						}
					});
					button.xButton.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							removeBrandFromList(brandType);
							linearLayout.removeView(button);
							buttonList.remove(button);
							// Removing the last entry rebuilds the strip so that the placeholder
							// appears.
							if(recentList.size() == 0){
								setDataForHorizontal(1);
							}
						}
					});
				}
				
				for(int i = 0;i<linearLayout.getChildCount();i++){
					CustomButton button = (CustomButton) linearLayout.getChildAt(i);
					button.setLongClickListener(buttonList);
				}

			}else{
				TextView textView = new TextView(this);
				textView.setText("暂时没有最近浏览过的板块");
				textView.setLayoutParams(new LayoutParams(400, LayoutParams.WRAP_CONTENT));
				textView.setTextColor(this.getResources().getColor(R.color.grey));
				textView.setTextSize(16f);
				linearLayout.addView(textView);
				
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				int tW = textView.getLayoutParams().width;
				// The 400 px placeholder is centred by left padding: on a 720 px screen, (720 -
				// 400) / 2 = 160.
				int pT = (screenWidth - tW)/2;
				linearLayout.setPadding(pT, 30, 0, 0);
			}
		}else{
			linearLayout.removeAllViews();
			linearLayout.setPadding(0, 18, 0, 0);
			// With no hot entries a request is sent and isneed is set, so the response fills the
			// strip when it arrives.
			if(hotList.size() == 0){
				getHotButtonData();
				isneed = true;
			}else{
				for(int i = 0;i < hotList.size();i++){
					final HotType hotType = hotList.get(i);
					Button button = new Button(this);
					button.setTextSize(14F);
					button.setFadingEdgeLength(0);
					button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					button.setText(hotType.name);
					linearLayout.addView(button,i);
					button.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							horizontalButtonAction(null,hotType, 2);
						}
					});
				}
			}
		}
	}
	
	
	private void updateButtonHoriz(int type,final BrandType brandType){
		if(type == 1){
			linearLayout.setPadding(0, 10, 0, 0);
			final CustomButton button = new CustomButton(this);
			button.setTextSize(14);
			button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			button.setText(brandType.name);
			linearLayout.addView(button);
			buttonList.add(button);
			button.button.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					horizontalButtonAction(brandType,null, 1);
				}
			});
			// A button added one at a time does not rebuild the strip when its removal leaves it
			// empty.
			button.xButton.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					removeBrandFromList(brandType);
					linearLayout.removeView(button);
					buttonList.remove(button);
				}
			});
			button.setLongClickListener(buttonList);
		}else if(type == 2){
			if(recentList.size() == 0){
				// firstcome skips opening a strip the first time only.
				if(!firstcome){
					hotAndRecentAction(2);
				}else{
					firstcome = false;
				}
			}else {
				if(!firstcome){
					hotAndRecentAction(1);
				}else{
					firstcome = false;
				}
			}
		}
	}
	
	
	private void horizontalButtonAction(BrandType brandType,HotType hotType,int type){
		Intent it = new Intent(MainActivity.this,PostListActivity.class);
		Bundle mBundle = new Bundle();
		String url;
		if(type == 1){
			url = brandType.nextUrl;
			mBundle.putString("url", url);
			mBundle.putString("fid", brandType.fidStr);	
			mBundle.putString("title", brandType.name);	
		}else{
			// Opening a hot board also records it as recently viewed; opening a recent board does
			// not.
			checkIfCanBeSaved(hotType);
			url = hotType.url;		
			mBundle.putString("url", url);
			mBundle.putString("fid", hotType.fid);
			mBundle.putString("title", hotType.name);
		}
		
		it.putExtras(mBundle);
		startActivity(it);
	}
	
	private void refreshContent_home() throws Exception{
		if(buttonIndex == 0){
			// The image fetcher of the current tab is unpaused before the list is redrawn.
			mImageFetcher.setPauseWork(false);
		}else{
			mImageBrandFetcher.setPauseWork(false);
		}
		
		mAdapter_home.notifyDataSetChanged();
		
	}
	
	private MyAdapter_home mAdapter_home;
	private Handler myHandler_home;
	private class MyAdapter_home extends BaseAdapter {
		private Context mcContext = null;
		
		
		public MyAdapter_home(Context context){
			mcContext = context;
		}
		
		@Override
		public int getCount()
		{
			int counts = 0;
			// The row count follows the selected tab: the shared home list for tab 0, the brand
			// list otherwise.
			if(buttonIndex==0){
				try {
					counts = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.size();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				counts = mArrayList.size();
			}
			return counts;
		}


		public Object getItem(int position)
		{
			return null;
		}


		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){	
			if(buttonIndex == 0){
				try {
					HomeworkType element = DataSingleton.getInstance(getApplicationContext()).homeMgr.homeworkArray.get(position);
					// Rows are built new each time; no recycled view is passed in.
					convertView = element.getViewWithIndex(mcContext, null, buttonIndex);
					convertView.setTag(element);
					
					RecyclingImageView iv= (RecyclingImageView)convertView.findViewById(R.id.item1_image);
			        mImageFetcher.loadImage(element.imgUrl, iv);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				BrandType brandType = mArrayList.get(position);					
				convertView = brandType.getItemView(mcContext, null);
				convertView.setTag(brandType);
				
		        RecyclingImageView iv = (RecyclingImageView)convertView.findViewById(R.id.brand_image);
		        mImageBrandFetcher.loadImage(brandType.imgUrl, iv);
			}
			
			return convertView;
		}
		
	}
	
	class MyPageChangeListener implements OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
			
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int arg0) {
			
		}
		
	}
	
	public class CommTask_home extends CommToolkit{
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// Every response, of any code and success or not, clears the hot-download guard and
			// hides the loading bar.
			isDownLoadBool = false;
			stopLoading();
			if(msg.what == 1){
				// Each request code is matched here: 101 is the first page of the home list, 102
				// the navigation tabs, 108 a following page, 200 a tab's brand list and 500 the
				// hot strip.
				if(this.getLocationType() == 101){
					int last = this.getLastType();
					// The result is applied only while getLastType() still equals the selected
					// tab; any other response is dropped.
					if(last == buttonIndex){
						String result = msg.getData().getString("result");
						try {
							JSONObject object = new JSONObject(result);
							total_home = object.getInt("total");
							DataSingleton.getInstance(getApplicationContext()).homeMgr.parserHomeworkList(result,curPage);
							
							if(isDrag){
								onLoad();
							}
							refreshContent_home();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(this.getLocationType() == 102){
					String result = msg.getData().getString("result");
					naviInf = new NaviInf();
					try {
						naviInf.fillDataFromJson(result);
						mNaviList = naviInf.naviTypeList;
						// The tab list is cached only when it is not empty, so an empty response
						// does not replace a cached one.
						if(mNaviList.size()>0){
							cacheForHome.saveNavListToString(mNaviList);
						}
						setNaviButtonText();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(this.getLocationType() == 108){
					canLoadNext = true;
					String result = msg.getData().getString("result");
					try {
						JSONObject object = new JSONObject(result);
						total_home = object.getInt("total");
						
						DataSingleton.getInstance(getApplicationContext()).homeMgr.parserHomeworkList(result,curPage);
						
						if(isDrag){
							onLoad();
						}
						refreshContent_home();


					} catch (Exception e) {
						e.printStackTrace();
						// A failed parse of a following page rolls curPage back, so the same page
						// is asked for again on the next pull.
						curPage--;
						onLoad();
					}
				}
				if(this.getLocationType() == 200){
					int last = this.getLastType();
					Log.e("last", "t_t"+last+ buttonIndex);
					
					if(last == buttonIndex){
						String result = msg.getData().getString("result");

						brandListType = new BrandListType();
						try {
							brandListType.fillDataFromJSON(result);
							mArrayList = brandListType.arrayList;
							refreshContent_home();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(isDrag){
							onLoad();
						}
						
					}
				}
				if(this.getLocationType() == 500){
					
					String result = msg.getData().getString("result");
				
					HotManager hotManager = new HotManager();
					try {
						hotManager.getData(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hotList = hotManager.list;
					if(hotList.size()>0){
						cacheForHome.saveHotListToString(hotList);
					}
					// The strip is filled from the response only after an empty strip has asked
					// for it and the list is not empty.
					if(isneed && hotList.size()>0){
						setDataForHorizontal(2);
					}
				}
			}else if(this.getLocationType() == 108){
				canLoadNext = true;
				curPage--;
				onLoad();
			}
			return true;
		}
		
	}
	
	
	private BrandListType brandListType;
	
	
	private void onLoad() {
		isDrag = false;
		homeworkListView.stopRefresh();
		homeworkListView.stopLoadMore();
		homeworkListView.setRefreshTime();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		
	}

	@Override
	public void onRefresh() {
		Log.e("t", "t_tonRefresh");
		isDrag = true;
		// The refresh request is sent after a 2000 ms delay.
		myHandler_home.postDelayed(new Runnable(){
			@Override
			public void run() {
				
				if(buttonIndex == 0){
					curPage =1;
					String url = CommToolkit.zuoyelistUrl;
					CommTask_home task = new CommTask_home();
					task.commAsyncGet(getApplicationContext(), 101, url, "");
				}
				else{
					
					// An unset tab index is treated as 0 here, and the refresh then asks for the
					// first navigation tab's list with code 200.
					if (buttonIndex ==-1) {
						buttonIndex=0;						
					}
					if(mNaviList.size()>0){
						Log.e("选择的index", "___" + buttonIndex);
						String url = mNaviList.get(buttonIndex).urlString;
						home_task.commAsyncGet(getApplicationContext(), 200, buttonIndex, url, "");
					}				
				} 
		       
			}
		}, 2000);
	}
	
	@Override
	public void onLoadMore() {
		isDrag = true;
		
		// canLoadNext lets only one following-page request be pending; the response handler or the
		// rollback below sets it again.
		if(canLoadNext){
			canLoadNext = false;
			myHandler_home.postDelayed(new Runnable(){
				
				@Override
				public void run() {
					// curPage is advanced before the request and compared with the "total" field,
					// which is treated as a page count. With total 3 and curPage 3, the next pull
					// makes it 4, which is over the limit, so it is rolled back to 3 and no
					// request is sent.
					curPage++;
				       if (curPage <= total_home) {
				    	    String url = CommToolkit.zuoyelistUrl+"page/"+curPage;
				    	    CommTask_home task = new CommTask_home();
				    	    task.commAsyncGet(getApplicationContext(), 108, url, "");
						}else{
							curPage--;
							canLoadNext = true;
							onLoad();
						}
				}
			}, 1000);
		}
	}
	
	private void startLoading(){
		loadLayout.setVisibility(View.VISIBLE);
	}
	
	private void stopLoading(){
		loadLayout.setVisibility(View.GONE);
	}
	
	
	public String getVersionName() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
		   packInfo = packageManager.getPackageInfo(getPackageName(),0);
		   
		} catch (NameNotFoundException e) {
		   e.printStackTrace();
		}
		
		String version = packInfo.versionName;
		// An empty version name falls back to 0.1.0.
		if(version.length() == 0){
			version = "0.1.0";
		}
		
		return version;
	}
	
	
	
	
	private long exitTime = 0;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			if((System.currentTimeMillis() - exitTime) > 2000){
				ConfirmExit();
			}
			// The back key never reaches the default handling; leaving goes only through the
			// dialog.
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
	
	public void ConfirmExit(){
    	AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
    	ad.setTitle("退出");
    	ad.setMessage("是否退出软件?");
    	ad.setPositiveButton("否", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int i){
    			
    		}
    	});
    	// Only this button, labelled "是", finishes the activity; the other just closes the dialog.
    	ad.setNegativeButton("是", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int i){  
    			MainActivity.this.finish();
    		}
    	});
    	ad.show();
    }
	
	public void startPush(){
		// The connect-retry setting is set to 5 before each start.
		PushService.tryConnectInt = 5;
		PushTask mPushTask = new PushTask();
		mPushTask.execute();
	}
	
	public void stopPush(){
		PushService.actionStop(getApplicationContext());
	}
	
	class PushTask extends AsyncTask<Void, Integer, Boolean>{

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// The device id is written and committed before the push service is started.
			Editor editor = MainActivity.this.getSharedPreferences("DemoPushService", MODE_PRIVATE).edit();
			final String deviceID = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
			editor.putString("deviceID", deviceID);
			editor.commit();
			try {
				PushService.actionStart(getApplicationContext());
				
			} catch (Exception e) {
				Log.e("tag", "启动PUSH服务失败.");
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	
	private class CommTask extends CommToolkit{

		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			if(msg.what == 1){
				if(this.getLocationType() == 100){
					// Both seen flags are cleared on every count response, so the menu shows the
					// fresh letter and notice numbers.
					Editor editor = sp.edit();
					editor.putBoolean("hasSeenNotice", false);
					editor.putBoolean("hasSeenLetter", false);
					editor.commit();
					try {
						JSONObject obj = new JSONObject(result);
						notice = obj.getInt("notice");
						total = obj.getInt("total");
						letter = obj.getInt("letter");
						disturb = obj.getInt("disturb");
						
						// The badge is shown only for a non-zero total.
						totalText.setText("" + total);
						if(total == 0){
							totalText.setVisibility(View.GONE);
						}else{
							totalText.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
				}
			}
			// This handler returns false; the home handler returns true.
			return false;
		}
		
	}
	
	private class Myadapter extends BaseAdapter
	{
		private String[] titleAry = {"登录","首页","论坛目录","设置"};
		private String[] titleAry2 = {" ","首页","论坛目录","私信","提醒","设置"};
		private LayoutInflater mInflater = null;
		private Context mcContext = null;
		
		public Myadapter(Context context){
			mcContext = context;
			mInflater = LayoutInflater.from(mcContext);
		}
		
		@Override
		public int getCount()
		{
			return MainActivity.this.islogin?titleAry2.length:titleAry.length; 
		}


		public Object getItem(int position)
		{
			return null;
		}


		public long getItemId(int position)
		{
			return 0;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){	
			String str;
			if(islogin){
				str = titleAry2[position];
				// Row 0 of the logged-in menu shows the avatar and nickname, and every bind of it
				// starts a new avatar download.
				if(position == 0){
					convertView = mInflater.inflate(R.layout.menu_item2, null);
					headview = (ImageView)convertView.findViewById(R.id.headImgae);
					TextView nameText = (TextView) convertView.findViewById(R.id.nickText);
					nameText.setText(loginUser.nickname);
					getHeadImage();
				}else if(position == 3 || position == 4){
					convertView = mInflater.inflate(R.layout.menu_item3, null);
					TextView mTextView1 = (TextView)convertView.findViewById(R.id.menu_item_text1);
					mTextView1.setText(str);
					TextView dotImage = (TextView) convertView.findViewById(R.id.dotImage);
					if(position == 3){
						// A set seen flag hides the dot whatever the count; otherwise the dot
						// appears only for a non-zero count.
						if(MainActivity.this.sp.getBoolean("hasSeenLetter", false)){
							dotImage.setText("0");
							dotImage.setVisibility(View.GONE);
						}else{
							dotImage.setText("" + MainActivity.this.letter);
							if(letter == 0){
								dotImage.setVisibility(View.GONE);
							}else{
								dotImage.setVisibility(View.VISIBLE);
							}
						}
					}else{
						if(MainActivity.this.sp.getBoolean("hasSeenNotice", false)){
							dotImage.setText("0");
							dotImage.setVisibility(View.GONE);
						}else{
							dotImage.setText("" + MainActivity.this.notice);
							if(notice == 0){
								dotImage.setVisibility(View.GONE);
							}else{
								dotImage.setVisibility(View.VISIBLE);
							}
						}
					}
				}else{
					convertView = mInflater.inflate(R.layout.menu_item1, null);
					TextView mTextView = (TextView)convertView.findViewById(R.id.menu_item_text);
					mTextView.setText(str);
				}
			}else{
				str = titleAry[position];
				convertView = mInflater.inflate(R.layout.menu_item1, null);
				TextView mTextView = (TextView)convertView.findViewById(R.id.menu_item_text);
				mTextView.setText(str);
			}
			return convertView;
		}
		
	}
	
	
	
}
