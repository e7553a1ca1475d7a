/*
 * Register screen. It checks that both fields are filled, then posts username, password, the app
 * type and, when available, the ANDROID_ID to the register URL through CommToolkit. The reply is
 * handled in CommTask.handleMessage. A reply with code 1 saves the account in DataSingleton, marks
 * the main screen's left panel for reload and closes the screen. Every outcome ends with a toast
 * showing the server's msg, or 注册失败 when that cannot be read.
 */
package com.tellera.bbs;

import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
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

import org.json.JSONObject;

public class RegisterActivity extends TelleraBBSActivity {
	private EditText emailText;
	private EditText passwordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_activity);
		TextView navi_title = (TextView) findViewById(R.id.fourm_list_title);
		navi_title.setText("注册");
		Button backBtn = (Button) findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emailText = (EditText) findViewById(R.id.emailText);
		passwordText = (EditText) findViewById(R.id.passwordText);
		Button regButton = (Button) findViewById(R.id.rigister_button);
		regButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void register() {
		String emailStr = emailText.getEditableText().toString();
		String passwordStr = passwordText.getEditableText().toString();
		if ((emailStr.length() == 0) || (passwordStr.length() == 0)) {
			// When either field is empty, nothing is sent and no loading indicator is shown.
			Toast.makeText(this.getApplication(), R.string.error_login_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// handleMessage calls stopLoading first for any reply, so this indicator is always taken
		// down.
		startLoading();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("username", emailStr);
		params.put("password", passwordStr);
		params.put("type", CommToolkit.app_type);
		// The device entry is added only for a non-empty ANDROID_ID, so the request can go out
		// without it.
		String deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((deviceID != null) && (deviceID.length() != 0))
			params.put("device", deviceID);
		CommTask task = new CommTask();
		// The reply arrives later in CommTask.handleMessage; what is 1 when the body is present
		// under the key result.
		task.commAsyncPostParams(this.getApplicationContext(), CommToolkit.registerUrl, params);
	}

	/**
	 * An inner class, so handleMessage can call stopLoading, getApplication and finish on this
	 * activity.
	 */
	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			stopLoading();
			String message = "注册失败";
			// Any what other than 1 keeps the default failure text.
			if (msg.what == 1) {
				String res = msg.getData().getString("result");
				try {
					LoginUser loginUser = new LoginUser();
					loginUser.fillDataFromJSONForRegister(res);
					if ("1".equalsIgnoreCase(loginUser.code)) {
						DataSingleton.getInstance(getApplication()).setAccount(getApplication(), loginUser);
						MainActivity.setReloadLeftInf(true);
						// finish only schedules the close, so the lines below still run and the
						// toast still shows.
						finish();
					}
					// Read after the code check, so both success and refusal show the server's
					// msg. If the body is not JSON or has no msg, the exception leaves 注册失败, even
					// after the account was saved.
					message = new JSONObject(res).getString("msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
			return true;
		}
	}

	@Override
	public void onLoginSuccess() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume here is paired with StatService.onPause below so the statistics
		// library can time this page.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
