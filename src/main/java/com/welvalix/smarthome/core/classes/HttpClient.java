/*
 * Posts JSON requests to one configured service URL, passing request values and response bodies
 * through the native cipher in Common. A static cookie store carries the session across every
 * instance and call. execWebMethod returns the decrypted response only when its Result is 1; on
 * -100 it logs in again with the stored credentials and retries once. login and relogin use the
 * same path and hand the member data to MyApplication on success.
 */
package com.welvalix.smarthome.core.classes;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClient {
    private static final int CLIENT_CONNECTION_TIMEOUT = 10 * 1000;
    private static final int CLIENT_SO_TIMEOUT = 10 * 1000;
    private static final int SESSION_TIMEOUT = 60;
    /**
     * Shared by all calls: the first call adopts the new client's empty store, and later calls
     * reuse it.
     */
    private static CookieStore mCookieStore = null;
    public static CookieStore getCookie() {return mCookieStore;}
    /**
     * Must be set before any call, because every POST goes to this URL.
     */
    public static String serviceUrl = "";

    public JSONObject execWebMethod(int methodId,Object methodParam) {
        return execWebMethod(this, methodId,methodParam, true);
    }

    public static JSONObject execWebMethod(HttpClient owner, int methodId, Object methodParam, boolean retryLogin) {
        JSONObject ret = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT,
                CLIENT_CONNECTION_TIMEOUT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                CLIENT_SO_TIMEOUT);
        if (mCookieStore != null) {
            httpClient.setCookieStore(mCookieStore);
        } else {
            mCookieStore = httpClient.getCookieStore();
        }

        HttpPost httpPost = new HttpPost(serviceUrl);
        httpPost.setHeader("Accept", "application/json");
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", methodId);
            if (methodParam == null) {
                obj.put("value", "");
            } else {
                // Only a non-null param is encrypted, from its toString form; null sends an empty
                // value.
                obj.put("value", Common.JNIEncrypt(methodParam.toString()));
            }
            StringEntity s = new StringEntity(obj.toString(), "utf8");
            httpPost.setEntity(s);

            HttpResponse resp = httpClient.execute(httpPost);
            int code = resp.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                // Keeps the store after a 200 so that cookies set in this response reach the next
                // call.
                mCookieStore = httpClient.getCookieStore();
                String body = EntityUtils.toString(resp.getEntity());
                // The response body is a JSON wrapper whose "d" field holds the encrypted payload.
                body = new JSONObject(body).getString("d");
                body = Common.JNIDecrypt(body);
                obj = new JSONObject(body);
                code = obj.getInt("Result");
                if (code == 1) {
                    ret = obj;
                } else if (code == -100 && retryLogin) {
                    // session expired: log in again and retry once
                    if (owner.relogin()) {
                        // Passing false stops a second expiry from starting another login.
                        ret = execWebMethod(owner, methodId,methodParam, false);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Each call builds its own client and shuts it down, so only the cookie store outlives
            // the call.
            httpClient.getConnectionManager().shutdown();
        }
        // Null covers a non-200 status, a Result other than 1, a failed retry and any exception,
        // including a 10-second connect or read timeout.
        return ret;
    }

    public boolean relogin() {
        boolean ret = false;
        // With no stored login name it reports failure without calling the server.
        if (MyApplication.mLoginName.length() > 0) {
            ret = (login(MyApplication.mLoginName, MyApplication.mPassword) == 1);
        }
        return ret;
    }

    /**
     * Returns 1 on success, 2 when the response's Data is JSON null, and 0 when the call fails or
     * throws.
     */
    public int login(String loginName, String password) {
        int ret = 0;
        try {
            JSONObject obj = new JSONObject();
            obj.put("loginname", loginName);
            obj.put("password", password);
            obj.put("Language", Common.getLanguage());
            obj.put("CustomerID", MyApplication.mCustomerId);
            obj.put("type", MyApplication.mDeviceType);
            obj.put("token", "");
            // Retry is off, so a -100 during login cannot recurse into relogin.
            JSONObject res = execWebMethod(this, 21001, obj, false);
            if (res != null) {
                // org.json's NULL equals null, so this checks for a JSON null in Data.
                if (res.get("Data").equals(null)) {
                    ret = 2;
                } else {
                    MyApplication.setMember(res.getJSONObject("Data"), password);
                    ret = 1;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
