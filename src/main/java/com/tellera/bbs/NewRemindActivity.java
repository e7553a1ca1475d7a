/*
 * Shows the signed-in user's reminder list in a WebView and opens each tapped link in
 * DetailWebViewActivity instead of following it. onCreate records in default shared preferences
 * that the notice has been seen and sets MainActivity's reload flag. It then loads the notice URL
 * built from the account id and key. MyClient intercepts every navigation, parses the link into
 * JSON fields and forwards them as extras. It also starts and stops the loading indicator around
 * each page load.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.selvador.interfaces.LoginUser;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.http.bbs.CommToolkit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRemindActivity  extends TelleraBBSActivity{
    private Button backBtn;	
	private WebView webView;
	private LoginUser loginUser;
	SharedPreferences sp;
    @Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_remind_activity);		
		// Saves hasSeenNotice=true with a synchronous commit before the page is requested.
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
	    SharedPreferences.Editor editor = sp.edit();  
	    editor.putBoolean("hasSeenNotice", true);  
	    editor.commit();  
	    MainActivity.setReloadLeftInf(true);
		try {
			// If reading the account throws, the stack trace is printed and loginUser keeps its
			// previous value.
			loginUser = DataSingleton.getInstance(getApplicationContext()).getAccount(getApplicationContext());
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
		((TextView)findViewById(R.id.fourm_list_title)).setText("提醒");
    	 backBtn = (Button)findViewById(R.id.fourm_list_back);
    	 backBtn.setOnClickListener(new View.OnClickListener(){
     		@Override
     		public void onClick(View v) {
     			NewRemindActivity.this.finish();
     		}     		
          });  
    	webView = (WebView)findViewById(R.id.notice_web);
    	webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new MyClient());					
		// The path is appended straight to notice_list_url; for userid 42 and userkey k9 the
		// suffix is "loginid/42/loginkey/k9".
		String url = CommToolkit.notice_list_url + "loginid/" + loginUser.userid + "/loginkey/" + loginUser.userkey ; 
		webView.loadUrl(url);
	}
    private class MyClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ParserPagramsForWebUrl parser = new ParserPagramsForWebUrl();
			try {
				parser.parserPagrms(url);						
				JSONObject obj = parser.jsonObject;	
				
				Intent it = new Intent(NewRemindActivity.this, DetailWebViewActivity.class);
				Bundle mBundle = new Bundle();
				// The JSON key "totalpage" is lowercase, but the extra is stored as "totalPage".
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
			// Paired with stopLoading in onPageFinished, so the indicator spans each page load.
			startLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {		    
			super.onPageFinished(view, url);	
			stopLoading();
		}  		
	}
    public void onLoginSuccess() {}
	@Override
	public void onResume() {
		super.onResume();
		// The statistics calls mirror the activity lifecycle: onResume here, onPause below.
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
