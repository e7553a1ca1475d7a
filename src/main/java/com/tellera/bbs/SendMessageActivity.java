/*
 * Shows a private-message conversation with the user named by the uid extra and lets the signed-in
 * account send a new message. When an account is stored, onCreate loads the conversation page with
 * the login id and key in the URL path. The send button posts through CommTask, whose callback
 * reloads the WebView on server status 1 and shows the server's msg. Each finished page load arms
 * a one-second Timer; its task posts to handler, which scrolls the WebView to the bottom on the UI
 * thread and cancels the timer.
 */
package com.tellera.bbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.selvador.interfaces.LoginUser;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.http.bbs.CommToolkit;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends TelleraBBSActivity {
	private String uid;
	private WebView webView;
	private Button backBtn, sendBtn;
	private EditText editText;
	private Timer timer;
	private LoginUser loginUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_message_activity);

		Bundle mBundle = getIntent().getExtras();
		uid = mBundle.getString("uid");

		TextView tv = (TextView) findViewById(R.id.fourm_list_title);
		tv.setText("我的私信");
		editText = (EditText) findViewById(R.id.msg_edit);

		backBtn = (Button) findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.send_msg_web);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyClient());
		webView.setFocusable(false);

		// A lookup failure is only logged and leaves loginUser null; then no page loads, and a
		// send attempt redirects to LoginActivity.
		try {
			loginUser = DataSingleton.getInstance(getApplicationContext())
					.getAccount(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (loginUser != null) {
			String url = CommToolkit.message_content_url + uid
					+ "/loginid/" + loginUser.userid + "/loginkey/"
					+ loginUser.userkey;
			webView.loadUrl(url);
		}

		sendBtn = (Button) findViewById(R.id.msg_send);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The checks run in order: empty text first, then a missing account, which opens
				// LoginActivity and closes this screen, and only then the post.
				if (editText.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(), "输入内容不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (loginUser == null) {
					Intent it = new Intent(SendMessageActivity.this, LoginActivity.class);
					startActivity(it);
					finish();
				} else {
					String contentStr = editText.getText().toString();
					String url = CommToolkit.message_send_url
							+ "loginid/" + loginUser.userid + "/loginkey/"
							+ loginUser.userkey;
					CommTask task = new CommTask();
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("uid", uid);
					params.put("content", contentStr);
					params.put("loginkey", loginUser.userkey);
					params.put("loginid", loginUser.userid);
					params.put("PHPSESSID", "111");
					task.commAsyncPostParams(getApplicationContext(), url,
							params);
					startLoading();
					// The field is cleared and the keyboard hidden as soon as the request is
					// queued, before the server answers.
					editText.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});

	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// Stops the indicator started by the send button on every callback. Only what 1 is
			// parsed; status "1" reloads the conversation so the new message appears, and msg is
			// shown for any parsed status.
			stopLoading();
			if (msg.what == 1) {
				String result = msg.getData().getString("result");
				Log.e("letter","t_t_"+result);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getString("status").equalsIgnoreCase("1")) {
						webView.reload();
					}
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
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
    
	private class MyClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is consumed here. Only parsed URLs whose type is user open
			// PersonalCenterActivity with that uid; all other links do nothing.
			ParserPagramsForWebUrl parser = new ParserPagramsForWebUrl();
			try {
				parser.parserPagrms(url);
				JSONObject obj = parser.jsonObject;
				if (obj.getString("type").equalsIgnoreCase("user")) {
					Intent it = new Intent(SendMessageActivity.this,
							PersonalCenterActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("uid", obj.getString("uid"));
					it.putExtras(mBundle);
					startActivity(it);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// scroll to the newest message once the page has laid out
			if (timer != null) timer.cancel();
			// With the cancel just above, at most one scroll stays pending when pages finish in
			// quick succession; the true flag makes the timer thread a daemon.
			timer = new Timer(true);
			timer.schedule(new MyTimerTask(), 1000);
		}
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, so it only posts what 1 to handler and leaves the WebView
			// to the UI thread.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// The distance is the scaled content height minus the bottom edge of the visible
				// area. For example, content 2000 at scale 1.5 gives 3000; minus height 800 plus
				// scrollY 200 leaves 2000, which reaches the end.
				webView.scrollBy(
						0,
						(int) (webView.getContentHeight() * webView.getScale()
								- (webView.getHeight() + webView.getScrollY())));
				webView.refreshDrawableState();
				// Stops the timer thread once its single scheduled scroll has run.
				timer.cancel();
			}

		}
	};

	@Override
	public void onLoginSuccess() {
		
	}

}
