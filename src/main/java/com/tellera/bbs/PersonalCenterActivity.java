/*
 * Shows a profile screen, either for the signed-in user or for the user whose id arrives as the
 * "uid" extra. onCreate wires the buttons and calls startComm, which requests the profile through
 * CommTask with code 100. CommTask parses the reply into PersonalInfo, and setDataForViews then
 * fills the text views, the follow button and the notice badge. The follow button sends a code-200
 * request whose JSON reply updates relation. The head image is fetched on a separate thread and
 * posted back through mHandler. A result of 300 from PersonDetailActivity with isneed true reloads
 * the profile.
 */
package com.tellera.bbs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.DataSingleton;
import com.baidu.mobstat.StatService;
import com.data.element.PersonalInfo;
import com.selvador.interfaces.LoginUser;
import com.http.bbs.CommToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends TelleraBBSActivity {
	private Button themeBtn,replyBtn,homeworkBtn;
    private Button infoBtn,followBtn,mymsgBtn,sendmsg;
    private Button backBtn;
    private Button noticeBtn;
    private LinearLayout linear_notice;
    private PersonalInfo personalInfo;
    /**
     * Set once in onCreate from whether an account was found; startComm reloads loginUser but
     * leaves this flag as it is.
     */
    private boolean islogin;
    /**
     * Stays null when no "uid" extra is given, and null means the signed-in user's own profile
     * throughout this class.
     */
    private String transId;  
    private TextView score,prestige,money,name,level,posts,themes,zuoyes,noticeText;
    private ImageView headView;
    private LoginUser loginUser;
    private String headURL;
    private LinearLayout linear_self,linear_other;
    /**
     * Relation code string taken from the profile reply or from a follow reply;
     * setFollowButtonImage maps it to the follow button's look.
     */
    private String relation;
    private boolean isneed = false;
    SharedPreferences sp;
    /**
     * Created during activity construction, so it runs on the main thread. Only messages that
     * carry a Bitmap change the view; the empty failure messages from loadImageFromNetWork are
     * ignored.
     */
    private Handler mHandler = new Handler(){
		 public void handleMessage(Message msg) {
			    if(msg.obj != null){
			    	Bitmap bitmap = (Bitmap)msg.obj;
			    	headView.setImageBitmap(bitmap);
			    }
	     }
     };  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_center_activity);		
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Bundle mBundle = getIntent().getExtras();
		if(mBundle.containsKey("uid")){
			transId = mBundle.getString("uid");
		}
		try {
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(getApplication());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(loginUser != null){
			islogin = true;
		}else{
			islogin = false;
		}
	    
	    score = (TextView)findViewById(R.id.jifen_text);
	    prestige = (TextView)findViewById(R.id.weiwang_text);
	    money= (TextView)findViewById(R.id.money_text);
	    name = (TextView)findViewById(R.id.username);
	    level = (TextView)findViewById(R.id.level_text);
	    posts= (TextView)findViewById(R.id.huitie_text);
	    themes= (TextView)findViewById(R.id.zhuti_text);
	    zuoyes = (TextView)findViewById(R.id.zuoye_text);
	    headView = (ImageView)findViewById(R.id.head_img);
	    linear_self = (LinearLayout)findViewById(R.id.linear_self);
	    linear_other = (LinearLayout)findViewById(R.id.linear_other);
	    // The own-profile panel shows when no uid was passed, or when it equals the login id
	    // ignoring case: "ABC" matches userid "abc".
	    if(transId == null || (islogin && transId.equalsIgnoreCase(loginUser.userid))){
	    	linear_self.setVisibility(View.VISIBLE);
	    	linear_other.setVisibility(View.GONE);
	    }else{
	    	linear_self.setVisibility(View.GONE);
	    	linear_other.setVisibility(View.VISIBLE);
	    } 
	    mymsgBtn = (Button)findViewById(R.id.wdsx_btn);
	    sendmsg = (Button)findViewById(R.id.fsx_btn);
	    mymsgBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {				
				Intent it = new Intent(PersonalCenterActivity.this,MessageListActivity.class);
				startActivity(it);
			}	    	
	    });
	    sendmsg.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {				
				Intent it = new Intent(PersonalCenterActivity.this,SendMessageActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("uid", transId);
				it.putExtras(mBundle);
				startActivity(it);
			}	    	
	    });
	    followBtn = (Button)findViewById(R.id.attention_btn);
	    followBtn.setOnClickListener(new View.OnClickListener(){
		 public void onClick(View v) {	
			 if(!islogin){
				 Intent it = new Intent(PersonalCenterActivity.this,LoginActivity.class);
				 startActivity(it);
			 }else{
			    // The path "<transId>/loginid/<id>/loginkey/<key>" goes with follow_url; code 200
			    // routes the reply to the follow branch of CommTask.
			    String url = transId + "/loginid/" + loginUser.userid +"/loginkey/" + loginUser.userkey ; 
			    CommTask task = new CommTask();
			    task.commAsyncGet(getApplicationContext(), 200, CommToolkit.follow_url,url);
			 }
		 }		
	});	
	    ((TextView)findViewById(R.id.fourm_list_title)).setText("个人中心");
	    infoBtn = (Button)findViewById(R.id.ziliao_btn);
	    infoBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				boolean isToSelf = false;
				// Counts as self only when logged in and transId is null or matches the login id;
				// a guest viewing any profile gets false.
				if(islogin && (loginUser.userid.equalsIgnoreCase(transId) || transId == null)){
					isToSelf = true;
				}
				Log.e("isToSelf___","bool" + isToSelf + "transid" + transId + "userid" + (islogin ? loginUser.userid : ""));
				Intent it = new Intent(PersonalCenterActivity.this,PersonDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("person", personalInfo);
				mBundle.putBoolean("isSelf", isToSelf);
				it.putExtras(mBundle);
				// Request code 1 is not checked later; onActivityResult reacts only to result code
				// 300.
				startActivityForResult(it,1);		
			}    	
	    });
	    replyBtn = (Button)findViewById(R.id.huitie_btn);
	    replyBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				setButtonAction(1);
			}    	
	    });
	    themeBtn = (Button)findViewById(R.id.zhuti_btn);
	    themeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setButtonAction(2);
			}    	
	    });
	    homeworkBtn = (Button)findViewById(R.id.zuoye_btn);
	    homeworkBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setButtonAction(3);
			}    	
	    });
	    backBtn = (Button)findViewById(R.id.fourm_list_back);
	    backBtn.setOnClickListener(new View.OnClickListener(){
  		public void onClick(View v) {
  			PersonalCenterActivity.this.finish();
  		}    		
       });
	    noticeText = (TextView)findViewById(R.id.notice_text);
	    linear_notice = (LinearLayout)findViewById(R.id.linear_notice);
	    noticeBtn = (Button)findViewById(R.id.tixing_btn);	
        noticeBtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			Intent it = new Intent(PersonalCenterActivity.this, NewRemindActivity.class);
    			startActivity(it);  
				// Hides the badge locally at once; the count is only refreshed by the next profile
				// load.
				linear_notice.setVisibility(View.GONE);					
				noticeText.setVisibility(View.GONE);				
    		}     		
        });   	
	    startComm();
	}
	/**
	 * Indices 1 and 2 open ReplyAndThemeListActivity with type 1 or 2, and 3 opens
	 * HomeworkPostListActivity with no type. Any other index does nothing. The uid is transId, or
	 * the login id when transId is null.
	 */
	private void setButtonAction(int index){
		Bundle mBundle;
	    if(index == 1){ 	  
	    	   Intent it = new Intent(PersonalCenterActivity.this,ReplyAndThemeListActivity.class);
	    	    mBundle = new Bundle();	    	
	    	    if(transId == null){
	    		    mBundle.putString("uid", loginUser.userid);
	    	    }else{
	    	    	mBundle.putString("uid", transId);
	    	    }
	    	    mBundle.putInt("type", 1);
	    	    it.putExtras(mBundle);
	    	    startActivity(it);	    	  
	       }
	       if(index == 2){
	    	   Intent it = new Intent(PersonalCenterActivity.this,ReplyAndThemeListActivity.class);
	    	   mBundle = new Bundle();
	    	   if(transId == null){
	    		   mBundle.putString("uid", loginUser.userid);
	    	    }else{
	    	    	mBundle.putString("uid", transId);
	    	    }
	    	   mBundle.putInt("type", 2);
	    	   it.putExtras(mBundle);
	    	   startActivity(it);
	    	
	       }
	       if(index == 3){
	    	    Intent it = new Intent(PersonalCenterActivity.this,HomeworkPostListActivity.class);
	    	    mBundle = new Bundle();
	    	    if(transId == null){
	    	    	mBundle.putString("uid", loginUser.userid);
	    	    }else{
	    		    mBundle.putString("uid", transId);
	    	    }
	    	    it.putExtras(mBundle);
	    	    startActivity(it);
	       }
	}
	/**
	 * "0" and "4" show the follow image and make the button clickable; every other code disables
	 * clicks. "2" and "3" then pick their own image, while other codes keep the current
	 * background.
	 */
	private  void setFollowButtonImage(){
		if(relation.equalsIgnoreCase("0") || relation.equalsIgnoreCase("4")){
			followBtn.setBackgroundResource(R.drawable.follow);
			followBtn.setClickable(true);
		}else{
			followBtn.setClickable(false);
		}			
		if(relation.equalsIgnoreCase("2")){ 			
			followBtn.setBackgroundResource(R.drawable.follow_yj);	
		}
		if(relation.equalsIgnoreCase("3")){
			followBtn.setBackgroundResource(R.drawable.follow_xh);
		}
	}
	/**
	 * Rereads the account, which may have changed since onCreate. With transId null and userid 7
	 * the URL ends in "7/loginid/7". Without an account it is persion_inf_url followed by transId
	 * only.
	 */
	private void  startComm(){
		try {
			loginUser = DataSingleton.getInstance(getApplication()).getAccount(getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url ;
	    CommTask task = new CommTask();	
	    if(loginUser != null){
	    	if(transId == null || transId.equalsIgnoreCase(loginUser.userid)){
	    		 url = CommToolkit.persion_inf_url + loginUser.userid + "/loginid/" + loginUser.userid;
	    	}else{
	    		 url = CommToolkit.persion_inf_url + transId + "/loginid/" + loginUser.userid;
	    	}
	    }else{
	    	 url = CommToolkit.persion_inf_url + transId;		    		 
	    }
	    task.commAsyncGet(getApplicationContext(), 100, url,"");
	    // Started after the request is queued; CommTask.handleMessage stops it for any reply.
	    startLoading();
	}
	/**
	 * Requires personalInfo to be set, which happens only in the code-100 branch of CommTask.
	 */
	private void setDataForViews(){
		// The image thread starts only for a non-empty img string, so a missing avatar keeps the
		// layout's default image.
		if(personalInfo.img != null && personalInfo.img.length()>0){
			getHeadImage(personalInfo.img);
		}
		 score.setText("积分 " + personalInfo.scores);
		 prestige.setText("威望 " + personalInfo.prestige);
		 money.setText("金钱 " + personalInfo.money);
		 name.setText(personalInfo.nickname);
		 level.setText(personalInfo.level);
		 posts.setText(personalInfo.posts + "条回帖");
		 themes.setText(personalInfo.themes + "条主帖");
		 zuoyes.setText(personalInfo.zuoyes+"条作业帖");
		 setFollowButtonImage();
		 setNoticebutton();
	}
	private class CommTask extends CommToolkit{
		public boolean handleMessage(Message msg) {
			// The indicator is stopped before checking the result, so failed replies also clear
			// it.
			PersonalCenterActivity.this.stopLoading();
			// Only what == 1 is handled; the 100 and 200 branches match the codes given to
			// commAsyncGet in startComm and in the follow button.
			if(msg.what == 1){
				if(getLocationType() == 100){
					String result = msg.getData().getString("result");
					PersonalInfo perInfo = new PersonalInfo();			
					perInfo.paserPersonInfo(result);
					personalInfo = perInfo;
					// Copied into the field so that a later follow reply can replace it without
					// parsing the profile again.
					relation = personalInfo.relation;
					setDataForViews();					
				}
				if(getLocationType() == 200){
					String result = msg.getData().getString("result");
					try {
						JSONObject obj = new JSONObject(result);
						// The relation is updated only when status is "1", while the server's msg
						// is shown as a toast in both cases.
						if(obj.getString("status").equalsIgnoreCase("1")){
						   relation = obj.getString("relation");
						   setFollowButtonImage();
						}
						Toast.makeText(PersonalCenterActivity.this.getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}		
			return false;
		}		
	}
	private void getHeadImage(String url){	
		// Stored in a field because the runnable reads the URL from here rather than taking a
		// parameter.
		headURL = url;
		if(headURL != null && headURL.length()>0){
		   new Thread(new updateIconRunnable()).start();
		}
	}
	private class updateIconRunnable implements Runnable{
	    /**
	     * Successful results are posted with what = 10; failures also post an empty message with
	     * what = 20.
	     */
	    private int mThreadId = 10;
		public void run() {
			Message msg = new Message();
		    msg.what  = mThreadId;
		    // On failure this is null, so the message still goes out but mHandler skips it.
		    msg.obj = loadImageFromNetWork();		    
		    mHandler.sendMessage(msg);  
		}
	    private Bitmap loadImageFromNetWork(){
	    	Bitmap bm = null;
	    	try {
			      URL url = new URL(headURL);
			      URLConnection conn = url.openConnection();
			      InputStream is = conn.getInputStream();
			      bm = BitmapFactory.decodeStream(is);	 
			      is.close();
	    	} catch (MalformedURLException e) {
	    		  e.printStackTrace();		         
	    		  mHandler.sendEmptyMessage(mThreadId+10);
	    	 } catch (IOException e) {
		    	  mHandler.sendEmptyMessage(mThreadId+10);
		          e.printStackTrace();
	    	 }  
			return bm;	
	     }		
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		  
		    super.onActivityResult(requestCode, resultCode, data);
		    if(resultCode == 300){
		    	// Reloads only when the returned extras carry isneed = true.
		    	isneed = data.getExtras().getBoolean("isneed");
		    	if(isneed){
		    	    startComm();
		    	 }
		     }
	 }
	 private void setNoticebutton(){
				sp.getBoolean("hasSeenNotice", false);  				  
					// The notice count is parsed as an integer. A value like "3" for a signed-in
					// user shows the badge with text "3", while "0" or having no account hides it.
					if(Integer.valueOf(personalInfo.notice) != 0 && loginUser != null){			
						linear_notice.setVisibility(View.VISIBLE);					
						noticeText.setVisibility(View.VISIBLE);					
						noticeText.setText(personalInfo.notice);
					}else{
						linear_notice.setVisibility(View.GONE);					
						noticeText.setVisibility(View.GONE);	
					}
			 }	

	public void onLoginSuccess() {	}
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
