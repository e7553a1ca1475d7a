/*
 * Shows a forum's thread list in a WebView loaded from the "url" extra, and separately fetches a
 * JSON array of sort options for forum fid. When CommTask's handler gets that array, fillData
 * turns each entry into a PopWindowType and setPopUpWindow builds a popup with one row per entry,
 * in the same order. Tapping a row maps its position back to the entry, loads that entry's URL and
 * restyles every row through popAction, so popArray and popView's children must stay
 * index-aligned. Links tapped inside the page open DetailWebViewActivity instead of navigating,
 * and the right button opens the new-post screen or login.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.common.DataSingleton;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.baidu.mobstat.StatService;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.util.ArrayList;

import me.maxwin.view.PopItem1;
import me.maxwin.view.PopItem2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListActivity extends TelleraBBSActivity{
	private WebView webView;
	private String urlstr;
	//导航条显示文字
	private String title;
	private Button backButton;
	private Button rightButton;
	private Button midButton;
	private String fid;
	private PopupWindow popWindow;
	private ImageView imageView;
	private LinearLayout view;
	private LinearLayout popView;
	
	/**
	 * Sort options in server order; entry i belongs to child i of popView, which buttonLoadAction
	 * relies on when it turns a row position into a URL.
	 */
	private ArrayList<PopWindowType> popArray = new ArrayList<PopWindowType>();
	/**
	 * Read by the middle button's handler: while false, the popup is also shown as a drop-down
	 * from its own root view. onPostExecute sets it from isFinishing().
	 */
	private boolean isFinish = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail_webview_activity2);
		// The launching Intent supplies the page URL, the navigation title and the forum id fid,
		// which startCommon and the new-post screen both use.
		Bundle mBundle = this.getIntent().getExtras();
		urlstr = mBundle.getString("url");
		title = mBundle.getString("title");
		fid = mBundle.getString("fid");
		Log.e("链接_____", "3333333333"+urlstr);
		// initView must run before loadUrl because it finds the WebView and attaches
		// CustomWebClient. startCommon comes last, so the popup is built asynchronously once the
		// sort options arrive.
		initView();
		initListener();
		webView.loadUrl(urlstr);
		startCommon();
	}
	
	private void initView(){
		this.imageView = (ImageView)this.findViewById(R.id.s_logo);
		this.backButton = (Button)this.findViewById(R.id.back_btn2);
		this.rightButton = (Button)this.findViewById(R.id.right_btn2);
		this.midButton = (Button)this.findViewById(R.id.web_mid_btn);
		this.midButton.setText(title);
		this.webView = (WebView)this.findViewById(R.id.web_view2);
		// Wide viewport plus overview mode lay the page out at its own width and then zoom out to
		// fit the screen.
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.setWebViewClient(new CustomWebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
	}
	
	private void initListener(){
		this.midButton.setOnClickListener(listener);
		this.backButton.setOnClickListener(listener);
		this.rightButton.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//中间button点击事件
			if(v.equals(midButton)){
				// popWindow stays null until the sort-options request returns a non-empty array,
				// so taps before then do nothing.
				if(popWindow!=null){
				
					popWindow.showAtLocation((View) findViewById(R.id.main_view2),Gravity.TOP | Gravity.CENTER_HORIZONTAL, 10, 80);
					//判断加载第一次强制关闭
					if(!isFinish)
						popWindow.showAsDropDown(view);
				}
			}
			//发新帖
			if(v.equals(rightButton)){
				LoginUser loginUser = null;
				// Any exception from getAccount is printed and treated the same as having no
				// logged-in account, which leads to the login screen.
				try {
					loginUser = DataSingleton.getInstance(getApplicationContext()).getAccount(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(loginUser!=null){
					Intent it = new Intent(PostListActivity.this,PublicNewPostActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title",title);
					bundle.putString("fid", fid);
					it.putExtras(bundle);
					// Request code 77; onActivityResult checks only the result code, not this
					// request code.
					startActivityForResult(it, 77);
				}else{
					Intent it = new Intent(PostListActivity.this,LoginActivity.class);
					startActivity(it);
				}

			}
			//返回
			if(v.equals(backButton)){
				finish();
			}
		}
	};
	
	private void startCommon(){
		// For example, fid "12" requests themeorderURL + "12/". The reply reaches
		// CommTask.handleMessage, which does not look at the 100 identifier.
		String url = CommToolkit.themeorderURL+fid+"/";
		CommTask task = new CommTask();
		task.commAsyncGet(this.getApplicationContext(), 100, url,null);
	}
	
	private void fillData(String json)throws JSONException{
		//将结果填入数据
		JSONArray ary = new JSONArray(json);
		for(int i =0;i<ary.length();i++){
			JSONObject obj = ary.getJSONObject(i);
			PopWindowType popWindowType = new PopWindowType();
			for(int j =0 ;j<obj.names().length();j++){
				String key = (String)obj.names().get(j);
				String value = obj.getString(key);
				if(key.equalsIgnoreCase("name")){
					popWindowType.name = value;
				}
				if(key.equalsIgnoreCase("url")){
					popWindowType.popURL = value;
				}
			}
			popArray.add(popWindowType);
		}
		//填充数据完成后加载popupWindow
		if(popArray.size()>0)
			setPopUpWindow();
	}
	
	private void setPopUpWindow(){		
		view = (LinearLayout)getLayoutInflater().inflate(R.layout.popup_window, null);
		popView = (LinearLayout)view.findViewById(R.id.linear_pop);
		for(int i=0;i<popArray.size();i++){
			PopWindowType type = popArray.get(i);
			String title = type.name;
			// The two fixed labels get PopItem1 rows with an icon (ibiao for the first, itime for
			// the second); every other label gets a text-only PopItem2. buttonLoadAction and
			// popAction repeat this same label test, so all three must change together.
			if(title.equalsIgnoreCase("最后发表") || title.equalsIgnoreCase("发帖时间")){
				PopItem1 item1 = new PopItem1(this);
				item1.textView.setText(title);
				item1.textView.setOnClickListener(popItemListener);
				// Inserting at position i keeps child order equal to popArray order.
				popView.addView(item1, i);
				if(title.equalsIgnoreCase("最后发表")){
					item1.imageView.setBackgroundResource(R.drawable.ibiao);
				}else{
					item1.imageView.setBackgroundResource(R.drawable.itime);
				}
			}else{
				PopItem2 item2 = new PopItem2(this);
				item2.textView.setText(title);
				item2.textView.setOnClickListener(popItemListener);
				popView.addView(item2,i);
			}
		}
		// Fixed 200 by 315 pixel size. Focusable and outside-touchable together with a background
		// drawable let a tap outside or the back key dismiss it.
		popWindow = new PopupWindow(view,200,315);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);	
		popWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	
	View.OnClickListener popItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the row whose TextView was tapped and passes that row's child index on. The
			// exact class comparison means a subclass of either item type would never match.
			for(int i=0;i<popView.getChildCount();i++){
				View child = popView.getChildAt(i);
				if(child.getClass().equals(PopItem1.class)){
					PopItem1 item1 = (PopItem1)child;
					if(item1.textView.equals(v)){
						buttonLoadAction(i);
					}
				}
				if(child.getClass().equals(PopItem2.class)){
					PopItem2 item2 = (PopItem2)child;
					if(item2.textView.equals(v)){
						buttonLoadAction(i);
					}
				}
			}
		}
	};

	private void buttonLoadAction(int index){
		if(popArray.size() != 0){
			// The child index is used directly as a popArray index. For example, tapping the third
			// row gives i = 2 and loads popArray.get(2).popURL.
			PopWindowType popType = popArray.get(index);
			String url = popType.popURL;
			webView.loadUrl(url);
			if(popType.name.equalsIgnoreCase("最后发表") || popType.name.equalsIgnoreCase("发帖时间")){
				PopItem1 item1 = (PopItem1)popView.getChildAt(index);
				popAction(1,item1);
			}else{
				PopItem2 item2 = (PopItem2)popView.getChildAt(index);
				popAction(2, item2);
			}
		}
		// Runs whether or not an entry was loaded.
		popWindow.dismiss();
	}
	
	private void popAction(int type ,Object object){
		// Type 1 means an icon row was picked: the header logo is shown with the picked row's
		// icon. The picked row gets the _h icon, pop_text_color text and the pllbbg background,
		// while every other row reverts to white text and its plain icon.
		if(type == 1){
			imageView.setVisibility(View.VISIBLE);
			PopItem1 selectedItem = (PopItem1)object;
			for(int i=0;i<popView.getChildCount();i++){
				View obj = popView.getChildAt(i);
				if(obj.getClass().equals(PopItem1.class)){
					PopItem1 item1 = (PopItem1)obj;
					if(item1.textView.getText().toString().equalsIgnoreCase("最后发表")){
						// The picked row is recognised by comparing label text, not by object
						// identity.
						if(selectedItem.textView.getText().toString().equalsIgnoreCase(item1.textView.getText().toString())){
							item1.imageView.setBackgroundResource(R.drawable.ibiao_h);
							item1.textView.setTextColor(this.getResources().getColor(R.color.pop_text_color));
							item1.setBackgroundResource(R.drawable.pllbbg);
							imageView.setBackgroundResource(R.drawable.ibiao);
						}else{
							item1.imageView.setBackgroundResource(R.drawable.ibiao);
							item1.textView.setTextColor(this.getResources().getColor(R.color.white));
							item1.setBackgroundResource(this.getResources().getColor(R.color.hidecolor));
						}
					}else{
						if(selectedItem.textView.getText().toString().equalsIgnoreCase(item1.textView.getText().toString())){
							item1.imageView.setBackgroundResource(R.drawable.itime_h);
							item1.textView.setTextColor(this.getResources().getColor(R.color.pop_text_color));
							item1.setBackgroundResource(R.drawable.pllbbg);
							imageView.setBackgroundResource(R.drawable.itime);
						}else{
							item1.imageView.setBackgroundResource(R.drawable.itime);
							item1.textView.setTextColor(this.getResources().getColor(R.color.white));
							item1.setBackgroundResource(this.getResources().getColor(R.color.hidecolor));
						}
					}
				}else{
					PopItem2 item2 = (PopItem2)obj;
					item2.textView.setTextColor(this.getResources().getColor(R.color.white));	
					item2.setBackgroundResource(this.getResources().getColor(R.color.hidecolor));
				}
			}		
		}else{
			// Type 2 hides the header logo, resets every icon row, and highlights only the picked
			// PopItem2, found by equals.
			imageView.setVisibility(View.GONE);
			PopItem2 selectedItem = (PopItem2)object;
			for(int i=0;i<popView.getChildCount();i++){
				View obj = popView.getChildAt(i);
				if(obj.getClass().equals(PopItem1.class)){
					PopItem1 item1 = (PopItem1)obj;
					item1.textView.setTextColor(this.getResources().getColor(R.color.white));
					item1.setBackgroundResource(this.getResources().getColor(R.color.hidecolor));
					if(item1.textView.getText().toString().equalsIgnoreCase("最后发表")){
						item1.imageView.setBackgroundResource(R.drawable.ibiao);
					}else{
						item1.imageView.setBackgroundResource(R.drawable.itime);
					}
				}else{
					PopItem2 item2 = (PopItem2)obj;
					if(selectedItem.equals(item2)){
						item2.textView.setTextColor(this.getResources().getColor(R.color.pop_text_color));
						item2.setBackgroundResource(R.drawable.pllbbg);
					}else{
						item2.textView.setTextColor(this.getResources().getColor(R.color.white));	
						item2.setBackgroundResource(this.getResources().getColor(R.color.hidecolor));
					}
				}
			}
		}
	}
	
	private class CommTask extends CommToolkit{

		@Override
		public boolean handleMessage(Message msg) {
			// The loading indicator stops whatever the outcome. Only what == 1 carries the
			// "result" string; any other value leaves the popup unbuilt. Malformed JSON is only
			// printed.
			stopLoading();
			if(msg.what == 1){
				String result = msg.getData().getString("result");
				try {
					fillData(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen returning result code 88 with "isReload" true makes the list page reload in
		// place.
		if(resultCode == 88){
			boolean isReload = data.getExtras().getBoolean("isReload");
			if(isReload){
				webView.reload();
			}
		}
	}
	
	/**
	 * Copies into isFinish whether the activity is finishing at the moment of the call.
	 */
	protected void onPostExecute( Object result )
	{
		if(!isFinishing()){
			isFinish = false;
		}else{
			isFinish = true;
		}
	}
	
	private class CustomWebClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				ParserPagramsForWebUrl parserWebUrl = new ParserPagramsForWebUrl();
				parserWebUrl.parserPagrms( url);
				JSONObject obj = parserWebUrl.jsonObject;
				Intent it = new Intent(PostListActivity.this,DetailWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", obj.getString("url"));
				bundle.putString("tid", obj.getString("tid"));
				bundle.putString("totalPage", obj.getString("totalpage"));
				it.putExtras(bundle);
				startActivity(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The loading indicator follows each page load: it starts here and stops in
			// onPageFinished.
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
	
	/**
	 * One sort option: its label and the URL loaded when it is picked.
	 */
	private class PopWindowType{
		private String name;
		private String popURL;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume here and StatService.onPause in onPause bracket each visible period
		// for Baidu's statistics.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
