/*
 * Shows a login screen that posts the entered email and password, plus a device identifier, to the
 * login URL through CommToolkit, then acts on the reply. Pressing login calls buttonAction(1),
 * which checks the fields, starts the loading indicator and sends the request.
 * CommTask.handleMessage stops the indicator and parses the reply into a LoginUser. When its code
 * is "1", it stores the account in DataSingleton, flags MainActivity to reload and closes the
 * screen. Pressing register calls buttonAction(2), which opens RegisterActivity and closes this
 * screen, while resume and pause are reported to StatService.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TelleraBBSActivity {
	private boolean boolValue = false;
	private EditText emailText;
	private EditText passwordText;
	private Button regButton;
	private Button logButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		TextView navi_title = (TextView) findViewById(R.id.fourm_list_title);
		navi_title.setText("登录");
		Button backBtn = (Button) findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		emailText = (EditText) findViewById(R.id.emailText);
		passwordText = (EditText) findViewById(R.id.passwordText);
		regButton = (Button) findViewById(R.id.rigister_button);
		logButton = (Button) findViewById(R.id.login_button);
		regButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				buttonAction(2);

			}
		});
		logButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				buttonAction(1);

			}
		});
	}

	/**
	 * Handles the login reply and always returns true from handleMessage.
	 */
	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			// Stops the indicator first so it is cleared on every outcome, success or failure.
			stopLoading();
			// A what of 1 carries the server body in the "result" string of the message data; any
			// other value only shows a failure toast.
			if (msg.what == 1) {
				String res = msg.getData().getString("result");
				Log.e("登录____", res);
				LoginUser loginUser = null;
				try {
					loginUser = new LoginUser();
					loginUser.fillDataFromJSON(res);
					Log.e("code_", loginUser.code);
				} catch (Exception ex) {
					Toast.makeText(LoginActivity.this.getApplication(),
							"登录失败", Toast.LENGTH_LONG).show();
				}
				// The account is saved and the screen finished only when the reply's code equals
				// "1", compared without regard to case.
				if ("1".equalsIgnoreCase(loginUser.code)) {
					{
						try {
							DataSingleton.getInstance(
									LoginActivity.this.getApplication())
									.setAccount(
											LoginActivity.this
													.getApplication(),
											loginUser);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						MainActivity.setReloadLeftInf(true);
						LoginActivity.this.finish();
					}

				}
					// Shows the reply's "msg" field as a toast; if the body is not JSON or lacks
					// "msg", a fixed message is shown instead.
					try {
						JSONObject obj=new JSONObject(res);
						String message=obj.getString("msg");
						Toast.makeText(LoginActivity.this.getApplication(),
								message, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						Toast.makeText(LoginActivity.this.getApplication(),
								"未知错误", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
											
			} else {
				Toast.makeText(LoginActivity.this.getApplication(), "登录失败",
						Toast.LENGTH_LONG).show();
			}

			return true;
		}
	}

	@Override
	public void onLoginSuccess() {

	}

	/**
	 * A chosenType of 1 logs in and 2 opens registration; any other value does nothing.
	 */
	public void buttonAction(int chosenType) {
		if (chosenType == 1) {
			String emailStr = emailText.getEditableText().toString();
			String passwordStr = passwordText.getEditableText().toString();
			// Both fields must be non-empty before anything is sent; for example, an empty
			// password shows the error_login_empty toast and no request starts.
			if ((emailStr.length() == 0) || (passwordStr.length() == 0)) {
				Toast.makeText(this.getApplication(), R.string.error_login_empty,
						Toast.LENGTH_LONG).show();
			} else {
				startLoading();
				TelephonyManager tm = (TelephonyManager) this
						.getSystemService(TELEPHONY_SERVICE);
				tm.getDeviceId();
				CommTask task = new CommTask();
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("username", emailStr);
				params.put("password", passwordStr);
				params.put("type", CommToolkit.app_type);
				params.put("PHPSESSID", "");
				String deviceID = Settings.Secure.getString(this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				Log.e("login", "t_t" + deviceID);
				// The device key is added only when ANDROID_ID is non-null and non-empty, so the
				// request can still be sent without it.
				if ((deviceID != null) && (deviceID.length() != 0))
					params.put("device", deviceID);

				task.commAsyncPostParams(this.getApplicationContext(),
						CommToolkit.loginUrl, params);
			}

		}
		if (chosenType == 2) {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			// Finishing after starting registration takes the login screen off the back stack.
			this.finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with StatService.onPause below so each visible period of this screen is reported.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
