/*
 * Shows a homework post list in a WebView, loading a URL built from a base URL plus the "uid"
 * extra. Taps on links inside the page are intercepted. Each tapped URL is parsed into JSON, and
 * its url, tid and totalpage values open a DetailWebViewActivity, while the list page stays put.
 * Page start and finish events drive the inherited loading indicator. Resume and pause are
 * reported to StatService.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.http.bbs.CommToolkit;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkPostListActivity extends TelleraBBSActivity {

    private WebView webView;
    private String transId;
	private Button backBtn;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.homework_post_list);
        // getExtras() is not null-checked, so this activity must be started with an extras bundle
        // carrying "uid".
        transId = getIntent().getExtras().getString("uid");
		TextView textView = (TextView) findViewById(R.id.fourm_list_title);
		textView.setText("作业帖");
        backBtn = (Button)findViewById(R.id.fourm_list_back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				// Hides any loading indicator left showing by a page that was still loading when
				// the user went back.
				stopLoading();
			}
		});
        webView = (WebView) findViewById(R.id.home_web);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyClient());
		String url = CommToolkit.zuoye_post_url + transId;
        webView.loadUrl(url);
    }

    // Opens tapped links as post detail pages instead of navigating the list page
    private class MyClient extends WebViewClient{
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ParserPagramsForWebUrl parser = new ParserPagramsForWebUrl();
			try {
				parser.parserPagrms(url);
				JSONObject jsonObject = parser.jsonObject;
				Intent it = new Intent(HomeworkPostListActivity.this, DetailWebViewActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("url", jsonObject.getString("url"));
				mBundle.putString("tid", jsonObject.getString("tid"));
				mBundle.putString("totalPage", jsonObject.getString("totalpage"));
				it.putExtras(mBundle);
				startActivity(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Returning true for every link keeps the WebView from navigating, even when parsing
			// failed, so the list page stays loaded.
			return true;
		}
		
		public void onPageStarted(WebView view,String url,Bitmap favicon){
			super.onPageStarted(view, url, favicon);
			startLoading();
		}
		
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			stopLoading();
		}
    }

	@Override
	public void onLoginSuccess() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below, so each visible period of this screen is reported
		// as a matching resume/pause.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
