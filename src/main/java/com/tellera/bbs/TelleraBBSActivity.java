/*
 * Base activity for the app's screens: it hides the title bar when created, shows and hides a
 * progress bar that it inflates once over the window, and when stopped checks whether the app's
 * process is still in the foreground. If the process is not in the foreground, it calls
 * MainActivity.setReloadLeftInf(true). Every subclass shares the static image cache and isEnd
 * flag, and must implement onLoginSuccess.
 */
package com.tellera.bbs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.http.bbs.ImageFileCache;

import java.util.List;

public abstract class TelleraBBSActivity extends Activity{

	protected static final int DIALOG_WELCOME_KW = 10000; 

	protected static final int DIALOG_ATTENTION_KW = 10001; 

	protected static final int DIALOG_LOADING_KW = 10002;

	protected static final int DIALOG_REGISTER_KW = 10003;

	protected static final int DIALOG_LOGIN_OUT_KW = 10004;
	
	public ProgressBar progressBar;

	public View dialog = null;

	public static ImageFileCache fileCache = new ImageFileCache();
	
	public static boolean isEnd=false;

	public abstract void onLoginSuccess();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before any content is added, so subclasses should
		// call setContentView only after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}	

	public void startLoading() {
		// The layout is inflated only on the first call and reused afterwards, so repeated calls
		// do not stack overlays.
		if (dialog == null) {
			LayoutInflater mInflater = getLayoutInflater();
			// Because the decor view is passed as root, the layout is attached to it and the decor
			// view itself is returned; findViewById then searches the whole window for prog_bar.
			dialog = mInflater.inflate(R.layout.progress_bar, (ViewGroup) getWindow().getDecorView());
			progressBar = (ProgressBar)dialog.findViewById(R.id.prog_bar);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	public void stopLoading() {

		// Before the first startLoading, progressBar is still null, so this guard makes the call
		// do nothing.
		if(dialog != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e("main", "statusonStop"+isAppOnForeground());
		// onStop also runs when switching between this app's own activities; the flag is set only
		// when the process has lost foreground importance.
		if(isAppOnForeground()==false)
		{
			MainActivity.setReloadLeftInf(true);
		}
	}

	

	public boolean isAppOnForeground() {

		// Checks whether this app's process is running in the foreground.

		boolean isForeground = false;  

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(  

				Context.ACTIVITY_SERVICE);  

		String packageName = getApplicationContext().getPackageName();  

		List<RunningAppProcessInfo> appProcesses = activityManager  

				.getRunningAppProcesses();  

		// getRunningAppProcesses may return null, which is treated as not foreground.
		if (appProcesses == null)  

			return isForeground;  

		// Only the process named exactly after the package counts, and it must have foreground
		// importance.
		for (RunningAppProcessInfo appProcess : appProcesses) {  

			// The name of the process that this object is associated with.  

			if (appProcess.processName.equals(packageName)  

					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  

				isForeground = true;  
				break;

			}  

		}
		return isForeground;
	}  
}
