package com.tellera.bbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.data.element.MessageType;
import com.selvador.interfaces.LoginUser;
import com.selvador.interfaces.MessageManager;
import com.http.bbs.CommToolkit;
import com.http.bbs.ImageGetFromHttp;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of private-letter threads with pull-to-refresh and load-more. Avatars are filled in
 * lazily by one background thread.
 */
public class MessageListActivity extends TelleraBBSActivity implements XListView.IXListViewListener  {
	private XListView listView;
	private int page=1;
	private boolean isDrag=false;
	private MyAdapter adapter;
	private Button backBtn;
	private LoginUser loginUser;
	private Handler myHandler; 
	public ArrayList<MessageType> typelist = new ArrayList<MessageType>();
	private Button setBtn;
	private int total;
	private int pageCount;
	private boolean isload;
	private SharedPreferences sp;
	private TextView tipText;
	private boolean loadLeft = false;
	private int maxReachedList = -1;
	private volatile Boolean isIconThreadStarted = false;
	private final Handler mHandler = new Handler();
	private MessageManager messageManager = new MessageManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_list_activity);
		// Opening this screen records in preferences that the letters have been seen.
		sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor=sp.edit();
		editor.putBoolean("hasSeenLetter", true);
		editor.commit();
		TextView navi_title=(TextView)findViewById(R.id.web_navi_title);
		navi_title.setText("我的私信");
		setBtn=(Button)findViewById(R.id.right_btn);
		setBtn.setBackgroundResource(R.drawable.set);
		setBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent it=new Intent(MessageListActivity.this,PrivacySetting.class);
				startActivity(it);
				
			}});
		backBtn=(Button)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				
			}});
		listView=(XListView)findViewById(R.id.msg_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setFadingEdgeLength(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent it=new Intent(MessageListActivity.this,SendMessageActivity.class);
				Bundle mBundle=new Bundle();
				// position - 1 skips the list's header row at index 0.
				mBundle.putString("uid",  typelist.get(position-1).uid);
				it.putExtras(mBundle);
				MessageListActivity.this.startActivityForResult(it, 1);
				// The unread badge is hidden at once. The list reloads only if the opened screen
				// returns isload true.
				tipText=(TextView)view.findViewById(R.id.new_tips);
				tipText.setVisibility(View.GONE);
				
			}});
		
		myHandler = new Handler();
		getListInfo();
		
	
	}
	private void getListInfo(){
		try {
			loginUser = DataSingleton.getInstance(getApplicationContext())
					.getAccount(getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// With no stored account, this opens login and closes this screen, so nothing below runs.
		if (loginUser == null) {
			Intent it = new Intent(MessageListActivity.this, LoginActivity.class);
			startActivity(it);
			finish();
			return;
		}
		String get = "1/loginid/" + loginUser.userid + "/loginkey/"
				+ loginUser.userkey;
		CommTask task = new CommTask();
		task.commAsyncGet(getApplicationContext(), 100,
				CommToolkit.message_list_url, get);

		startLoading();
	}
	private void refreshContent(){
		adapter=new MyAdapter(this);
		listView.setAdapter(adapter);
		// Estimates 60 per row against the screen width. For example, 5 rows give 300, below a
		// 480-wide screen, so load-more is turned off.
		int height=listView.getCount()*60;
		@SuppressWarnings("deprecation")
		int screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		if(height<screenWidth)
			listView.setPullLoadEnable(false);
		else
		   listView.setPullLoadEnable(true);
		
	}
	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			stopLoading();
			// Only replies to request code 100 with what == 1 are handled.
			if (msg.what == 1 && getLocationType() == 100) {
				String result = msg.getData().getString("result");
				try{
					JSONObject obj=new JSONObject(result);
					total=obj.getInt("total");
					page=obj.getInt("page");
					pageCount=obj.getInt("pageCount");
					String data=obj.getString("data");
				messageManager.getDataFromString(data,page);
				typelist=messageManager.arraylist;
	 	
				// An empty result keeps the previous adapter and rows on screen.
				if(typelist.size()>0){
					refreshContent();
				}
				
				if(isDrag){
	  				isDrag=false;
    				onLoad();
	  			} 
				}catch(JSONException e){
					e.printStackTrace();
					onLoad();
				}
				
			}

			return true;
		}
	}
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			if(typelist.size()>0)
			     return typelist.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Records the furthest row shown so the icon thread knows how far ahead to load.
	        maxReachedList = Math.max(maxReachedList, position);
			MessageType type=typelist.get(position);
			View view = getItemView(type);

			view.setTag(type);

			// getView runs on the UI thread and the flag is cleared at the end of run(), so at
			// most one icon thread is started from here at a time.
			if (!isIconThreadStarted) {
				isIconThreadStarted = true;
				new Thread(new updateIconRunnable()).start();
			}

			return view;

		}

	}
	private View getItemView(MessageType type){

		View v=LayoutInflater.from(this).inflate(R.layout.item_message, null);
		TextView nameText=(TextView)v.findViewById(R.id.msg_username);
		nameText.setText(type.nickname);
		TextView contentText=(TextView)v.findViewById(R.id.msg_content);
		contentText.setText(type.content);
		TextView timeText=(TextView)v.findViewById(R.id.msg_time);
		timeText.setText(type.time);
		TextView tipText=(TextView)v.findViewById(R.id.new_tips);
		tipText.setText(type.newTips);
		// newTips must be a decimal integer or Integer.valueOf throws. A nonzero value also flags
		// the side menu for a reload.
		if(Integer.valueOf(type.newTips)==0)
			tipText.setVisibility(View.GONE);
		else
			{tipText.setVisibility(View.VISIBLE);
			MainActivity.setReloadLeftInf(true);}
		ImageView icon=(ImageView)v.findViewById(R.id.msg_list_head);
		if(type.mIcon!=null){
			icon.setImageDrawable(type.mIcon);
		}
		return v;
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			isload=data.getExtras().getBoolean("isload");
			if(isload){
			getListInfo();
			}
		}
	}
	//刷新加载
    private void onLoad() {
       isDrag=false;
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime();
    }
  //下拉刷新
    @Override
    public void onRefresh() {
    	 isDrag=true;
         // Refresh always asks for page 1 after a 2-second delay.
         myHandler.postDelayed(new Runnable() {
             @Override
             public void run() {
             
     			String get = "1/loginid/" + loginUser.userid + "/loginkey/"
    					+ loginUser.userkey;
    			CommTask task = new CommTask();
    			task.commAsyncGet(getApplicationContext(), 100,
    					CommToolkit.message_list_url, get);
             }

         }, 2000);
    	
    }
    //加载更多
	
	@Override
	public void onLoadMore() {
		 isDrag=true;
         myHandler.postDelayed(new Runnable() {
             @Override
             public void run() {
            	 // Loads the next page only while more remain. For example, page 2 of 3 requests
            	 // "3/loginid/...". Otherwise it only stops the indicators.
            	 if(page<pageCount){
            		
     			String get = (page+1)+"/loginid/" + loginUser.userid + "/loginkey/"
    					+ loginUser.userkey;
     			CommTask task = new CommTask();
    			task.commAsyncGet(getApplicationContext(), 100,
    					CommToolkit.message_list_url, get);
            	 }else{
            		 onLoad();
            	 }

             }

         }, 2000);
	}
	
	  private class updateIconRunnable implements Runnable {

	        @Override
	        public void run() {

	            // Loads missing icons up to a few rows past the furthest shown one;
	            // any exception (including the early "Finished" exit) just ends the run

	            Runnable updateAdapter = new Runnable() {
	                @Override
	                public void run() {
	                    adapter.notifyDataSetChanged();
	                }
	            };

	            Boolean isFinished = false;
	            try {
	                ArrayList<MessageType> types = typelist;
	                // Icons are loaded up to three rows past the furthest row drawn. For example,
	                // row 7 reached with 20 items gives 10 rows, and only 5 items gives 5. If the
	                // last of those already has an icon, the run ends. An empty list makes get(-1)
	                // throw, which also just ends the run.
	                int target = Math.min(maxReachedList + 3, types.size());
	                if (types.get(target - 1).mIcon != null) {
	                    throw new Exception("Finished");
	                }
	                for (int i = 0; i < target; i++) {
	                    if (types.get(i).mIcon != null)
	                        continue;
	                   
	                    String iconURL = types.get(i).img;
	                   
	                    if (!isFinished) {
	                        fileCache.getImage(iconURL);
	                        Bitmap result = ImageGetFromHttp
	                                .downloadBitmap(iconURL);
	                        BitmapDrawable d = new BitmapDrawable(result);
	                        types.get(i).mIcon = d;
	                        // The adapter must be notified on the UI thread, so the redraw is
	                        // posted through mHandler.
	                        mHandler.post(updateAdapter);
	                    }
	                }
	            } catch (Exception e) {

	            }
	            isIconThreadStarted = false;
	        }
	    }

	@Override
	public void onLoginSuccess() {
		
	}
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
