/*
 * Collects free-text feedback and posts it with the device model, OS release and device software
 * version, plus the user id when an account could be read. The send button rejects text under 8
 * characters, otherwise starts an async POST through the inner CommTask and shows a loading
 * indicator. CommTask.handleMessage ends the loading state, reads the JSON reply, closes the
 * screen when status is "1" and shows the server's msg text.
 */
package com.tellera.bbs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends TelleraBBSActivity {
	
	private Button sendBtn;
	private EditText editText;
	private LoginUser loginUser; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feedback_activity);
		// Any failure reading the account is caught here, leaving loginUser null so the feedback
		// is still sent, just without a loginid.
		try {
			loginUser = (DataSingleton.getInstance(getApplicationContext()))
					.getAccount(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView title = (TextView)this.findViewById(R.id.public_post_title);
		title.setText("意见反馈");
		editText = (EditText)this.findViewById(R.id.feedback_edit);

		sendBtn = (Button)this.findViewById(R.id.public_send_btn);
		sendBtn.setBackgroundResource(R.drawable.fb_2);
		sendBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// length() counts UTF-16 characters, so any 8 characters pass, not only Chinese
				// ones.
				if (content.length() < 8) {
					Toast.makeText(getApplication(), "至少输入8个汉字", Toast.LENGTH_SHORT).show();
				} else {
					CommTask commTask = new CommTask();
					Hashtable<String, String> ht = new Hashtable<String, String>();
					TelephonyManager tm = (TelephonyManager)FeedbackActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
					ht.put("content", content);
					if (loginUser!=null) {
						ht.put("loginid", loginUser.userid);
					}
					ht.put("device", Build.MODEL);
					ht.put("os", Build.VERSION.RELEASE);
					// Hashtable refuses null values, so a null software version is sent as an
					// empty string.
					ht.put("soft", tm.getDeviceSoftwareVersion() == null ? "" : tm.getDeviceSoftwareVersion());
					ht.put("PHPSESSID", "");
					commTask.commAsyncPostParams(getApplicationContext(), CommToolkit.feedback_url, ht);
					// The request runs asynchronously; the loading state started here is ended in
					// CommTask.handleMessage.
					startLoading();
				}
			}
		});
		Button backBtn = (Button)this.findViewById(R.id.public_back);
		backBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
	}
	
	private class CommTask extends CommToolkit{
		
		@Override
		public boolean handleMessage(Message msg) {
			// Loading is stopped before checking msg.what, so it ends for any message, not just a
			// success.
			FeedbackActivity.this.stopLoading();
			if (msg.what == 1) {
				String result = msg.getData().getString("result");
				try {
					JSONObject jsonObject = new JSONObject(result);
					// finish() only schedules the close, so the toast below still shows the
					// server's msg on success as well as failure.
					if(jsonObject.getString("status").equalsIgnoreCase("1")){
						FeedbackActivity.this.finish();
					}
					Toast.makeText(FeedbackActivity.this.getApplication(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(FeedbackActivity.this.getApplication(), "反馈失败，未知错误！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}				
			}
			return false;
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
