/*
 * Holds one shared instance with the signed-in user's profile, the province and news-column lookup
 * tables, a homework list manager and a cached device id. getInstance(ctx) builds the instance
 * once and sets up the homework manager with the application context. The no-argument getInstance
 * returns whatever exists, so it returns null before the first call and after Destruct. Account
 * data is never kept only in memory: getAccount rereads every field from the config store on each
 * call, and setAccount and removeAccount write through to that store, so the stored "logged" flag
 * decides what getAccount returns.
 */
package com.android.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quanevan.datamanagers.ConfigManager;
import com.quanevan.datamanagers.HomeworkListManager;
import com.selvador.interfaces.LoginUser;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data singleton class.
 *
 */
public class DataSingleton {
    /**
     * Set by getInstance(Context) and cleared by Destruct.
     */
    private static DataSingleton instance = null;
    /**
     * Last account built by getAccount; while the logged flag stays true the same object is
     * refilled rather than replaced.
     */
    private LoginUser mAccount;
    /**
     * Created on first use by getAccount, setAccount or removeAccount, with whatever context that
     * call receives, and kept afterwards.
     */
    private ConfigManager cfgManager;
    private static final String mPrefName = "CSPref";
    /**
     * Province id to name, filled by parseProvinces; a TreeMap, so iteration runs in ascending id
     * order.
     */
    public TreeMap<Integer,String> mProvinces = new TreeMap<Integer,String>();
    /**
     * News column id to column name, filled by parseProvincesNewsTab and also ordered by id.
     */
    public TreeMap<Integer,String> mProvincesNewsTab = new TreeMap<Integer,String>();
    /**
     * Cached device id; getIMEI asks the telephony service only while this is null or still holds
     * its initial value.
     */
    private String deviceID = "";
    
    //作业manager
    public HomeworkListManager          homeMgr = new HomeworkListManager();


    /**
     * Get DataSingleton object.
     * 
     * @return DataSingleton class
     */
    public static DataSingleton getInstance(Context ctx) throws Exception{
        if (instance == null) {
            // The application context is used rather than the caller's, because the instance
            // outlives any single screen.
            instance = new DataSingleton(ctx.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Returns null until getInstance(Context) has run, and again after Destruct; code that may run
     * first needs the Context overload.
     */
    public static DataSingleton getInstance() {
    	return instance;
    }

    private DataSingleton(Context ctx) throws Exception{
    	// An exception from the homework manager's setup propagates out of getInstance(Context)
    	// and leaves instance null, so the next call tries again.
    	homeMgr.Initialize(ctx);
    }

    /**
     * Destruct DataSingleton object.
     *  
     */    
    public void Destruct() {
    	// Releases the homework manager and drops both references; the next getInstance(Context)
    	// builds a fresh instance, while references callers still hold see homeMgr as null.
    	homeMgr.Destruct();
    	homeMgr= null;
    	
        instance = null;
    }
    /**
     * Get login account.
     * 
     * @return LoginUser class
     */
    public LoginUser getAccount(Context ctx) {
        if (cfgManager == null) {
            cfgManager = new ConfigManager(ctx, mPrefName);
        }
        // The flag written by setAccount and removeAccount decides the result: false returns null
        // and forgets the cached account, true refills it from the store.
        boolean logged = cfgManager.getBoolean("logged", false);
        Log.e("test____test", "testtestresult"+logged);
        if (!logged) {
            mAccount = null;
        } else {
            if (mAccount == null) {
                mAccount = new LoginUser();
            }
            // Each field is read from the key of the same name, with a default when the key is
            // absent, so a profile stored with missing keys still yields a non-null object.
            mAccount.code = cfgManager.getString("code", "");
            mAccount.username = cfgManager.getString("username", "");
            mAccount.userid = cfgManager.getString("userid", "");
            mAccount.province = cfgManager.getString("province", "");
            mAccount.city = cfgManager.getString("city", "");
            mAccount.nickname = cfgManager.getString("nickname", "");
            mAccount.sex = cfgManager.getString("sex", "");
            mAccount.avatar = cfgManager.getString("avatar", "");
            mAccount.userkey = cfgManager.getString("userkey", "");
            mAccount.email = cfgManager.getString("email", "");
            mAccount.birthday = cfgManager.getString("birthday", "");
            mAccount.br_secret_type = cfgManager.getString("br_secret_type", "");
           
        }
        return mAccount;
    }
    /**
     * Store login account.
     * 
     * @parameter account
     */
    public void setAccount(Context ctx, LoginUser acc) {
        Log.e("dddddd", "testsave_action");
        if (cfgManager == null) {
            cfgManager = new ConfigManager(ctx, mPrefName);
        }
        // A non-null account sets logged to true and writes each of its twelve fields under its
        // own key; null takes the else branch, which writes the same values as removeAccount.
        if (acc != null) {
            cfgManager.setFieldValue("logged", true);
            cfgManager.setFieldValue("code", acc.code);
            cfgManager.setFieldValue("username", acc.username);
            cfgManager.setFieldValue("userid", acc.userid);
            cfgManager.setFieldValue("province", acc.province);
            cfgManager.setFieldValue("city", acc.city);
            cfgManager.setFieldValue("nickname", acc.nickname);
            cfgManager.setFieldValue("sex", acc.sex);
            cfgManager.setFieldValue("avatar", acc.avatar);
            cfgManager.setFieldValue("userkey", acc.userkey);
            cfgManager.setFieldValue("email", acc.email);
            cfgManager.setFieldValue("birthday", acc.birthday);
            cfgManager.setFieldValue("br_secret_type", acc.br_secret_type);
           
            
        } else {
            // Every key is cleared along with the flag, so old profile values do not stay in the
            // store.
            cfgManager.setFieldValue("logged", false);
            cfgManager.setFieldValue("code", "");
            cfgManager.setFieldValue("username", "");
            cfgManager.setFieldValue("userid", "");
            cfgManager.setFieldValue("province","");
            cfgManager.setFieldValue("city", "");
            cfgManager.setFieldValue("nickname", "");
            cfgManager.setFieldValue("sex","");
            cfgManager.setFieldValue("avatar","");
            cfgManager.setFieldValue("userkey", "");
            cfgManager.setFieldValue("email", "");
            cfgManager.setFieldValue("birthday", "");
            cfgManager.setFieldValue("br_secret_type", "");
           
        }
    }
    /**
     * remove all data about this account
     */
    public void removeAccount(Context ctx) {
    	Log.e("remove_action", "testremove");
    	if (cfgManager == null) {
            cfgManager = new ConfigManager(ctx, mPrefName);
        }
    	// The next getAccount call after this returns null.
    	cfgManager.setFieldValue("logged", false);
        cfgManager.setFieldValue("code", "");
        cfgManager.setFieldValue("username", "");
        cfgManager.setFieldValue("userid", "");
        cfgManager.setFieldValue("province","");
        cfgManager.setFieldValue("city", "");
        cfgManager.setFieldValue("nickname", "");
        cfgManager.setFieldValue("sex","");
        cfgManager.setFieldValue("avatar","");
        cfgManager.setFieldValue("userkey", "");
        cfgManager.setFieldValue("email", "");
        cfgManager.setFieldValue("birthday", "");
        cfgManager.setFieldValue("br_secret_type", "");
        Log.e("remove_action", "testremove");
    }

    /**
     * 解析省份。
     * 
     * @param data
     *            省份内容
     * @throws Exception
     */
    public void parseProvinces(String data) throws Exception {
        // Clearing first means the map holds only the latest list; if parsing fails part way, the
        // entries added before the failure remain.
        mProvinces.clear();
        JSONArray array = new JSONArray(data);
        int length = array.length();
        for (int i = 0; i < length; ++i) {
            JSONObject o = array.getJSONObject(i);
            // Each element must be an object with an integer "id" and a string "province", and a
            // missing key throws. A repeated id keeps the last name:
            // [{"id":1,"province":"A"},{"id":1,"province":"B"}] leaves 1 mapped to B.
            int id = o.getInt("id");
            String name =o.getString("province");
            mProvinces.put(id, name);
        }
    }
    
    /**
     * 解析新闻栏目分类。
     * 
     * @param data
     *            新闻栏目分类内容
     * @throws Exception
     */
    public void parseProvincesNewsTab(String data) throws Exception {
    	// Works the same way as parseProvinces but reads the "columnname" key, with the same rules
    	// for partial failure and duplicate ids.
    	mProvincesNewsTab.clear();
        JSONArray array = new JSONArray(data);
        int length = array.length();
        for (int i = 0; i < length; ++i) {
            JSONObject o = array.getJSONObject(i);
            int id = o.getInt("id");
            String name =o.getString("columnname");
            mProvincesNewsTab.put(id, name);
        }
    }
    
    /**
     * 获取IMEI。
     * 
     * @return IMEI
     */
    public String getIMEI(Context ctx) {
    	// Only a call with no cached value queries TelephonyManager, and later calls return the
    	// cache; if the service returns null, the next call queries it again.
    	if (deviceID == null || deviceID == "") {
    	    TelephonyManager tm = (TelephonyManager) ctx
    	            .getSystemService(Context.TELEPHONY_SERVICE);
    	    deviceID = tm.getDeviceId();
    	}
    	
        return deviceID;
    }
}
