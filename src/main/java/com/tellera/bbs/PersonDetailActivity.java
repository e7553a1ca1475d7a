/*
 * Shows a user's profile from the "person" extra. The nickname, sex and birthday can be edited
 * only when "isSelf" is true and a logged-in account is found. saveInfo posts the form through
 * CommTask and starts the loading state. The task's handleMessage stops it again; on status "1" it
 * stores the new values in the saved account and finishes with result 300 and "isneed" true.
 * Otherwise every field is disabled and the save button is gone.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.data.element.PersonalInfo;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 个人资料：自己的资料可修改昵称、性别、生日并保存
 */
public class PersonDetailActivity extends TelleraBBSActivity {
	private PersonalInfo personalInfo;
	private boolean isSelf;
	private LoginUser loginUser;
	private EditText nicknameEdit, birthdayEdit;
	private RadioButton maleBtn, femaleBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.person_detail_activity);
		((TextView) findViewById(R.id.fourm_list_title)).setText("个人资料");
		Button backBtn = (Button) findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Bundle mBundle = getIntent().getExtras();
		personalInfo = (PersonalInfo) mBundle.getSerializable("person");
		isSelf = mBundle.getBoolean("isSelf");
		try {
			// A failure here leaves loginUser null, which makes the screen read-only below.
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no "person" extra an empty PersonalInfo is used, filled from the account only for
		// one's own profile.
		if (personalInfo == null) {
			personalInfo = new PersonalInfo();
			if (isSelf && loginUser != null) {
				personalInfo.nickname = loginUser.nickname;
				personalInfo.sex = loginUser.sex;
				personalInfo.birthday = loginUser.birthday;
			}
		}
		nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
		birthdayEdit = (EditText) findViewById(R.id.birthday_edit);
		maleBtn = (RadioButton) findViewById(R.id.sex_male);
		femaleBtn = (RadioButton) findViewById(R.id.sex_female);
		Button saveBtn = (Button) findViewById(R.id.save_btn);
		nicknameEdit.setText(personalInfo.nickname);
		birthdayEdit.setText(personalInfo.birthday);
		// Sex "1" means female; any other value, null included, checks male. saveInfo sends back
		// the same coding.
		if ("1".equals(personalInfo.sex)) {
			femaleBtn.setChecked(true);
		} else {
			maleBtn.setChecked(true);
		}
		((TextView) findViewById(R.id.info_text)).setText("等级: " + personalInfo.level + "\n积分: "
				+ personalInfo.scores + "\n威望: " + personalInfo.prestige + "\n金钱: " + personalInfo.money
				+ "\n注册时间: " + personalInfo.regdate + "\n最后活动: " + personalInfo.lastact);
		if (isSelf && loginUser != null) {
			saveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveInfo();
				}
			});
		} else {
			nicknameEdit.setEnabled(false);
			birthdayEdit.setEnabled(false);
			maleBtn.setEnabled(false);
			femaleBtn.setEnabled(false);
			saveBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Only reached from the save button, which is wired only when loginUser is non-null, so the
	 * credentials here are present.
	 */
	private void saveInfo() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("loginid", loginUser.userid);
		params.put("loginkey", loginUser.userkey);
		params.put("nickname", nicknameEdit.getText().toString());
		params.put("sex", femaleBtn.isChecked() ? "1" : "0");
		params.put("birthday", birthdayEdit.getText().toString());
		CommTask task = new CommTask();
		task.commAsyncPostParams(getApplicationContext(), CommToolkit.save_userinfo_url, params);
		startLoading();
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			stopLoading();
			// Only what == 1 is parsed, with the reply body read from "result"; any other message
			// just ends the loading state.
			if (msg.what == 1) {
				String result = msg.getData().getString("result");
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getString("status").equalsIgnoreCase("1")) {
						// The fields are read again at reply time, and the current avatar is kept
						// unchanged.
						loginUser.updateInfoElements(nicknameEdit.getText().toString(), loginUser.avatar,
								birthdayEdit.getText().toString(), femaleBtn.isChecked() ? "1" : "0");
						DataSingleton.getInstance(getApplication()).setAccount(getApplication(), loginUser);
						Intent it = new Intent();
						it.putExtra("isneed", true);
						setResult(300, it);
						finish();
					}
					// Runs whatever the status, so the server's msg is shown on both outcomes; a
					// reply lacking status or msg ends in the catch.
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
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
