/*
 * Builds the request parameters for each account endpoint and posts them through BGHttp, with
 * every result delivered asynchronously to a BGSDKListener. The four login entry points (phone,
 * account and password, saved token, caller-supplied map) start from the device parameters and all
 * funnel into the private login method. That method turns a 200 response's data object into a
 * BGLoginInfo, saves the token, records the login history for non-token logins, sets the info on
 * BGSession and hands it to the caller under the key "info". The remaining requests post directly
 * and pass the raw response through, some after reporting it to BGCheckManager.
 */
package com.bg.sdk.login;

import com.bg.sdk.check.BGCheckManager;
import com.bg.sdk.common.BGCHParams;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGTimeHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BGLoginAction
{
    /**
     * Used both as a request parameter name and as the field read from login and registration
     * responses.
     */
    public static final String ACCOUNT = "account";

    public static final String TOKEN = "token";
    /**
     * Key of the user id read from login responses; the request-building methods write the same
     * "tx_id" literally.
     */
    public static final String USER_ID = "tx_id";
    
    /**
     * Only LOGIN_TYPE_TOKEN is ever compared, in login, where it suppresses saving the login
     * history; these values are not sent to the server.
     */
    private static final int LOGIN_TYPE_NORMAL = 2;
    private static final int LOGIN_TYPE_PHONE = 1;
    private static final int LOGIN_TYPE_TOKEN = 3;
    
    /**
     * 手机登录
     * 
     * @param phone
     * @param verifyCode
     * @param listener
     */
    public static void requestPhoneLogin(String phone, String verifyCode, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        
        // Phone logins record the phone number with an empty value in the login history.
        login("http://sdk.gamesdk.example/v2/user/phone", params, phone, "", LOGIN_TYPE_PHONE, listener);
    }
    
    /**
     * 账号登录
     * 
     * @param account
     * @param password 如需加密，加密是 2次MD5
     * @param listener
     */
    public static void requestLogin(String account, String password, boolean isMD5, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put(ACCOUNT, account);

        // When isMD5 is true the caller's password is taken as already hashed and is sent and
        // saved unchanged.
        String encryptedPassword = password;
        if (!isMD5)
        {
            // Otherwise the sent value is md5(md5(p) + p): the hex digest of the password is
            // concatenated with the plain password and hashed again.
            encryptedPassword = BGHttp.stringToMD5(BGHttp.stringToMD5(password) + password);
        }
        params.put("password", encryptedPassword);
        // bg_password always hashes the raw argument in the reverse order, md5(p + md5(p)),
        // whether or not isMD5 is set.
        params.put("bg_password", BGHttp.stringToMD5(password + BGHttp.stringToMD5(password)));

        // The hashed password, not the plain one, is what login stores in the history under the
        // account name.
        login("http://sdk.gamesdk.example/v2/user/login", params, account, encryptedPassword, LOGIN_TYPE_NORMAL, listener);
    }

    /**
     * token登录
     *
     * @param userId
     * @param token
     * @param listener
     */
    public static void requestTokenLogin(String userId, String token, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("token", token);
        params.put("tx_id", userId);

        // Token logins post to the same endpoint as account logins and differ only in parameters;
        // the empty save key and value go unused because login skips the history for this type.
        login("http://sdk.gamesdk.example/v2/user/login", params, "", "", LOGIN_TYPE_TOKEN, listener);
    }

    /**
     * cp 传入token登陆
     * @param map
     * @param listener
     */
    public static void chTokenLogin(Map<String, String> map, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        // Caller entries are added after the device parameters, so a key present in both takes the
        // caller's value.
        params.putAll(map);

        login("http://sdk.gamesdk.example/v2/user/login", params, "", "", LOGIN_TYPE_TOKEN, listener);

    }

    /**
     * saveKey and saveVal are written to the login history only on success and only for non-token
     * login types.
     */
    private static void login(String url, Map<String, String> params, String saveKey, String saveVal, int loginType, BGSDKListener listener)
    {
        BGHttp.post(url, params, true, new BGSDKListener()
        {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode)
            {
                // The code is compared as a string; anything other than "200" passes the
                // unmodified response to the listener.
                if (rspCode.equals("200"))
                {
                    // A 200 response must carry a JSONObject under "data"; optString turns absent
                    // fields into empty strings.
                    JSONObject data = (JSONObject) msg.get("data");
                    String authorizeCode = data.optString("token");
                    String userId = data.optString(USER_ID);
                    String account = data.optString(BGLoginAction.ACCOUNT);
                    String password = data.optString("password");
                    JSONObject extJson = data.optJSONObject("ext");
                    Map<String, Object> ext = new HashMap<>();
                    // Each entry of the optional ext object is copied into a plain map; an absent
                    // or empty ext leaves the map empty apart from cp_uid.
                    if (extJson != null && extJson.length() > 0)
                    {
                        String name;
                        Iterator<String> it = extJson.keys();
                        while (it.hasNext())
                        {
                            name = it.next();
                            ext.put(name, extJson.opt(name));
                        }
                    }
                    // cp_uid is always present in ext, as an empty string when the server omits
                    // it; BGLoginManager swaps in a non-empty value as the user id.
                    ext.put("cp_uid", data.optString("cp_uid"));
                    BGLoginInfo loginInfo = new BGLoginInfo();
                    loginInfo.setAuthorizeCode(authorizeCode);
                    loginInfo.setUserId(userId);
                    loginInfo.setAccount(account);
                    loginInfo.setPassword(password);
                    loginInfo.setExt(ext);
                    
                    // Only the exact value 1 marks a first login; a missing field reads as 0.
                    if (data.optInt("is_first_login") == 1)
                    {
                        loginInfo.setFirstLogin(true);
                    }
                    else
                    {
                        loginInfo.setFirstLogin(false);
                    }

                    // The token is saved under the returned user id for every login type, which is
                    // what the automatic token login in BGLoginManager reads back.
                    BGSPHelper.saveToken(userId, authorizeCode);
                    if (loginType != LOGIN_TYPE_TOKEN)
                    {
                        BGLoginInfoManager.saveLoginInfoHistory(saveKey, saveVal);
                    }

                    BGSession.setLoginInfo(loginInfo);

                    // On success the caller gets a new map holding only the BGLoginInfo under
                    // "info"; callers test that key to tell success from failure.
                    Map<String, Object> info = new HashMap<>();
                    info.put("info", loginInfo);
                    listener.onFinish(info, rspCode);
                }
                else
                {
                    // login fail, error info
                    listener.onFinish(msg, rspCode);
                }
                // The check report runs after the listener on both outcomes and always receives
                // the original response map.
                BGCheckManager.getInstance().confiure("登陆", "game_login", msg, rspCode);
            }
        });
    }
    
    /**
     * 用户注销
     *
     * @param userId
     * @param token
     * @param listener
     */
    public static void requestLoginOut(String userId, String token, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("tx_id", userId);
        params.put("token", token);
        BGHttp.post("http://sdk.gamesdk.example/v2/user/loginOut", params, true, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode) {
                // Logout reports first and then notifies the listener, the reverse of the order
                // used by login.
                BGCheckManager.getInstance().confiure("注销", "game_logout", msg, rspCode);
                listener.onFinish(msg, rspCode);
            }
        });

    }
    
    /**
     * 获取短信验证码
     * 
     * @param phone
     * @param listener
     */
    public static void requestSendCode(String phone, BGSDKListener listener)
    {
        // Unlike the other requests this one builds a fresh map without device parameters: just
        // the phone, the channel ad position and package ids, and the current time in seconds.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("ad_position_id", BGCHParams.getParams("TX_AD_POSITION_ID"));
        params.put("package_id", BGCHParams.getParams("TX_PACKAGE_ID"));
        params.put("event_time", String.valueOf(BGTimeHelper.getTimestampForSecond()));
        BGHttp.post("http://sdk.gamesdk.example/v2/verify/send", params, true, listener);
    }
    
    /**
     * 注册
     * 
     * @param listener
     */
    public static void requestNewAccount(BGSDKListener listener)
    {
        BGHttp.post("http://sdk.gamesdk.example/v2/user/fastAccount", BGParamsHelper.deviceParams(), true, new BGSDKListener()
        {
            @Override
            public void onFinish(Map<String, Object> msg, String rspCode)
            {
                if (rspCode.equals("200"))
                {
                    JSONObject data = (JSONObject) msg.get("data");
                    // On success the generated account and password are copied from data to the
                    // top level of the same response map, which both the listener and the check
                    // report then see.
                    msg.put(BGLoginAction.ACCOUNT, data.optString(BGLoginAction.ACCOUNT));
                    msg.put("password", data.optString("password"));
                }
                listener.onFinish(msg, rspCode);
                BGCheckManager.getInstance().confiure("注册", "game_register", msg, rspCode);
            }

        });
    }
    
    /**
     * 修改密码
     * @param account
     * @param verifyCode
     * @param newPwd 新密码 修改密码需要做2次MD5加密
     * @param listener
     */
    public static void requestAlterPassword(String account, String verifyCode, String newPwd, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("account", account);
        // The new password uses the same md5(md5(p) + p) form as an account login with isMD5
        // false.
        params.put("password", BGHttp.stringToMD5(BGHttp.stringToMD5(newPwd) + newPwd));
        params.put("verify_code", verifyCode);

        BGHttp.post("http://sdk.gamesdk.example/v2/user/modify", params, true, listener);
    }
    
    /**
     * 获取用户信息
     */
    public static void requestUserInfo(String userId, String token, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("tx_id", userId);
        params.put("token", token);

        // User info and real-name requests pass false as BGHttp.post's third argument, where the
        // other requests pass true.
        BGHttp.post("http://sdk.gamesdk.example/v2/user/getInfo", params, false, listener);
    }
    
    /**
     * 设置实名认证类型
     * 
     * @param type
     */
    public static void requestRealName(String type, BGSDKListener listener)
    {
        Map<String, String> params = BGParamsHelper.deviceParams();
        // Without a session login the request still goes out, carrying only the device parameters
        // and the type.
        if (BGSession.getLoginInfo() != null)
        {
            params.put("tx_id", BGSession.getLoginInfo().getUserId());
            params.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        }
        params.put("type", type);

        BGHttp.post("http://sdk.gamesdk.example/v2/util/realNameSwitch", params, false, listener);
    }
}
