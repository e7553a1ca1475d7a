/*
 * Shows one user's reply list or theme list in a WebView. The integer type extra picks the first
 * list, and two tab buttons switch between them. The first load and both tabs go through
 * setButtonImageAndLoad, which swaps the two button backgrounds and then calls loadWebView to
 * append uid to the matching CommToolkit base URL. Link taps inside the page never navigate the
 * WebView; MyClient parses each URL and opens DetailWebViewActivity with the values it extracts.
 * Page start and finish drive the inherited loading indicator.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.http.bbs.CommToolkit;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAndThemeListActivity extends TelleraBBSActivity {

	private WebView webView;
	private Button backBtn;
	private int type;

	private Button leftBtn, rightBtn;
	private String uid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_theme_activity);

		Bundle mBundle = getIntent().getExtras();
		// getInt yields 0 when the extra is absent, and 0 falls into the theme branch; only 1
		// selects replies.
		type = mBundle.getInt("type");
		uid = mBundle.getString("uid");

		webView = (WebView) findViewById(R.id.comm_webview);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyClient());
		
		backBtn = (Button) findViewById(R.id.goback_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Log.e("type__",""+type);
		leftBtn = (Button) findViewById(R.id.reply_btn);
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setButtonImageAndLoad(1);
			}
		});

		rightBtn = (Button) findViewById(R.id.theme_btn);
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setButtonImageAndLoad(2);
			}
		});

		// The first load takes the same path as a tab tap, so the button backgrounds match the
		// page that is shown first.
		setButtonImageAndLoad(type);

	}

	/**
	 * A t of 1 gives the left button its _h background and the right button its plain one; any
	 * other value swaps them, and the same t then picks the URL.
	 */
	private void setButtonImageAndLoad(int t) {
		if (t == 1) {
			leftBtn.setBackgroundResource(R.drawable.htlb_h);
			rightBtn.setBackgroundResource(R.drawable.ztlb);
		} else {
			leftBtn.setBackgroundResource(R.drawable.htlb);
			rightBtn.setBackgroundResource(R.drawable.ztlb_h);
		}
		loadWebView(t);
	}

	private void loadWebView(int n) {
		String url = "";
		if (n == 1) {
			url = CommToolkit.reply_post_url + uid;
		} else {
			url = CommToolkit.theme_post_url + uid;
		}
		webView.loadUrl(url);

	}

	private void setButtonImage(int t) {
		if (t == 1) {
			leftBtn.setBackgroundResource(R.drawable.htlb_h);
			rightBtn.setBackgroundResource(R.drawable.ztlb);
		}
		if (t == 2) {
			leftBtn.setBackgroundResource(R.drawable.htlb);
			rightBtn.setBackgroundResource(R.drawable.ztlb_h);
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
			// Returns true on every path, so the WebView stays on the list. If the parsed JSON
			// lacks url, tid or totalpage, getString throws JSONException, which is only logged
			// and opens nothing.
			ParserPagramsForWebUrl parser = new ParserPagramsForWebUrl();
			try {
				parser.parserPagrms(url);
				JSONObject obj = parser.jsonObject;
				Intent it = new Intent(ReplyAndThemeListActivity.this,
						DetailWebViewActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("url", obj.getString("url"));
				mBundle.putString("tid", obj.getString("tid"));
				mBundle.putString("totalPage", obj.getString("totalpage"));
				it.putExtras(mBundle);
				startActivity(it);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Paired with stopLoading in onPageFinished, this covers every load from either tab.
			startLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			stopLoading();
		}
	}

	@Override
	public void onLoginSuccess() {
		
	}

	
}
