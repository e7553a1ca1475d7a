/*
 * Builds the settings screen. It holds an account section and a quit button shown only when a
 * stored account exists, buttons that open other screens, a cache-size readout and a
 * cache-clearing dialog. For a signed-in user, onResume requests profile data through startComm
 * and downloads the avatar on a background thread, whose Bitmap reaches mHandler on the UI thread.
 * CommTask handles both network replies and tells the profile request (code 100) from the logout
 * request (code 200) with getLocationType(). A successful logout removes the stored account and
 * flags MainActivity to reload, and reloadView re-reads the account to set the visibility of the
 * signed-in controls.
 */
package com.tellera.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.data.element.PersonalInfo;
import com.selvador.interfaces.LoginUser;
import com.example.android.bitmapfun.util.ImageCache;
import com.http.bbs.CommToolkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends TelleraBBSActivity {
	private Button backBtn, motifyBtn, privacyBtn, feedBackBtn, cleanBtn,
			recomentBtn, blogBtn, aboutBtn;
	private ImageView headView;
	private Bitmap bitmap;

	private Button quitButton;
	private LoginUser loginUser;
	private TextView username;
	private PersonalInfo personalInfo;
	private LinearLayout linearLayout;
	private boolean islogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_activity);

		TextView tv = (TextView) findViewById(R.id.fourm_list_title);
		tv.setText("设置");

		linearLayout = (LinearLayout) findViewById(R.id.section0_linear);
		quitButton = (Button) findViewById(R.id.set_quit_btn);

		// A failure is logged and leaves loginUser null, which the code below treats as signed
		// out.
		try {
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(
					getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (loginUser != null) {
			islogin = true;
			linearLayout.setVisibility(View.VISIBLE);
			quitButton.setVisibility(View.VISIBLE);
		} else {
			islogin = false;
			linearLayout.setVisibility(View.GONE);
			quitButton.setVisibility(View.GONE);
		}

		// A Bitmap passed by the caller is shown at once. Without it, headView gets null until a
		// download from onResume replaces it.
		if (getIntent().hasExtra("bitmap")) {
			bitmap = getIntent().getParcelableExtra("bitmap");
		}

		// username is looked up only when signed in. CommTask's profile branch writes to it,
		// relying on startComm also running only while islogin is true.
		if (islogin) {
			username = (TextView) findViewById(R.id.set_username);
			username.setText(loginUser.nickname);
		}

		headView = (ImageView) findViewById(R.id.set_head);
		headView.setImageBitmap(bitmap);

		motifyBtn = (Button) findViewById(R.id.set_btn1);
		privacyBtn = (Button) findViewById(R.id.set_btn2);
		feedBackBtn = (Button) findViewById(R.id.set_btn3);
		cleanBtn = (Button) findViewById(R.id.set_btn4);
		aboutBtn = (Button) findViewById(R.id.set_btn5);
		blogBtn = (Button) findViewById(R.id.set_btn6);
		recomentBtn = (Button) findViewById(R.id.set_btn7);
		backBtn = (Button) findViewById(R.id.fourm_list_back);

		setButtonAction();
	}

	private void setButtonAction() {
		motifyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SettingActivity.this,
						PersonDetailActivity.class);
				Bundle mBundle = new Bundle();
				// personalInfo stays null until the profile reply is parsed, so a tap before then
				// passes a null person.
				mBundle.putBoolean("isSelf", true);
				mBundle.putSerializable("person", personalInfo);
				it.putExtras(mBundle);
				startActivity(it);
			}
		});

		privacyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SettingActivity.this,
						PrivacySetting.class);
				startActivity(it);
			}
		});

		feedBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SettingActivity.this,
						FeedbackActivity.class);
				startActivity(it);
			}
		});

		cleanBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cleanAction();
			}
		});

		aboutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The about, blog and recommend buttons all open AboutUsActivity and differ only
				// in the type string "1", "2" or "3".
				Intent it = new Intent(SettingActivity.this,
						AboutUsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", "1");
				it.putExtras(mBundle);
				startActivity(it);
			}
		});

		blogBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SettingActivity.this,
						AboutUsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", "2");
				it.putExtras(mBundle);
				startActivity(it);
			}
		});

		recomentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SettingActivity.this,
						AboutUsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", "3");
				it.putExtras(mBundle);
				startActivity(it);
			}
		});

		backBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		quitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				quitAction();
			}
		});
	}

	// size in MB of the cached entries (names containing ".0") in a directory
	public float getFileSize(File f) {
		float size = 0;
		File flist[] = f.listFiles();
		// listFiles returns null for a path that is not a readable directory, and that counts as 0
		// MB.
		if (flist == null) {
			return 0;
		}
		for (int i = 0; i < flist.length; i++) {
			Log.e("file[i]_", "ssssss" + flist[i].getName());
			// Only entries with .0 in the name count, and subdirectories are not walked.
			if (flist[i].getName().contains(".0")) {
				size = size + flist[i].length();
			}  
		}
		// Converts bytes to MB. For example, files of 524288 and 1572864 bytes give 2097152 /
		// 1048576 = 2.0.
		return size / (1024 * 1024);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only a message carrying a Bitmap changes the avatar. The what 20 failure signal and
			// a null download result both arrive with obj null and are ignored.
			if (msg.obj != null) {
				Bitmap icon = (Bitmap) msg.obj;
				bitmap = icon;
				headView.setImageBitmap(icon);
			}
		}
	};

	private void cleanAction() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("确定清除缓存吗？");
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Clears all three image caches. The button then drops its size suffix until the
				// next onResume recomputes it.
				MainActivity.mImageFetcher.clearCache();
				MainActivity.mImageBrandFetcher.clearCache();
				if (FourmListActivity.imageFetcher != null) {
					FourmListActivity.imageFetcher.clearCache();
				}
				cleanBtn.setText("清除缓存");
			}
		});
		alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		alert.show();
	}

	private void quitAction() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("退出");
		alert.setMessage("确定退出此帐号？");
		// The positive button is labelled no and does nothing; the negative button is labelled yes
		// and performs the logout.
		alert.setPositiveButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alert.setNegativeButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				quitAccount();
			}
		});
		alert.show();
	}

	private void quitAccount() {
		CommTask task = new CommTask();
		// The credentials go in the URL path, and the tag 200 sends the reply to CommTask's logout
		// branch.
		String url = CommToolkit.quit_url + "loginid/" + loginUser.userid
				+ "/loginkey/" + loginUser.userkey;
		task.commAsyncGet(getApplicationContext(), 200, url, "");
		startLoading();
	}

	private void startComm() {
		CommTask task = new CommTask();
		// The tag 100 sends the reply to the profile branch; this runs only from onResume while
		// islogin is true.
		String url = CommToolkit.persion_inf_url + loginUser.userid
				+ "/loginid/" + loginUser.userid;
		task.commAsyncGet(getApplicationContext(), 100, url, null);
		startLoading();
	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs for every callback, so the indicator from either request is hidden even when
			// what is not 1 and nothing is parsed.
			stopLoading();
			if (msg.what == 1) {
				if (getLocationType() == 100) {
					String result = msg.getData().getString("result");
					PersonalInfo perInfo = new PersonalInfo();
					perInfo.paserPersonInfo(result);
					personalInfo = perInfo;
					username.setText(personalInfo.nickname);

				}

				if (getLocationType() == 200) {
					String result = msg.getData().getString("result");
					try {
						JSONObject obj = new JSONObject(result);
						// Only status 1 removes the account and sets MainActivity's reload flag;
						// reloadView and the msg toast happen for any parsed status.
						if (obj.getString("status").equalsIgnoreCase("1")) {
							try {
								DataSingleton.getInstance(getApplication())
										.removeAccount(getApplication());
							} catch (Exception e) {
								e.printStackTrace();
							}
							MainActivity.setReloadLeftInf(true);
						}
						reloadView();
						Toast.makeText(getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the profile and avatar are fetched again each
		// time while signed in.
		if (islogin) {
			startComm();
			getHeadImage();
		}
		File imgCacheFile = MainActivity.mImageFetcher.mHttpCacheDir;
		File imgBrandCacheFile = ImageCache.getDiskCacheDir(
				getApplicationContext(), MainActivity.IMAGE_brand_CACHE_DIR);
		File portCacheFile = ImageCache.getDiskCacheDir(
				getApplicationContext(), MainActivity.IMAGE_CACHE_DIR);
		// Adds up the three cache directories through getFileSize, each result already in MB.
		float cacheSize = getFileSize(imgCacheFile) + getFileSize(imgBrandCacheFile)
				+ getFileSize(portCacheFile);
		// Locale.US forces a dot separator so that Float.valueOf can parse the formatted text. For
		// example, 2.34 MB formats as 2.3 and the label ends in (2.3M).
		DecimalFormat df = new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US));
		cleanBtn.setText("清除缓存 (" + Float.valueOf(df.format(cacheSize)) + "M)");
	}

	private void getHeadImage() {
		// The thread starts only for a non-empty avatar URL; otherwise no message reaches
		// mHandler.
		if (loginUser.avatar != null && loginUser.avatar.length() > 0) {
			new Thread(new updateIconRunnable()).start();
		}
	}

	private class updateIconRunnable implements Runnable {
		/**
		 * 10 tags the result message and 20 (10 + 10) tags the failure signal; mHandler tells them
		 * apart only by whether obj is set.
		 */
		private int mThreadId = 10;

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = mThreadId;
			msg.obj = loadImageFromNetWork();
			mHandler.sendMessage(msg);
		}

		private Bitmap loadImageFromNetWork() {
			Bitmap bm = null;
			try {
				URL url = new URL(loginUser.avatar);
				URLConnection conn = url.openConnection();
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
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

	private void reloadView() {
		try {
			// Re-reads the account after a logout reply. When no account is stored, the account
			// section and quit button are hidden.
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(
					getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (loginUser != null) {
			islogin = true;
			linearLayout.setVisibility(View.VISIBLE);
			quitButton.setVisibility(View.VISIBLE);
		} else {
			islogin = false;
			linearLayout.setVisibility(View.GONE);
			quitButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoginSuccess() {
		
	}

}
