/*
 * Shows one forum thread in a WebView and lets the user reply with text and up to ten photos from
 * the camera or a picker screen. The URL in the launching intent is loaded first; after that,
 * every link the page tries to follow is intercepted, parsed into a typed command and turned into
 * a user dialog, a page load or the page-jump panel. A reply is sent as a multipart post on a
 * background thread, and the result comes back through mHandler, which loads the thread's last
 * page and then scrolls to its bottom. A Timer posts to handler so that the delayed popup
 * dismissal and the scroll run on the UI thread, with timerType choosing which of the two happens.
 * Photo selections are kept in DataBox between screens, and isClear decides whether onStop wipes
 * them.
 */
package com.tellera.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.selvador.interfaces.ParserPagramsForWebUrl;
import com.baidu.mobstat.StatService;
import com.data.element.DataBox;
import com.selvador.interfaces.CalculateImageSize;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;
import com.http.bbs.UploadData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.CustomImageview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块帖子详情的界面
 * 
 */

public class DetailWebViewActivity extends TelleraBBSActivity {
	/**
	 * Static, so it is shared by every instance in the process; it holds the last URL loaded
	 * through a "load" command, and a repeat of that URL is skipped.
	 */
	private static String lastUrl = null;
	private WebView webView;
	private String url;
	/**
	 * Set while the popup's first button has switched the view to the original poster's posts
	 * only; each tap toggles it.
	 */
	private boolean isOnlyHost = false;
	/**
	 * Read only by the right-button handler; onPostExecute copies isFinishing() into it.
	 */
	private boolean isFinish = false;
	private Button rightButton, replyBtn, cancelBtn, photoBtn, backButton, pzBtn, xcBtn, doneBtn;
	private EditText editText, pageText;
	private View popView;
	private LinearLayout linearDisplay, linearHori;
	private RelativeLayout relativeLayout;
	private PopupWindow popWindow;
	private Button pop_btn1, pop_btn2;
	private ScrollView skipScroll;
	/**
	 * Request code used for both the camera and the picker screen; onActivityResult tells them
	 * apart by result code.
	 */
	private final int IMAGE_CODE = 67;
	private String currPath, pageString, tid, totalPage;
	private Uri mUri;
	private TextView totalText;
	private Bitmap mBitmap;
	/**
	 * Encoded images for the next reply, rebuilt by getImageFromPath and read by the upload
	 * thread.
	 */
	private ArrayList<byte[]> byteList = new ArrayList<byte[]>();
	private ArrayList<String> thumList = new ArrayList<String>();
	/**
	 * Picker image paths; must stay the same length as thumList, since both are read with the same
	 * index.
	 */
	private ArrayList<String> img_list = new ArrayList<String>();
	/**
	 * Files of photos taken with the camera, as kept by DataBox.
	 */
	private ArrayList<String> bitPaths = new ArrayList<String>();
	/**
	 * Static; it is false while the camera or picker screen is in front, so the onStop that fires
	 * then keeps the DataBox selection.
	 */
	private static boolean isClear = true;
	private String http_url;
	/**
	 * Request parameters for the upload thread, filled just before the thread starts.
	 */
	public Map<String, Object> http_params = null;
	/**
	 * Set after a successful reply so the next finished page load scrolls to the bottom.
	 */
	private boolean needScroll = false;
	private Camera camera;
	/**
	 * Static counter that names camera files image0.jpg, image1.jpg and so on, continuing across
	 * instances.
	 */
	private static int imageIndex = 0;
	/**
	 * 1 means the timer dismisses the popup; 2 means it scrolls the page to the bottom.
	 */
	private int timerType = 0;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent extras "url", "tid" and "totalPage" are expected to be present; a missing
		// bundle fails here.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail_webview_activity1);
		Bundle mBundle = getIntent().getExtras();
		url = mBundle.getString("url");
		tid = mBundle.getString("tid");
		totalPage = mBundle.getString("totalPage");
		// Views must be bound before listeners are attached, and the popup must exist before the
		// page loads, because web commands reach buttonLoadAction, which touches the popup
		// buttons.
		initview();
		initListener();
		setPopUpWindow();
		webView.loadUrl(url);
	}

	private void initview() {
		backButton = (Button) findViewById(R.id.back_btn);
		rightButton = (Button) findViewById(R.id.right_btn);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new CustomWebClient());
		photoBtn = (Button) findViewById(R.id.photo_btn);
		replyBtn = (Button) findViewById(R.id.send_btn);
		skipScroll = (ScrollView) findViewById(R.id.scroll_skip);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		doneBtn = (Button) findViewById(R.id.done_btn);
		totalText = (TextView) findViewById(R.id.total_text);
		// Shows the page count, e.g. "(共12页)" when totalPage is "12".
		totalText.setText("(共" + totalPage + "页)");
		pageText = (EditText) findViewById(R.id.page_edit);
		linearDisplay = (LinearLayout) findViewById(R.id.linear_display_detail);
		linearHori = (LinearLayout) findViewById(R.id.linear_hori_detail);
		relativeLayout = (RelativeLayout) findViewById(R.id.relative_bar);
		xcBtn = (Button) findViewById(R.id.xcxz_btn);
		pzBtn = (Button) findViewById(R.id.pz_btn);
		editText = (EditText) findViewById(R.id.reply_text);
	}

	private void initListener() {
		replyBtn.setOnClickListener(listener);
		doneBtn.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		photoBtn.setOnClickListener(listener);
		cancelBtn.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);
		xcBtn.setOnClickListener(listener);
		pzBtn.setOnClickListener(listener);
		editText.setOnFocusChangeListener(fListener);
		pageText.addTextChangedListener(watcher);
	}

	OnFocusChangeListener fListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Opening the keyboard for a reply hides the photo tray.
			if (v.hasFocus()) {
				linearDisplay.setVisibility(View.GONE);
			}

		}
	};
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clamps the typed page to the total: with totalPage "12", typing "15" is replaced by
			// "12", and the setText call re-enters here with 12, which is not greater, so it does
			// not loop.
			if (s.toString().length() > 0) {
				int total = Integer.valueOf(totalPage);
				int page = Integer.valueOf(s.toString());
				if (page > total) {
					pageText.setText(totalPage);
					pageText.setSelection(1);
				}

			}
		}
	};
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(replyBtn)) {
				// Index 3 takes the default branch, which hides the keyboard and clears focus from
				// the reply box.
				setKeyBoard(3);
				LoginUser loginUser = null;
				try {
					loginUser = DataSingleton.getInstance(getApplicationContext()).getAccount(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A reply needs a stored account; without one the login screen opens and nothing
				// is sent.
				if (null == loginUser) {
					Intent it = new Intent(DetailWebViewActivity.this, LoginActivity.class);
					startActivity(it);
					return;
				}
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("loginid", loginUser.userid);
				params.put("loginkey", loginUser.userkey);
				params.put("tid", tid);
				params.put("content", editText.getText());
				params.put("PHPSESSID", "111");
				// Stored in fields because the upload thread reads them instead of taking
				// arguments.
				http_params = params;
				http_url = CommToolkit.reply_the_post_url;
				// byteList is rebuilt from the current selections before the thread starts, so the
				// post carries them.
				getImageFromPath();
				startLoading();
				new Thread(new uploadPostRunnable()).start();
			}
			if (v.equals(photoBtn)) {
				setKeyBoard(1);
			}

			if (v.equals(cancelBtn)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pageText.getWindowToken(), 0);
				skipScroll.setVisibility(View.GONE);
				linearDisplay.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.VISIBLE);
				pageText.setText("");
			}

			if (v.equals(doneBtn)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pageText.getWindowToken(), 0);
				skipScroll.setVisibility(View.GONE);
				linearDisplay.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.VISIBLE);
				pageString = pageText.getText().toString();
				// For tid "88" and page "3" this appends "tid/88/page/3" to the jump base URL.
				String loadURL = CommToolkit.jumpPageURL + "tid/" + tid + "/page/" + pageString;
				webView.loadUrl(loadURL);
				pageText.setText("");
			}

			if (v.equals(rightButton)) {
				popWindow.showAtLocation((View) findViewById(R.id.main_view1), Gravity.TOP | Gravity.RIGHT, -40, 90);
				if (!isFinish) {
					popWindow.showAsDropDown(popView);
				}
			}
			if (v.equals(pzBtn)) {
				// The camera is opened only to check that it is free, then released at once so the
				// capture app can take it.
				camera = getCameraInstance();
				if (null != camera) {
					camera.stopPreview();
					camera.release();
					camera = null;
					String path = Environment.getExternalStorageDirectory() + "/Tellera";
					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					// currPath is saved here so the RESULT_OK branch of onActivityResult can add
					// this file to DataBox.
					String imageName = "/image" + imageIndex + ".jpg";
					mUri = Uri.fromFile(new File(file, imageName));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					startActivityForResult(intent, IMAGE_CODE);
					currPath = path + imageName;
					imageIndex++;
					// Keeps onStop, which runs while the capture screen is in front, from clearing
					// the selection.
					isClear = false;
				}
			}
			if (v.equals(xcBtn)) {
				Intent it = new Intent(DetailWebViewActivity.this, GridViewActivity.class);
				startActivityForResult(it, IMAGE_CODE);
				isClear = false;
			}
			if (v.equals(backButton)) {
				// DataBox is cleared on leaving, so picks do not carry into the next thread.
				finish();
				DataBox.clearDataBox();
			}
		}
	};

	public Camera getCameraInstance() {
		Camera c = null;
		try {
			// Returns null after showing a toast when the camera cannot be opened; the caller then
			// does nothing.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			Toast.makeText(DetailWebViewActivity.this, "相机正在被其他应用程序占用", Toast.LENGTH_SHORT).show();
		}
		return c; // returns null if camera is unavailable
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_CODE) {
			// Result code 10 comes from the picker screen; the picked thumbnail ids and paths are
			// then reread from DataBox.
			if (resultCode == 10) {
				thumList = DataBox.getData(1);
				img_list = DataBox.getData(2);
				getImageFromPath();
				addImageview();
			}
			if (resultCode == Activity.RESULT_OK) {
				bitPaths = DataBox.getBitPaths();
				thumList = DataBox.getData(1);
				img_list = DataBox.getData(2);
				// The limit counts picker images plus camera photos already held: 6 + 4 = 10
				// rejects the new photo, whose path is then never added; the early return also
				// skips the isClear reset.
				if (thumList.size() + bitPaths.size() >= 10) {
					Toast.makeText(getApplicationContext(), "最多可选10张照片", Toast.LENGTH_SHORT).show();
					return;
				} else {
					DataBox.addBitPaths(currPath);
					bitPaths = DataBox.getBitPaths();
					getImageFromPath();
					addImageview();
				}
			}
			// The chooser screen is gone, so a later onStop may clear DataBox again.
			isClear = true;
		}
	}

	/**
	 * 根据参数处理键盘的弹出与收起
	 * 
	 * @param index
	 *            1：显示图片选择区并收起键盘，2：弹出键盘输入回复，其他：收起键盘并清空EditText焦点
	 */
	private void setKeyBoard(int index) {
		// The page-jump panel is hidden whatever the index.
		skipScroll.setVisibility(View.GONE);
		if (index == 1) {
			editText.clearFocus();
			linearDisplay.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} else if (index == 2) {
			linearDisplay.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		} else {
			linearDisplay.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
		}
	}

	private void setPopUpWindow() {
		popView = getLayoutInflater().inflate(R.layout.popup_window2, null);
		popWindow = new PopupWindow(popView, 200, 150);
		popWindow.setOutsideTouchable(true);
		// Android dismisses a popup on an outside touch only when it has a background drawable, so
		// an empty one is set.
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		pop_btn1 = (Button) popView.findViewById(R.id.small_pop_btn1);
		pop_btn2 = (Button) popView.findViewById(R.id.small_pop_btn2);
		pop_btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonLoadAction(1);
				timer = new Timer(true);
				timerType = 1;
				//需要延迟300毫秒再dismiss
				timer.schedule(new MyTimerTask(), 300);
			}
		});

		pop_btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonLoadAction(2);
				popWindow.dismiss();
			}
		});
	}

	protected void onPostExecute(Object result) {
		if (!isFinishing()) {
			isFinish = false;
		} else {
			isFinish = true;
		}

	}

	/**
	 * 根据参数处理按钮的显示状态
	 * 
	 * @param index
	 *            1：只看楼主按钮的所有动作，2：跳页按钮的所有动作
	 */
	private void buttonLoadAction(int index) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (index == 1) {
			skipScroll.setVisibility(View.GONE);
			linearDisplay.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(pageText.getWindowToken(), 0);
			// Switches between the poster-only URL built from tid and the original url, and swaps
			// the button label to match.
			if (!isOnlyHost) {
				isOnlyHost = true;
				pop_btn1.setText("查看全部帖子");
				String loadURL = CommToolkit.onlyHostURL + tid;
				webView.loadUrl(loadURL);
			} else {
				isOnlyHost = false;
				webView.loadUrl(url);
				pop_btn1.setText("只看楼主");
			}
			popAction(1);
		}
		if (index == 2) {
			// Shows the page-jump panel in place of the reply bar and gives the page field the
			// keyboard.
			skipScroll.setVisibility(View.VISIBLE);
			linearDisplay.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.GONE);
			editText.clearFocus();
			pageText.requestFocus();
			imm.showSoftInput(pageText, 0);
			popAction(2);
		}

	}

	private void popAction(int index) {
		// Both buttons are reset first, so only the chosen one stays highlighted; any other index
		// leaves both plain.
		pop_btn1.setBackgroundColor(this.getResources().getColor(R.color.hidecolor));
		pop_btn2.setBackgroundColor(this.getResources().getColor(R.color.hidecolor));
		pop_btn1.setTextColor(this.getResources().getColor(R.color.white));
		pop_btn2.setTextColor(this.getResources().getColor(R.color.white));
		if (index == 1) {
			pop_btn1.setBackgroundResource(R.drawable.pllbbg);
			pop_btn1.setTextColor(this.getResources().getColor(R.color.pop_text_color));
		} else if (index == 2) {
			pop_btn2.setBackgroundResource(R.drawable.pllbbg);
			pop_btn2.setTextColor(this.getResources().getColor(R.color.pop_text_color));
		}
	}

	private void setAlertview(final String uid, String username) {
		final String[] titleArray = { "查看个人主页", "发私信" };
		new AlertDialog.Builder(this).setTitle(username).setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(titleArray, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 opens the user's personal page; the other choice needs a login
						// before the message screen opens. The dialog closes after either choice.
						if (which == 0) {
							Intent it = new Intent(DetailWebViewActivity.this, PersonalCenterActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putString("uid", uid);
							it.putExtras(mBundle);
							startActivity(it);
						} else {
							LoginUser loginUser = null;
							try {
								loginUser = DataSingleton.getInstance(getApplicationContext()).getAccount(
										getApplicationContext());
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (null != loginUser) {
								Intent it = new Intent(DetailWebViewActivity.this, SendMessageActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putString("uid", uid);
								it.putExtras(mBundle);
								startActivity(it);
							} else {
								Intent it = new Intent(DetailWebViewActivity.this, LoginActivity.class);
								startActivity(it);
							}
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	private class CustomWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				ParserPagramsForWebUrl parserWebUrl = new ParserPagramsForWebUrl();
				parserWebUrl.parserPagrms(url);
				JSONObject obj = parserWebUrl.jsonObject;
				String type = obj.getString("type");
				if (type.equalsIgnoreCase("user")) {
					String userName = null;
					try {
						// If decoding fails, userName stays null and the dialog has no title.
						userName = URLDecoder.decode(obj.getString("uname"), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String uid = obj.getString("uid");
					setAlertview(uid, userName);
				}
				if (type.equalsIgnoreCase("load")) {
					String nextUrl = obj.getString("url");
					if (lastUrl == null) {
						webView.loadUrl(nextUrl);
					} else {
						// Compared without case, so a repeat of the last loaded URL is ignored.
						if (!lastUrl.equalsIgnoreCase(nextUrl)) {
							webView.loadUrl(nextUrl);
						}
					}
					lastUrl = nextUrl;

				}
				if (type.equalsIgnoreCase("jump")) {
					buttonLoadAction(2);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			startLoading();

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (needScroll) {
				// A pending scroll timer is cancelled so only one 1000 ms scroll runs after the
				// newest load.
				if (timer != null) timer.cancel();
				timer = new Timer(true);
				timerType = 2;
				timer.schedule(new MyTimerTask(), 1000);
			}
			stopLoading();
		}

	}

	private void addImageview() {
		linearHori.removeAllViews();
		BitmapFactory.Options options = null;
		// Camera photos are added in reverse, newest first.
		for (int i = bitPaths.size() - 1; i >= 0; i--) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(bitPaths.get(i), options);
			// Decodes at a quarter of the width and height, e.g. 4000x3000 becomes 1000x750, to
			// keep the tray bitmaps small.
			options.inSampleSize = 4;
			options.inJustDecodeBounds = false;
			Bitmap bitmap1 = BitmapFactory.decodeFile(bitPaths.get(i), options);
			CustomImageview imgview = new CustomImageview(DetailWebViewActivity.this);
			imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgview.setImageBitmap(bitmap1);
			imgview.setCancelAction(imgview, linearHori, bitPaths.get(i));
			linearHori.addView(imgview);
		}
		for (int i = 0; i < thumList.size(); i++) {
			ContentResolver cr = getContentResolver();
			final String id = thumList.get(i);
			final String path = img_list.get(i);
			// thumList holds MediaStore image ids as text; each one is parsed to a long to fetch a
			// mini thumbnail.
			Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(thumList.get(i)),
					Images.Thumbnails.MINI_KIND, null);
			CustomImageview imgview = new CustomImageview(DetailWebViewActivity.this);
			imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgview.setImageBitmap(bm);
			imgview.setCancelButtonAction(imgview, linearHori, id, path);
			linearHori.addView(imgview);
		}
	}

	private void getImageFromPath() {
		byteList.clear();
		Bitmap bitmaps = null;
		// Picker images are encoded before camera photos, which sets the order of the files in the
		// post.
		for (int i = 0; i < img_list.size(); i++) {
			bitmaps = CalculateImageSize.lessenUriImage(img_list.get(i));
			byteList.add(CalculateImageSize.Bitmap2Bytes(bitmaps));
		}

		for (int i = 0; i < bitPaths.size(); i++) {
			bitmaps = CalculateImageSize.lessenUriImage(bitPaths.get(i));
			byteList.add(CalculateImageSize.Bitmap2Bytes(bitmaps));
		}
		// Only the last decoded bitmap is recycled here, once its bytes are stored.
		if (null != bitmaps) {
			bitmaps.recycle();
		}
	}

	private class uploadPostRunnable implements Runnable {
		/**
		 * The message code that mHandler checks to know a reply upload has finished.
		 */
		private static final int mThreadId = 12;

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = mThreadId;
			msg.obj = uploadImageResult();
			mHandler.sendMessage(msg);
		}

		private String uploadImageResult() {
			// Blocks on the network off the UI thread; every image in byteList is sent under the
			// field name "pic".
			return UploadData.postMultipart(http_url, http_params, byteList, "pic");
		}

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The loading indicator started before the upload is stopped whether the reply worked
			// or not.
			stopLoading();
			if (msg.what == uploadPostRunnable.mThreadId) {
				try {
					JSONObject obj = new JSONObject(msg.obj.toString());
					Log.e("发帖之后的url", obj.toString());
					// On status "1", the page count returned by the server picks the page to load,
					// e.g. totalpage "5" loads page 5, and needScroll makes the finished load
					// scroll to the bottom.
					if (obj.getString("status").equalsIgnoreCase("1")) {
						needScroll = true;
						editText.setText("");
						String total = obj.getString("totalpage");
						String loadURL = CommToolkit.jumpPageURL + "tid/" + tid + "/page/" + total;
						webView.loadUrl(loadURL);
					}
					// The server's message is shown on success and on failure alike.
					Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "回复失败，未知错误！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

		}

	};
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (timerType == 1) {
					popWindow.dismiss();
				}
				if (timerType == 2) {
					// Scroll distance is the scaled content height minus the visible bottom:
					// content 2000 at scale 1.5 gives 3000, and with height 800 and scrollY 200
					// the page scrolls by 2000.
					webView.scrollBy(0,
							(int) (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY())));
					webView.refreshDrawableState();
					needScroll = false;
				}
				// The timer is cancelled after its one firing, since each use schedules a new
				// Timer.
				timer.cancel();
			}

		}
	};

	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread, so it only posts a message; handler does the UI work on
			// the main thread.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);

		}
	}

	// 底部的Action sheet
	private void setCustomActionSheet() {
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.acitionsheet_view, null);
		Dialog dialog = new Dialog(DetailWebViewActivity.this, R.style.CustomDialogOld);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.x = 0; // 设置对话框的x轴的位置
		// The large negative y and the minimum width of 10000 push the dialog to the bottom edge
		// and stretch it to the full width.
		layoutParams.y = -1000; // 设置对话框的y轴的位置
		layoutParams.gravity = Gravity.BOTTOM;
		view.setMinimumWidth(10000);
		dialog.onWindowAttributesChanged(layoutParams);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		dialog.show();
		// 判断该Activity是否处于活动状态
		if (this instanceof Activity && !this.isFinishing()) {
			dialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onLoginSuccess() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera handle is released on pause so other apps can open it.
		if (null != camera) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		StatService.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the camera or picker screen is in front, so the selection outlives the
		// switch to that screen.
		if (isClear) {
			DataBox.clearBitPaths();
			DataBox.clearDataBox();
		}
		Log.e("调用这个方法", "onStop");
		if (null != camera) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
