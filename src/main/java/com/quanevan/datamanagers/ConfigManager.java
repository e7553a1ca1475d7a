/*
 * Reads and writes typed values in one private SharedPreferences file named at construction. Each
 * call reopens the file by name, and each setter commits its single change synchronously before
 * returning.
 */
package com.quanevan.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置管理器， 对系统配置信息保存读取使用
 */
public class ConfigManager {
	/**
	 * Used as the SharedPreferences file name on every call.
	 */
	private String prefName ;//配置文档名称
	private Context mCtx ;
	
	public ConfigManager(Context ctx ,String pName){   
		// This check runs only when Java assertions are enabled.
		assert(ctx!=null);
		prefName = pName;
		mCtx = ctx ;
	}
	
	
	/**
	 * Set the boolean preference value
	 */
	public void setFieldValue(String fieldname , boolean bval ) {
			SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			// commit() writes synchronously and returns whether it succeeded; that result is
			// ignored here.
			sp.edit().putBoolean(fieldname, bval).commit();
	}
	
	public boolean getBoolean(String fieldname ,boolean def ){
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getBoolean(fieldname, def);
	}
 
	/**
	 *  Set the text based preference values
	 */
    public void setFieldValue(String fieldname, String sval) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		sp.edit().putString(fieldname, sval).commit();
	}
    
    public String getString(String fieldname ,String def ){
    	SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	return sp.getString(fieldname, def);
    }
    
    public void setFieldValue(String fieldname, long lval) {
    	SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		sp.edit().putLong(fieldname, lval).commit();
	}
    
    public long getLong(String fieldname ,long def ){
    	SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	return sp.getLong(fieldname, def);
    }
    
    //stored as float
    public void setFieldValue(String fieldname, double dval) {
    	SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// The double is narrowed to float, so precision is lost; 1.0000000001 is stored and read
		// back as 1.0.
		sp.edit().putFloat(fieldname, (float) dval).commit();
	}
    
    /**
     * Reads keys written by the double setter; reading the same key with getLong or getString
     * throws ClassCastException, since SharedPreferences keeps it as a float.
     */
    public float getFloat(String fieldname ,float def ){
    	SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	return sp.getFloat(fieldname, def);
    }
}
