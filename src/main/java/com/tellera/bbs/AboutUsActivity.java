/*
 * Shows one of three pages in a WebView, chosen by the string extra "type" of the launching
 * intent. "2" and "3" load fixed urls from CommToolkit. Any other value, or none, builds a small
 * inline HTML page with the app name and installed version. The back button finishes the activity,
 * and resume and pause are reported to StatService.
 */
package com.tellera.bbs;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.http.bbs.CommToolkit;

/**
 * 关于我们(type 1)、官方微博(type 2)、推荐软件(type 3)
 */
public class AboutUsActivity extends TelleraBBSActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us_activity);
		Button backBtn = (Button) findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.fourm_list_title);
		WebView webView = (WebView) findViewById(R.id.about_web);
		String type = getIntent().getExtras().getString("type");
		if ("2".equals(type)) {
			title.setText("官方微博");
			webView.loadUrl(CommToolkit.sinaBlog_url);
		} else if ("3".equals(type)) {
			title.setText("推荐软件");
			webView.loadUrl(CommToolkit.friend_url);
		} else {
			title.setText("关于我们");
			// If the package lookup fails, version stays empty, so the page shows "版本 " with
			// nothing after it.
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String html = "<h3>" + getString(R.string.app_name) + "</h3><p>版本 " + version + "</p>";
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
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
