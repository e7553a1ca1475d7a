/*
 * Builds the forum's endpoint URLs from one host and a version path segment, runs HTTP GET and
 * POST requests off the UI thread with AsyncTask, and hands each outcome to the subclass's
 * handleMessage. The result is a Message with what=1 and a "result" string, or what=0 and an
 * "error" string. Callers set locationType and lastType before starting a GET task. The task
 * copies both values when it is constructed and writes them back just before the callback, so the
 * handler reads the values for its own request. getBaseUrl and MD5 produce a time-and-random
 * signature string.
 */
package com.http.bbs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Subclasses implement handleMessage. It is called on the UI thread from onPostExecute.
 */
public abstract class CommToolkit implements Handler.Callback {

    public static final int     URL_TYPE_NEWS_YUANCHUANG = 0;

    /**
     * The static fields are initialised once, in textual order, when the class loads. Reassigning
     * versionStr or ADDRESS_IP later does not change URLs already built from them.
     */
    static public String       versionStr      = "/t/android/";                // 版本号
    /**
     * The host comes from the system property "bbs.address" when it is set, otherwise from the
     * default given here.
     */
    static public String        ADDRESS_IP      = System.getProperty("bbs.address", "https://www.bbs-host.example");   // 正式服

    public static String       hot_url = ADDRESS_IP + "/bbs2/hot"+versionStr;
    public static String       zuoyelistUrl = ADDRESS_IP + "/bbs2/zuoyelist"+versionStr;
    public static String       naviUrl = ADDRESS_IP + "/bbs2/nav"+versionStr;
    public static String       fourmBlockUrl = ADDRESS_IP + "/bbs2/block"+versionStr;
    public static String       loginUrl = ADDRESS_IP + "/mobile/login"+versionStr;
    public static String       registerUrl = ADDRESS_IP + "/mobile/register"+versionStr;
    /**
     * URLs ending in "uid/" or "page/" expect the caller to append the id. For example,
     * commAsyncGet(ctx, t, persion_inf_url, "42") requests ADDRESS_IP +
     * "/bbs2/usercenter/t/android/uid/42".
     */
    public static String       persion_inf_url = ADDRESS_IP + "/bbs2/usercenter"+versionStr+"uid/";
    public static String       reply_post_url = ADDRESS_IP + "/bbs2/mypost"+versionStr+"uid/";
    public static String       theme_post_url= ADDRESS_IP + "/bbs2/mytheme"+versionStr+"uid/";
    public static String       zuoye_post_url=ADDRESS_IP + "/bbs2/myzuoye"+versionStr+"uid/";
    public static String       follow_url= ADDRESS_IP + "/bbs2/follow"+versionStr+"uid/";
    public static String       message_list_url= ADDRESS_IP + "/bbs2/letter"+versionStr+"page/";
    public static String       message_content_url=ADDRESS_IP + "/bbs2/letterto"+versionStr+"uid/";
    public static String       message_send_url=ADDRESS_IP + "/bbs2/letteradd"+versionStr;
    public static String       notice_list_url=ADDRESS_IP + "/bbs2/mynotice"+versionStr;
    public static String       left_list_url=ADDRESS_IP + "/bbs2/leftdata"+versionStr;
    public static String       privacy_set_url=ADDRESS_IP + "/bbs2/privacyset"+versionStr;
    public static String       privacy_get_url=ADDRESS_IP + "/bbs2/privacy"+versionStr;
    public static String       feedback_url=ADDRESS_IP + "/bbs2/advise"+versionStr;
    public static String       friend_url=ADDRESS_IP + "/bbs2/software"+versionStr;
    public static String       sinaBlog_url="http://e.weibo.com/forumaccount";
    public static String       quit_url=ADDRESS_IP+"/mobile/logout"+versionStr;
    public static String       save_userinfo_url=ADDRESS_IP+"/bbs2/saveuserinfo"+versionStr;
    public static String       reply_the_post_url=ADDRESS_IP+"/bbs2/reply/"+versionStr;
    public static String       startappuserurl = ADDRESS_IP+"/mobile/initializa" +versionStr;
    /**
     * The "lz/1" segment is fixed here, and the thread id is appended after "tid/".
     */
    public static String       onlyHostURL=ADDRESS_IP+"/bbs2/postlist"+versionStr+"lz/1/tid/";
    public static String       jumpPageURL=ADDRESS_IP+"/bbs2/postlist"+versionStr;
 /**
  * 版块主题排序
  */
    public static String       themeorderURL=ADDRESS_IP+"/bbs2/Themeorder"+versionStr+"fid/";
    public static String       send_post_url=ADDRESS_IP+"/bbs2/post"+versionStr;
    public static String       subject_url=ADDRESS_IP+"/bbs2/threadtype"+versionStr+"fid/";

    public static String        app_type        = "13";                         // app类型
    public static String           ActLogin            = "login"; 

    /**
     * Secondary type set only by the five-argument commAsyncGet and by MyGetTask's restore step.
     */
    private int                 lastType;
    private int                 locationType    =URL_TYPE_NEWS_YUANCHUANG;

    /**
     * Blocking GET to urlString, so it must run on a background thread. EntityUtils decodes the
     * body with the charset from the response headers, or with the HttpClient default when none is
     * given.
     */
    private static String commHTTPPostBlock(String urlString, Hashtable<String, String> params)
                                                                                               throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet postMethod = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(postMethod);// 执行GET方法
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        } finally {
            // EntityUtils.toString has already consumed the body before finally runs, so shutting
            // down the per-call client here loses nothing.
            httpClient.getConnectionManager().shutdown();
        }

    }

    /**
     * 此方法不考虑未知编码
     * 
     * @param urlString
     * @param name
     * @param fromNumber
     * @param params
     * @return
     * @throws Exception
     */
    private static String commHTTPPostBlock(String urlString, String name, String fromNumber,
                                            Hashtable<String, String> params) throws Exception {

        // A fresh client is made for each call and shut down in the finally block below.
        AbstractHttpClient httpClient = new DefaultHttpClient();

        HttpPost postMethod = new HttpPost(urlString);
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // With null params no entity is attached, so the POST goes out with an empty body.
        if (params != null) {
            Enumeration<String> keys = params.keys();
            while (keys.hasMoreElements()) {
                String k = keys.nextElement();
                String v = params.get(k);
                formparams.add(new BasicNameValuePair(k, v));
            }
            // Pairs are form-url-encoded as UTF-8. Their order follows Hashtable enumeration, not
            // insertion order.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
            postMethod.setEntity(entity);
        }

        try {
            HttpResponse response = httpClient.execute(postMethod);// 执行POST方法

            return EntityUtils.toString(response.getEntity());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * 生成签名串：时间_签名_随机串
     */
    public static String getBaseUrl() {
        String pre = "SIGN_KEY_PLACEHOLDER";
        //当前时间毫秒
        int now = (int) System.currentTimeMillis();
        Log.e("time_____", "date" + now);
        //取后4位
        String time = String.valueOf(now);
        // now is currentTimeMillis cut to 32 bits, so it can be negative. Its last four characters
        // become time, e.g. -1234567890 gives "7890". Strings of four characters or fewer fall
        // back to "1314".
        int len = time.length();
        if (len > 4)
            time = time.substring(len - 4, len);
        else
            time = "1314";
        //生产随机8位字符串
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        String rand = "";
        // Math.random()*36 lies in [0,36), so num runs 0..35 and substring(num, num+1) always
        // picks one valid character.
        for (int i = 0; i < 8; i++) {
            int num = (int) (Math.random() * chars.length());
            rand += chars.substring(num, num + 1);
        }

        // Two hash rounds: h1 = MD5(pre+rand), then h2 = MD5(pre+h1+time). The result is
        // time_h2_rand, e.g. "7890_<32 hex chars>_k3p0a9zq", so the receiver can recompute h2 from
        // the time and rand it is given.
        String randstr = pre + rand;
        randstr = MD5(randstr);
        randstr = pre + randstr + time;
        randstr = MD5(randstr);
        randstr = time + "_" + randstr + "_" + rand;
        return randstr;

    }

    /**
     * Returns 32 lowercase hex characters, or "" if no MD5 provider exists.
     */
    public static String MD5(String info) {
        byte[] buffer;
        MessageDigest ms;
        try {
            ms = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] msg = info.toCharArray();
        buffer = new byte[msg.length];
        // Each char is cast to byte, keeping only its low 8 bits. ASCII input hashes as expected,
        // but characters above 0xFF lose their high bits.
        for (int i = 0; i < msg.length; i++) {
            buffer[i] = (byte) msg[i];
        }
        byte[] digest = ms.digest(buffer);
        StringBuffer miyao = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            int digestIntValue = digest[i] & 0xff;
            // Pads single-digit bytes, e.g. 0x0a becomes "0a" rather than "a".
            if (digestIntValue < 0x10) {
                miyao.append("0");
            }
            miyao.append(Integer.toHexString(digestIntValue));
        }
        return miyao.toString();
    }

    public void commAsyncGet(Context ctx, int typeLoc, String _baseUrl, String pagramUrl) {
        // This must run before new MyGetTask(), because the task's field initialisers read
        // locationType at construction.
        setLocationType(typeLoc);
        String urls = _baseUrl + pagramUrl;
        Log.e("get_url", urls);
        MyGetTask task = new MyGetTask();
        task.execute(urls);
    }

    public void commAsyncGet(Context ctx, int typeLoc, int last, String _baseUrl, String pagramUrl) {
        setLocationType(typeLoc);
        // lastType is set before the task is built, so the task captures it along with
        // locationType.
        setLastType(last);
        String urls = _baseUrl + pagramUrl;
        Log.e("get_url", urls);
        MyGetTask task = new MyGetTask();
        task.execute(urls);
    }

    /**
     * @param ctx
     * @param _url
     *            动态请求地址
     * @param paraments
     * @param typeLoc
     */
    public void commAsyncGet(Context ctx, String _url, Hashtable<String, String> paraments, int typeLoc) {
        // The URL is requested as given. lastType is not set here, so the task carries whatever
        // value it last held.
        setLocationType(typeLoc);
        MyGetTask task = new MyGetTask();
        task.execute(_url);
    }
    
    /**
     * MyPostTask neither copies nor restores the type and puts no "type" key in the bundle, so
     * handleMessage sees whatever locationType holds when the response arrives.
     */
    public void commAsyncPostParams(Context ctx, int typeLoc, String _baseUrl, String otherUrl,
            Hashtable<String, String> params) {
        setLocationType(typeLoc);
        String urls = _baseUrl + otherUrl;
        Log.e("ini_get_url", urls);

        MyPostTask task = new MyPostTask();
        task.setParams(params);
        task.execute(urls);
    }

    /**
     * POST请求 commAsyncPostParams(参数要传)
     * 
     * @param ctx
     * @param _url
     *            （动态请求地址）
     * @param params
     */
    public void commAsyncPostParams(Context ctx, String _url, Hashtable<String, String> params) {

        // locationType is left unchanged by this overload.
        String urls=_url;
        Log.e("get_url", urls);

        MyPostTask task = new MyPostTask();
        task.setParams(params);
        task.execute(urls);
    }

    // 上传图片：未实现，不发送请求
    public void commAsyncPostImgParams(String urlString, Map<String, Object> params, byte[] image,
            String img) {
        MyPostTask task = new MyPostTask();
    }

    /**
     * retry travels as a string and is parsed in the task. Unparsable input falls back to 5
     * attempts.
     */
    public void commAsyncLogGet(Context ctx, String url, int retry) {
        MyLogGetTask task = new MyLogGetTask();
        task.execute(url, "" + retry);
    }

    private class MyGetTask extends AsyncTask<String, Integer, String> {
        // 发出请求时的类型，结果送回时还原(同一实例可能已发出新的请求)
        private int type = getLocationType();
        private int last = getLastType();

        /**
         * Exceptions are folded into an "Error:" + text string so onPostExecute can separate them
         * from bodies. A body that itself begins with "Error:" is also treated as a failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                s = commHTTPPostBlock(params[0], null);
            } catch (Exception e) {
                String error = e.toString();
                s = "Error:" + error;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            Bundle b = new Bundle();
            Message m = new Message();
            // Restoring the values before the callback lets the subclass's getters return this
            // request's values even if a later request has changed them.
            setLocationType(type);
            setLastType(last);
                if (result != null&&!result.startsWith("Error:" )) {
                    m.what = 1;
                    // Bare "1" and "0" bodies are wrapped as {"status":"1"} and {"status":"0"}, so
                    // handlers can parse every success as JSON.
                    if(result.equals("1")){
                        b.putString("result", "{\"status\":\"1\"}");
                    }
                    else if(result.equals("0")){
                        b.putString("result", "{\"status\":\"0\"}");
                    }else{
                        b.putString("result", result);
                    }
                    b.putString("type", "" + type);
                    
                    m.setData(b);
                } else {
                    // error
                    m.what = 0;
                    if (result != null && result.startsWith("Error:")) {
                        // substring(6) removes the six-character "Error:" prefix, e.g.
                        // "Error:java.net.UnknownHostException: ..." becomes
                        // "java.net.UnknownHostException: ...".
                        b.putString("error", result.substring(6));
                    } else {
                        // Reached only when result is null.
                        b.putString("error", "Unknown Error");
                    }
                    m.setData(b);
                }
                // handleMessage is called directly on the UI thread. The Message is never posted
                // to a Handler queue.
                CommToolkit.this.handleMessage(m);
        }
    }

    private class MyPostTask extends AsyncTask<String, Integer, String> {
        /**
         * Set through setParams before execute, then read on the background thread.
         */
        private Hashtable<String, String> mParams;

        public void setParams(Hashtable<String, String> params) {
            mParams = params;
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {
                String urlStr = params[0];
                // Calls the form-post overload, with its name and fromNumber arguments left empty.
                s = commHTTPPostBlock(urlStr, "", "", mParams);
            } catch (Exception e) {
                String error = e.toString();
                s = "Error:" + error;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            Bundle b = new Bundle();
            Message m = new Message();

                // Unlike MyGetTask, no "1"/"0" wrapping is done and no "type" key is added.
                if (result != null &&!result.startsWith("Error:") ) {
                    m.what = 1;
                    b.putString("result", result);
                    m.setData(b);
                } else {
                    // error
                    m.what = 0;
                    if (result != null && result.startsWith("Error:")) {
                        b.putString("error", result.substring(6));
                    } else {
                        b.putString("error", "Unknown Error");
                    }
                    m.setData(b);
                }
                CommToolkit.this.handleMessage(m);
        }
    }

    /**
     * 单独的Get线程
     */
    private class MyLogGetTask extends AsyncTask<String, Integer, String> {
        /**
         * Makes up to count attempts and returns the first successful body, with its lines joined
         * without line breaks. If every attempt fails, it returns the URL's last path segment
         * including the slash, e.g. ".../log/abc" gives "/abc". There is no onPostExecute, so this
         * value does not reach handleMessage.
         */
        @Override
        protected String doInBackground(String... params) {
            int count = 5;
            try {
                // A count of zero or less skips the loop and goes straight to the fallback value.
                count = Integer.parseInt(params[1]);
            } catch (Exception e) {

            }
            for (int i = 0; i < count; i++) {
                try {
                    String urlStr = params[0];
                    URL url;
                    url = new URL(urlStr);

                    URLConnection urlc = url.openConnection();
                    // A read stall beyond 10 s or a connect taking longer than 5 s throws, which
                    // counts as a failed attempt.
                    urlc.setReadTimeout(10000 /* milliseconds */);
                    urlc.setConnectTimeout(5000/* milliseconds */);
                    InputStream is = urlc.getInputStream();
                    // Decodes with the platform default charset.
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        buffer.append(line);
                    }
                    in.close();
                    return buffer.toString();
                } catch (Exception e) {

                }
            }

            return params[0].substring(params[0].lastIndexOf("/"), params[0].length());
        }
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    /**
     * Read back by the next MyGetTask constructed.
     */
    public void setLastType(int last) {
        this.lastType = last;
    }

    public int getLastType() {
        return this.lastType;
    }

}
