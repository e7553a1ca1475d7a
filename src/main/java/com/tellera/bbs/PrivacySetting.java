/*
 * Screen that loads the user's private-message privacy options from the server, shows them as rows
 * with a check mark, and saves the option the user taps. onCreate reads the account and starts a
 * GET tagged with location type 99. CommTask.handleMessage parses that reply into privacyList,
 * then initView builds one row per entry. A tap posts the chosen id through setPrivacy. A later
 * reply whose status is "1" shows its message, returns RESULT_OK with an isload flag, and closes
 * the screen.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.util.ArrayList;
import java.util.Hashtable;

import me.maxwin.view.PrivacyItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySetting extends TelleraBBSActivity{
	
	private int selectIndex;
	private String[] titleArray = {"仅接收粉丝的私信(默认)","仅接收相互关注人的私信","接收所有人私信"};
	private LinearLayout linearLayout;
	private Button backBtn;
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private RelativeLayout relativeLayout;
	private ImageView view1,view2,view3;
	private LoginUser loginUser;
	/**
	 * privacyList and itemList are parallel: itemList index i is the row built from privacyList
	 * entry i, and the click listener relies on this to map a tapped row back to its id.
	 */
	private ArrayList<PrivacyType> privacyList = new ArrayList<PrivacySetting.PrivacyType>();
	private ArrayList<PrivacyItemView> itemList = new ArrayList<PrivacyItemView>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_setting_activity);
		try {
			loginUser = DataSingleton.getInstance(
					this.getApplicationContext()).getAccount(
					this.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView titleView = (TextView)this.findViewById(R.id.fourm_list_title);
		titleView.setText("隐私设置");
		linearLayout = (LinearLayout)this.findViewById(R.id.linear_corner);
		// The request is asynchronous, so rows only appear once handleMessage receives the reply
		// and calls initView.
		startComm();
		backBtn = (Button)this.findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PrivacySetting.this.finish();
			}
		});
		
	}
	
	private void startComm(){
		// The account id and key are passed as path segments after loginid/ and loginkey/.
		String url = CommToolkit.privacy_get_url+"loginid/"+loginUser.userid+"/loginkey/"+loginUser.userkey;
		CommTask task = new CommTask();
		// 99 is the location type handleMessage checks to tell this list reply apart from the save
		// reply.
		task.commAsyncGet(getApplicationContext(), 99, url,"");
	}
	
	private void initView(){
		for(int i =0;i<privacyList.size();i++){
			PrivacyType type = privacyList.get(i);
			PrivacyItemView view = new PrivacyItemView(this);
			view.button.setText(type.title);
			view.button.setOnClickListener(listener);
			// Inserting at index i keeps rows in server order, ahead of any children the layout
			// already holds.
			linearLayout.addView(view,i);
			itemList.add(view);
			// A select value of 0 hides the check mark; any other value shows it.
			if(type.select == 0){
				view.imageView.setVisibility(View.INVISIBLE);
			}else{
				view.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setPrivacy(int type){
		String url = CommToolkit.privacy_set_url+"loginid/"+loginUser.userid+"/loginkey/"+loginUser.userkey;
		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("loginid", loginUser.userid);
		param.put("loginkey", loginUser.userkey);
		param.put("id", String.valueOf(type));
		param.put("PHPSESSID", "");
		CommTask task = new CommTask();
		task.commAsyncPostParams(getApplicationContext(), url, param);
		// Starts the progress indicator, which handleMessage stops when the reply arrives.
		startLoading();
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Every row's check is hidden first, then only the tapped row's is shown. Tapping the
			// second row, for example, sends privacyList.get(1).id.
			for(int i =0;i<itemList.size();i++){
				PrivacyItemView view = itemList.get(i);
				view.imageView.setVisibility(View.INVISIBLE);
				if(view.button.equals(v)){
					setPrivacy(privacyList.get(i).id);
					view.imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	public class PrivacyType{
		public int id;
		public String title;
		public int select;
	}
	
	private class CommTask extends CommToolkit{

		@Override
		public boolean handleMessage(Message msg) {
			// Runs for every message, so the indicator clears even when msg.what is not 1.
			stopLoading();
			if(msg.what == 1){
				String result = msg.getData().getString("result");
				if(this.getLocationType() == 99){
					try {
						JSONArray array = new JSONArray(result);
						for(int i =0;i<array.length();i++){
							PrivacyType privacyType = new PrivacyType();
							JSONObject obj = array.getJSONObject(i);
							// Keys are matched case-insensitively. A missing key leaves its field
							// at 0 or null, so an entry without "selected" shows unchecked.
							for(int j =0;j<obj.names().length();j++){
								String key = obj.names().getString(j);
								if(key.equalsIgnoreCase("id")){
									privacyType.id = obj.getInt(key);
								}
								if(key.equalsIgnoreCase("title")){
									privacyType.title = obj.getString(key);
								}
								if(key.equalsIgnoreCase("selected")){
									privacyType.select = obj.getInt(key);
								}
							}
							// If a JSONException occurs mid-array, entries parsed before it are
							// kept, and rows are still built for them.
							privacyList.add(privacyType);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(privacyList.size()>0){
						PrivacySetting.this.initView();
					}
				}else{
					try {
						JSONObject obj = new JSONObject(result);
						// Only status "1" closes the screen; any other status leaves it open
						// without a message.
						if(obj.getString("status").equalsIgnoreCase("1")){
							Toast.makeText(PrivacySetting.this.getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
							Intent it = new Intent(PrivacySetting.this,MessageListActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putBoolean("isload", true);
							it.putExtras(mBundle);
							PrivacySetting.this.setResult(RESULT_OK, it);
							PrivacySetting.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause each pass the activity to StatService, one on each side of the
		// page's visible span.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onLoginSuccess() {
	}

}
