/*
 * Runs a one-time account repair. Unless a saved flag shows it already ran, it sends the local
 * account history with the saved token to the server and saves each returned account into local
 * login history. The flag is written only after updateAccount finishes, so a run with no token, no
 * local accounts, no "data" in the reply or a thrown error will try again on the next call.
 */
package com.bg.sdk.common.hotfix.t20200611;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.http.BGHttp;
import com.bg.sdk.login.BGLoginInfoManager;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 *从服务器拉取该设备对应的历史账号并保存到本地账号历史列表
 ***/
public class Fix20200611 {

    //通过热修复将缺失的历史账号更新到本地
    public static void replaceAccount(){
        //判断是否修复过
        try {
            // Any non-empty stored value counts as already fixed. If reading the flag throws, the
            // repair runs anyway.
            String isFixed = BGSPHelper.loadCustom("is_fix_20200611");
            if(isFixed != null && isFixed.length() > 0) {
                return;
            }
        } catch (Exception e) {
        }

        try {
            //1.加载本地历史
            final List<Map<String,String>> accounts = BGLoginInfoManager.loadAccountHistory();

            // Index 0 is used as tx_id and index 1 as token. Without tokens no request is sent.
            String[] tokens = BGSPHelper.loadToken();
            if(tokens == null){
                return;
            }
            String tx_id = tokens[0];
            String token = tokens[1];
            if(accounts != null && accounts.size() > 0){
                StringBuffer accountList = new StringBuffer();
                for(Map<String,String> account : accounts){
                    // Each map contributes only its first key as the user name and its first value
                    // as the password. Example: [{u1=p1},{u2=p2}] becomes "u1,p1|u2,p2|".
                    String user_name = account.keySet().toArray()[0] + "";
                    String password = account.values().toArray()[0] + "";
                    accountList.append(user_name);
                    accountList.append(",");
                    accountList.append(password);
                    accountList.append("|");
                }

                //2.从SDK服务器拉取该设备对应的账号历史
                BGLog.e("Fix20200611 =======:"+accounts.size());
                Map<String,String> param = BGParamsHelper.deviceParams();
                param.put("tx_id",tx_id);
                param.put("token",token);
                param.put("account_list",accountList.toString());
                BGHttp.post("http://api.sdkhost.example/v2/user/getAccountList",param,false,new BGSDKListener(){
                    @Override
                    public void onFinish(Map<String, Object> result, String code) {

                        // The response code is not checked. Whatever "data" object the reply
                        // carries is used.
                        JSONObject data = (JSONObject)result.get("data");
                        if(data != null){
                            // Shadows the outer local list. This is the server's account array.
                            final JSONArray accounts = data.optJSONArray("account_list");
                            BGLog.e("account_list:" + (accounts == null ? 0 : accounts.length()));
                            if(accounts != null){
                                //3.拉取成功缺失的账号更新到本地
                                updateAccount(accounts);
                            }
                        }
                    }
                });
            }
        } catch (Exception e){}
    }

    //将拉取到的账号更新到本地
    public static void updateAccount(JSONArray accounts){
        try {
            for(int i = 0;i < accounts.length();i++){
                // A null entry makes optJSONObject return null. The resulting exception is
                // rethrown before the flag is saved, so accounts saved before it stay saved and
                // the repair runs again later.
                JSONObject jsonObject = accounts.optJSONObject(i);
                String account = jsonObject.optString("account");
                String phone = jsonObject.optString("phone");
                String password = jsonObject.optString("password");
                BGLoginInfoManager.saveLoginInfoHistory(account,password);
            }
            // Marks the repair done only after every returned account was saved.
            BGSPHelper.saveCustom("is_fix_20200611","1");
        } catch (Exception e) {
           throw e;
        }

    }

}
