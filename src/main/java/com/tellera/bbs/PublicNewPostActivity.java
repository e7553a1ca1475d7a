/*
 * Activity screen for writing a new forum thread, with a title, a body, a topic category and
 * optional photos from the camera or a gallery picker. On create it reads the forum's title and
 * fid from the launching intent, fetches the category list in the background, and opens the
 * category chooser when the list arrives. Picked images are kept in DataBox; onActivityResult
 * copies them into local lists, re-encodes them to bytes and rebuilds the preview strip. sendPost
 * checks the input and the login, then posts a multipart request on a worker thread whose JSON
 * reply comes back through mHandler.
 */
package com.tellera.bbs;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.data.element.DataBox;
import com.data.element.SubjectType;
import com.selvador.interfaces.CalculateImageSize;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;
import com.http.bbs.UploadData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.CustomImageview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicNewPostActivity extends TelleraBBSActivity {

	/**
	 * Used as the request code for both the camera and the gallery picker; onActivityResult tells
	 * them apart by resultCode, with 10 for the picker's DataBox lists and RESULT_OK for a camera
	 * capture.
	 */
	private final int IMAGE_CODE = 20;

	private Button backButton, photoBtn, newsBtn, sendBtn, xcBtn, pzBtn;
	private EditText editText, subEditText;
	private LinearLayout linearLayout, horiLinearLayout;
	private String title, fid;
	/**
	 * True while the photo panel (linearLayout) is shown and the soft keyboard is hidden.
	 */
	private boolean iskeyboard = false;
	/**
	 * Static, and set to false just before the camera or picker is launched, so that onStop, which
	 * runs when that screen covers this one, keeps the DataBox selections; onActivityResult sets
	 * it back to true.
	 */
	private static boolean isClear = true;
	/**
	 * Static, so camera file names image0.jpg, image1.jpg and so on keep counting up across
	 * instances for the life of the process.
	 */
	private static int imageIndex = 0;
	private Camera camera;
	private String currPath;
	private Uri mUri;
	private Bitmap mBitmap;
	public Map<String, Object> http_params = null;
	private String http_url, typeId;
	/**
	 * Encoded upload bytes, rebuilt by getImageFromPath with gallery images first and camera
	 * photos after them.
	 */
	private ArrayList<byte[]> byteList = new ArrayList<byte[]>();
	/**
	 * MediaStore thumbnail ids; img_list holds the matching gallery file paths at the same
	 * indexes, and bitPaths holds camera file paths.
	 */
	private ArrayList<String> thumList = new ArrayList<String>();
	private ArrayList<String> img_list = new ArrayList<String>();
	private ArrayList<String> bitPaths = new ArrayList<String>();
	private ArrayList<SubjectType> subList = new ArrayList<SubjectType>();
	/**
	 * Cached so the title is set only once; the item list is replaced each time the chooser is
	 * shown.
	 */
	private AlertDialog.Builder alert;
	/**
	 * Set when a send is tried before a category is chosen, so that picking a category in the
	 * dialog carries on with the send.
	 */
	private boolean isSendPost = false;
	private int selectIndex = 0;

	/**
	 * Returns true, which consumes the touch, so focus and the keyboard are handled here by hand,
	 * and the photo panel is closed.
	 */
	View.OnTouchListener tListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent me) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (v.equals(editText)) {
				subEditText.clearFocus();
				editText.requestFocus();
				imm.showSoftInput(editText, 0);
			}
			if (v.equals(subEditText)) {
				editText.clearFocus();
				subEditText.requestFocus();
				imm.showSoftInput(subEditText, 0);
			}
			linearLayout.setVisibility(LinearLayout.GONE);
			iskeyboard = false;
			photoBtn.setBackgroundResource(R.drawable.paizhao);
			return true;
		}
	};

	TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The button turns active when either field has text; sendPost still requires both.
			if (editText.getText().length() <= 0
					&& subEditText.getText().length() <= 0) {
				sendBtn.setBackgroundResource(R.drawable.fb_1);
				sendBtn.setClickable(false);
			} else {
				sendBtn.setBackgroundResource(R.drawable.fb_2);
				sendBtn.setClickable(true);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Button btn = (Button) v;
			if (btn.equals(sendBtn)) {
				sendPost();
			}

			if (btn.equals(pzBtn)) {
				// Opening the camera only checks that it is free; the capture itself is done by the system camera app
				camera = getCameraInstance();
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
					// mkdir creates only the last folder level, under the external storage root.
					String path = Environment.getExternalStorageDirectory()
							+ "/Tellera";
					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					String imageName = "/image" + imageIndex + ".jpg";
					mUri = Uri.fromFile(new File(file, imageName));
					Intent it = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					it.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					PublicNewPostActivity.this.startActivityForResult(
							it, IMAGE_CODE);
					// Saved so that onActivityResult can add this file to DataBox once the camera
					// returns RESULT_OK.
					currPath = path + imageName;
					imageIndex++;
					isClear = false;
				}

			}
			if (btn.equals(xcBtn)) {
				isClear = false;
				Intent it = new Intent(PublicNewPostActivity.this,
						GridViewActivity.class);
				PublicNewPostActivity.this.startActivityForResult(it,
						IMAGE_CODE);
			}
			if (btn.equals(backButton)) {
				// Asks for confirmation if any gallery thumbnail is selected or either field has
				// text; otherwise it closes at once.
				if (DataBox.getData(1).size() > 0
						|| editText.getText().toString().length() > 0
						|| subEditText.getText().toString().length() > 0) {
					addAlertViewForBack();
				} else {
					PublicNewPostActivity.this.finish();
				}
			}
			if (btn.equals(photoBtn)) {
				setKeyBoard();
			}
			if (btn.equals(newsBtn)) {
				addAlertView();
			}
		}

	};

	/**
	 * Switches between the soft keyboard and the photo panel for whichever field has focus, and
	 * swaps the button image to match.
	 */
	private void setKeyBoard() {
		if (iskeyboard) {
			photoBtn.setBackgroundResource(R.drawable.paizhao);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (editText.hasFocus()) {
				imm.showSoftInput(editText, 0);
			} else {
				imm.showSoftInput(subEditText, 0);
			}
			linearLayout.setVisibility(LinearLayout.GONE);
			iskeyboard = false;
		} else {
			photoBtn.setBackgroundResource(R.drawable.shuru);
			linearLayout.setVisibility(LinearLayout.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (editText.hasFocus()) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} else {
				imm.hideSoftInputFromWindow(subEditText.getWindowToken(), 0);
			}

			iskeyboard = true;
		}
	}

	private void addAlertViewForBack() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("您输入的内容将全部清除,确定返回?");
		alert.setTitle("提醒");
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PublicNewPostActivity.this.finish();
				DataBox.clearDataBox();
			}
		});
		alert.show();
	}

	private void addAlertView() {
		// Titles follow subList order, so the picked index maps straight back to
		// subList.get(which) for the id; an empty subList gives a dialog with no items.
		final String[] titleArray = new String[subList.size()];
		for (int i = 0; i < subList.size(); i++) {
			titleArray[i] = subList.get(i).type;
		}
		if (alert == null) {
			alert = new AlertDialog.Builder(this);
			alert.setTitle("选择主题分类");
		}

		alert.setSingleChoiceItems(titleArray, selectIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				 newsBtn.setText(titleArray[which]);
				 typeId = subList.get(which).id;
				 selectIndex = which;
				dialog.dismiss();
				// The deferred send resumes only when both fields have text; isSendPost is cleared
				// first so that sendPost can set it again if needed.
				if(isSendPost && editText.getText().length() != 0 && subEditText.length() != 0)
				{
					isSendPost = false;
					sendPost();
				}
			}
		});
		alert.show();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopLoading();
			// Handles only messages tagged with uploadPostRunnable's id, 12.
			if (msg.what == uploadPostRunnable.mThreadId) {
				try {
					JSONObject job = new JSONObject(msg.obj.toString());
					// A status of "1" returns result code 88 with isReload true and closes the
					// screen; the server's message is shown as a toast either way.
					if (job.getString("status").equalsIgnoreCase("1")) {
						Intent it = new Intent();
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("isReload", true);
						it.putExtras(mBundle);
						setResult(88, it);
						PublicNewPostActivity.this.finish();
					}
					Toast.makeText(PublicNewPostActivity.this.getApplicationContext(),job.getString("message"),Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(PublicNewPostActivity.this.getApplicationContext(),
						"发帖失败，未知错误！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_CODE) {
			if (resultCode == 10) {
				thumList = DataBox.getData(1);
				img_list = DataBox.getData(2);
				getImageFromPath();
				addImageview();
			}

			if (resultCode == RESULT_OK) {
				bitPaths = DataBox.getBitPaths();
				thumList = DataBox.getData(1);
				img_list = DataBox.getData(2);
				// Example: 6 gallery thumbnails plus 4 camera photos makes 10, so the new capture
				// is refused and currPath is not added to DataBox.
				if (thumList.size() + bitPaths.size() >= 10) {
					Toast.makeText(getApplicationContext(), "最多可选10张照片", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				DataBox.addBitPaths(currPath);
				bitPaths = DataBox.getBitPaths();
				getImageFromPath();
				addImageview();
			}
		}
		// Reset for every request code and result, including a cancel.
		isClear = true;
	}

	/**
	 * Rebuilds the strip from scratch: camera photos newest first, since the loop runs backwards,
	 * then gallery thumbnails in selection order.
	 */
	private void addImageview() {
		horiLinearLayout.removeAllViews();
		for (int i = bitPaths.size() - 1; i >= 0; i--) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(bitPaths.get(i), options);
			// A fixed sample size of 4 decodes the preview at a quarter of the width and height,
			// one sixteenth of the pixels.
			options.inSampleSize = 4;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(bitPaths.get(i), options);
			CustomImageview imgview = new CustomImageview(this);
			imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgview.setImageBitmap(bitmap);
			imgview.setCancelAction(imgview, horiLinearLayout, bitPaths.get(i));
			horiLinearLayout.addView(imgview);
		}

		for (int i = 0; i < thumList.size(); i++) {
			ContentResolver cr = getContentResolver();
			String id = thumList.get(i);
			// img_list must be at least as long as thumList, since both are read at the same
			// index.
			String path = img_list.get(i);
			Bitmap bm = MediaStore.Images.Thumbnails
					.getThumbnail(cr, Long.parseLong(thumList.get(i)),
							MediaStore.Images.Thumbnails.MINI_KIND, null);
			CustomImageview imgview = new CustomImageview(this);
			imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgview.setImageBitmap(bm);
			imgview.setCancelButtonAction(imgview, horiLinearLayout, id, path);
			horiLinearLayout.addView(imgview);
		}
	}

	/**
	 * Clears and refills byteList from the current lists, so its order, gallery then camera, is
	 * the order the images are uploaded.
	 */
	private void getImageFromPath() {
		byteList.clear();
		Bitmap bitmaps = null;
		for (int i = 0; i < img_list.size(); i++) {
			bitmaps = CalculateImageSize.lessenUriImage(img_list.get(i));
			byteList.add(CalculateImageSize.Bitmap2Bytes(bitmaps));
		}

		for (int i = 0; i < bitPaths.size(); i++) {
			bitmaps = CalculateImageSize.lessenUriImage(bitPaths.get(i));
			byteList.add(CalculateImageSize.Bitmap2Bytes(bitmaps));
		}
		if (bitmaps != null) {
			bitmaps.recycle();
		}
	}

	private void initview() {
		editText = (EditText) findViewById(R.id.post_content_text);
		subEditText = (EditText) findViewById(R.id.subject_text);
		sendBtn = (Button) findViewById(R.id.public_send_btn);
		newsBtn = (Button) findViewById(R.id.news_btn);
		photoBtn = (Button) findViewById(R.id.photo_btn);
		backButton = (Button) findViewById(R.id.public_back);
		xcBtn = (Button) findViewById(R.id.chose_photo_btn);
		pzBtn = (Button) findViewById(R.id.paizhao_btn);
		linearLayout = (LinearLayout) findViewById(R.id.linear_display);
		horiLinearLayout = (LinearLayout) findViewById(R.id.linear_hori);
	}

	private void initListener() {
		xcBtn.setOnClickListener(listener);
		pzBtn.setOnClickListener(listener);
		newsBtn.setOnClickListener(listener);
		photoBtn.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		sendBtn.setOnClickListener(listener);
		editText.setOnTouchListener(tListener);
		subEditText.setOnTouchListener(tListener);
		editText.addTextChangedListener(watcher);
		subEditText.addTextChangedListener(watcher);
	}

	/**
	 * Camera.open throws if another app holds the camera; that case shows a toast and returns
	 * null, so callers must check for null.
	 */
	public Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			Toast.makeText(this, "相机正在被其他应用程序占用", Toast.LENGTH_SHORT).show();
		}
		return c;
	}

	private void sendPost() {
		// Checks the body, then the title, then the category, and stops at the first one missing,
		// moving focus to the empty field.
		if (editText.getText().length() == 0) {
			subEditText.clearFocus();
			editText.requestFocus();
			Toast.makeText(getApplicationContext(), "请输入帖子内容", Toast.LENGTH_SHORT).show();
		} else if (subEditText.getText().length() == 0) {
			editText.clearFocus();
			subEditText.requestFocus();
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
		} else if (typeId == null || typeId.length() == 0) {
			isSendPost = true;
			addAlertView();
		} else {
			LoginUser loginUser = null;
			try {
				loginUser = DataSingleton.getInstance(getApplicationContext())
						.getAccount(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without a stored account, the login screen opens and the user must press send again
			// afterwards.
			if (loginUser == null) {
				Intent it = new Intent(PublicNewPostActivity.this, LoginActivity.class);
				startActivity(it);
				return;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginid", loginUser.userid);
			params.put("loginkey", loginUser.userkey);
			params.put("content", editText.getText());
			params.put("subject", subEditText.getText());
			params.put("type", typeId);
			params.put("fid", fid);
			params.put("PHPSESSID", "111");
			http_params = params;
			http_url = CommToolkit.send_post_url;
			// Re-encoded just before the upload so the bytes match the images selected now.
			getImageFromPath();
			startLoading();
			// The worker reads http_url, http_params and byteList from the fields set above, so
			// they must be set before this line.
			new Thread(new uploadPostRunnable()).start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_new_post);
		// The launching intent must carry extras with title and fid, or getExtras returns null and
		// the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		title = bundle.getString("title");
		fid = bundle.getString("fid");
		TextView textView = (TextView) findViewById(R.id.public_post_title);
		textView.setText("发表主题" + "(" + title + ")");
		initview();
		initListener();
		startComm();
	}

	private class uploadPostRunnable implements Runnable {
		/**
		 * Tags this runnable's result message so mHandler can recognise it.
		 */
		public static final int mThreadId = 12;

		public void run() {
			Message msg = new Message();
			msg.what = mThreadId;
			msg.obj = uploadImageResult();
			mHandler.sendMessage(msg);
		}

		private String uploadImageResult() {
			return UploadData.postMultipart(http_url, http_params,
					byteList, "pic");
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
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		StatService.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the camera or picker is in front, so the selections survive until
		// onActivityResult.
		if (isClear) {
			DataBox.clearBitPaths();
			DataBox.clearDataBox();
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startComm() {
		// Fetches the categories for this forum with request code 100, showing the loading
		// indicator until CommTask receives the reply.
		String url = CommToolkit.subject_url + fid;
		CommTask task = new CommTask();
		task.commAsyncGet(getApplicationContext(), 100, url, "");
		startLoading();
	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			stopLoading();
			// A what of 1 carries the reply as a JSON array under "result"; after parsing, the
			// chooser opens at once so the user picks a category first.
			if (msg.what == 1) {
				String result = msg.getData().getString("result");
				try {
					JSONArray jArray = new JSONArray(result);
					fillDataForSubList(jArray);
					addAlertView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * Reads only the "id" and "type" keys, matched without regard to case; a JSONException skips
	 * that entry and the remaining entries are still added.
	 */
	private void fillDataForSubList(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				SubjectType sub = new SubjectType();
				for (int j = 0; j < obj.names().length(); j++) {
					String key = obj.names().getString(j);
					String value = obj.getString(key);
					if (key.equalsIgnoreCase("id")) {
						sub.id = value;
					}
					if (key.equalsIgnoreCase("type")) {
						sub.type = value;
					}
				}
				subList.add(sub);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty; a successful login needs no action here, so the user presses send again.
	 */
	@Override
	public void onLoginSuccess() {

	}
}
