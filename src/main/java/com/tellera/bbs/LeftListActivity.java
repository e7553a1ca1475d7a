package com.tellera.bbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Side menu whose rows depend on login state. Logged out it shows four rows; logged in it shows
 * six: an avatar header, then home, forum list, private letters, reminders and settings.
 */
public class LeftListActivity extends TelleraBBSActivity {
	private boolean islogin=false;
	private String notice="0";
	private String letter="0";
	private String total="0";
	private LoginUser loginUser;
	private Bitmap mBitmap = null;
	private ListView mlistView;
	private Myadapter mAdapter;
	private ImageView headview;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Failed downloads send what 20 (10 + 10) with no obj, and a null bitmap also arrives
			// with no obj. Both are ignored, so the header keeps its layout default.
			if (msg.obj != null) {
				Bitmap bitmap = (Bitmap) msg.obj;
				mBitmap = bitmap;
				headview.setImageBitmap(bitmap);
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		{
			setContentView(R.layout.menu_fragment_activiry);
			try {
				loginUser = DataSingleton.getInstance(getApplication())
						.getAccount(getApplication());
				if (loginUser != null) {
					islogin = true;
				} else
					islogin = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			mAdapter = new Myadapter(this);
			mlistView = (ListView) this.findViewById(R.id.left_list);
			mlistView.setAdapter(mAdapter);
			mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					clickItemAction(position);

				}
			});
		}

	}

	private void startComm() {
		// Path segments read loginid/<userid>/loginkey/<userkey>, and the request code is 100.
		String get = "loginid/" + loginUser.userid + "/loginkey/"
				+ loginUser.userkey;
		CommTask task = new CommTask();
		task.commAsyncGet(getApplicationContext(), 100,
				CommToolkit.left_list_url, get);

	}


	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			stopLoading();
			// Only what == 1 carries a result. The counts are kept as strings and shown as
			// received.
			if (msg.what == 1) {
				Log.e("左边列表数据___", msg.getData().toString());
				String result = msg.getData().getString("result");
				try {
					JSONObject obj = new JSONObject(result);
					notice = obj.getString("notice");
					total = obj.getString("total");
					letter = obj.getString("letter");
					mAdapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return false;
		}
	}
	@Override
	public void onLoginSuccess() {
		
	}
	public void refreshContent(){
		try {
			loginUser = DataSingleton.getInstance(getApplication())
					.getAccount(getApplication());
			if (loginUser != null) {
				islogin = true;
			} else
				islogin = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if(islogin)
			startComm();
		// islogin may have changed the row count (four or six), so the list is redrawn now. It is
		// redrawn again when the counts arrive.
		mAdapter.notifyDataSetChanged();
	}
	private class Myadapter extends BaseAdapter {
		private String[] titleAry = { "登录", "首页", "论坛目录",  "设置" };
		private String[] titleAry2 = { " ", "首页", "论坛目录", "私信","提醒",  "设置" };
		private LayoutInflater mInflater = null;
		private Context mcContext = null;

		public Myadapter(Context context) {
			mcContext = context;

			mInflater = LayoutInflater.from(mcContext);

		}

		@Override
		public int getCount() {
			if (islogin)
				return titleAry2.length;
			else
				return titleAry.length;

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
			View view = null;
			if (islogin) {
				String title = titleAry2[position];
				if (position == 0) {

					view = mInflater.inflate(R.layout.menu_item2, null);
					headview=(ImageView)view.findViewById(R.id.headImgae);
					TextView nameText=(TextView)view.findViewById(R.id.nickText);
					nameText.setText(loginUser.nickname);
					// Every time row 0 is rebuilt, a new download thread starts. headview points
					// at the newest header view, so the bitmap lands there.
					getHeadImage();
				} else if(position==3||position==4){
					view = mInflater.inflate(R.layout.menu_item3, null);
					
					TextView mTextView = (TextView) view
							.findViewById(R.id.menu_item_text1);
					mTextView.setText(title);
					TextView tipText=(TextView) view.findViewById(R.id.dotImage);
					// letter and notice must hold decimal integers or Integer.valueOf throws. With
					// the initial "0", the badge stays hidden until the server sends real counts.
					if(position==3){
						tipText.setText(letter);
						if(Integer.valueOf(letter)==0)
							tipText.setVisibility(View.GONE);
						else
							tipText.setVisibility(View.VISIBLE);
					}else{
						tipText.setText(notice);
						if(Integer.valueOf(notice)==0)
							tipText.setVisibility(View.GONE);
						else
							tipText.setVisibility(View.VISIBLE);
					}
					
				}else {
					view = mInflater.inflate(R.layout.menu_item1, null);
			
					TextView mTextView = (TextView) view
							.findViewById(R.id.menu_item_text);
					mTextView.setText(title);
				}
			} else {

				String title = titleAry[position];
				view = mInflater.inflate(R.layout.menu_item1, null);
	
				TextView mTextView = (TextView) view
						.findViewById(R.id.menu_item_text);
				mTextView.setText(title);
			}

			return view;
		}

	}
	private void getHeadImage(){
		// No download is started when the avatar URL is null or empty.
		if(loginUser.avatar!=null&&loginUser.avatar.length()>0) {

			 new Thread(new updateIconRunnable()).start();
		}
	}
	private class updateIconRunnable implements Runnable {
		private int mThreadId = 10;

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = mThreadId;
			msg.obj = loadImageFromNetWork();
			mHandler.sendMessage(msg);
		}

		/**
		 * 用URLConnection连接获取头像
		 */
		private Bitmap loadImageFromNetWork() {
			Bitmap bm = null;

			try {
				URL url = new URL(loginUser.avatar);
				URLConnection conn = url.openConnection();
				InputStream inputStream = conn.getInputStream();
				bm = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(mThreadId + 10);

			} catch (IOException e) {
				mHandler.sendEmptyMessage(mThreadId + 10);
				e.printStackTrace();
			}
			return bm;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the account here lets the menu switch to the logged-in rows after returning
		// from the login screen.
		refreshContent();
		
	}

	private void clickItemAction(int position) {
		if (position == 0) {
			if (islogin) {
				Intent it=new Intent(this,PersonalCenterActivity.class);
				Bundle mBundle=new Bundle();
				mBundle.putString("uid", loginUser.userid);
				it.putExtras(mBundle);
				startActivity(it);
			} else {
				Intent it=new Intent(this,LoginActivity.class);
				startActivity(it);
			}

		}
	
		// Index 3 is private letters when logged in but settings when logged out, because the
		// logged-out list has only four rows.
		if(position==3){
			if(islogin){
				Intent it=new Intent(this,MessageListActivity.class);
				startActivity(it);
			}
			else{
				Intent it=new Intent(this,SettingActivity.class);
				startActivity(it);
			}
		}
		if(position==4){
			if(islogin){
				Intent it=new Intent(this,NewRemindActivity.class);
				Bundle mBundle=new Bundle();
				mBundle.putString("uid", loginUser.userid);
				it.putExtras(mBundle);
				startActivity(it);
			}
		}
		// Row 5 exists only when logged in. The last downloaded avatar is passed along, and it
		// stays null until a download succeeds.
		if(position==5){
			if (islogin) {
				Intent it = new Intent(this, SettingActivity.class);
				it.putExtra("bitmap", mBitmap);
				startActivity(it);
			}
		}
	}
}
