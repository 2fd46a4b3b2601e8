/*
 * Keeps a most-recent-first list of saved accounts through BGSPHelper as a JSON array of objects
 * with account and password keys. Callers see each entry as a one-pair map from account to
 * password. saveLoginInfoHistory and delLoginInfo both reload the list, drop every entry for the
 * given account and write the whole list back. A saved account therefore ends up once, at the
 * front.
 */
package com.bg.sdk.login;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.helper.BGSPHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地账号历史，最新的在最前，每项为 {账号: 密码}.
 */
public class BGLoginInfoManager {

    private static final String KEY_HISTORY = "login_info_history";

    public static List<Map<String, String>> loadAccountHistory() {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            // A parse failure, or an item that is not an object, is logged, and the entries read
            // so far are returned.
            String saved = BGSPHelper.loadCustom(KEY_HISTORY);
            if (saved.length() == 0) {
                return list;
            }
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                // optString turns a missing key into "", so a malformed item becomes an
                // empty-account entry rather than an error.
                map.put(item.optString("account"), item.optString("password"));
                list.add(map);
            }
        } catch (Exception e) {
            BGLog.e("load account history failed: " + e.getMessage());
        }
        return list;
    }

    public static void saveLoginInfoHistory(String account, String password) {
        List<Map<String, String>> list = loadAccountHistory();
        // Removing first moves a re-saved account to the front instead of adding a copy. For
        // example, [b, a, c] saving a gives [a, b, c] with a's new password.
        removeAccount(list, account);
        Map<String, String> map = new HashMap<>();
        map.put(account, password);
        list.add(0, map);
        save(list);
    }

    public static void delLoginInfo(String account) {
        List<Map<String, String>> list = loadAccountHistory();
        removeAccount(list, account);
        save(list);
    }

    private static void removeAccount(List<Map<String, String>> list, String account) {
        // Walks backwards so removing index i does not shift entries still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).containsKey(account)) {
                list.remove(i);
            }
        }
    }

    /**
     * Each map entry becomes one object; maps built here hold one pair each, so list order is
     * kept.
     */
    private static void save(List<Map<String, String>> list) {
        try {
            JSONArray array = new JSONArray();
            for (Map<String, String> map : list) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("account", entry.getKey());
                    item.put("password", entry.getValue());
                    array.put(item);
                }
            }
            // Overwrites the whole stored history, and a JSON failure leaves the previous value in
            // place.
            BGSPHelper.saveCustom(KEY_HISTORY, array.toString());
        } catch (Exception e) {
            BGLog.e("save account history failed: " + e.getMessage());
        }
    }
}
