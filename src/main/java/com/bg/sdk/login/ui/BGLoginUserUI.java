/*
 * Builds the account-and-password login screen and turns its input into a login request. createUI
 * inflates the layout, wires its buttons to onClick and loads the saved-account history; the first
 * saved entry, or any entry picked from the drop-down list, is kept in mSelectAccount and
 * mSelectPwd while the password field shows only a six-asterisk placeholder. login() later swaps
 * that placeholder for the saved value before calling BGLoginAction.requestLogin. The login result
 * and each navigation button are reported to uiListener.onUIChange with an integer code.
 */
package com.bg.sdk.login.ui;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGConfirmDialog;
import com.bg.sdk.common.ui.BGUI;
import com.bg.sdk.login.BGLoginAction;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.login.BGLoginInfoManager;

import java.util.List;
import java.util.Map;

/**
 * Screen object whose root view comes from createUI; it is also the click listener for the views
 * wired there, so onClick tells them apart by resource ID.
 */
public class BGLoginUserUI extends BGUI implements View.OnClickListener {

    private EditText mEtPhone;
    private EditText mEtPwd;
    private ListView mHistoryListView;
    private ImageView mIvMore;
    private HistoryAdapter mHistoryAdapter;
    /**
     * Account from the last chosen history entry, or the first entry on load; login() compares it
     * with the typed account to decide whether the placeholder stands for the saved password.
     */
    private String mSelectAccount;
    /**
     * Saved password of that entry, never put into the field; an empty value leaves the field
     * empty instead of showing the placeholder.
     */
    private String mSelectPwd;

    public BGLoginUserUI(Context context, BGLoginUIListener uiListener) {
        super(context, uiListener);
    }

    @Override
    protected View createUI() {

        // Views are found by resource name through BGUIHelper, so the layout must define each of
        // these IDs or the calls on the looked-up views fail.
        View rootView = LayoutInflater.from(context).inflate(BGUIHelper.layoutID("biguo_login_user_view"), null);
        rootView.findViewById(BGUIHelper.ID("bg_btn_phone")).setOnClickListener(this);
        rootView.findViewById(BGUIHelper.ID("bg_btn_enter")).setOnClickListener(this);
        rootView.findViewById(BGUIHelper.ID("bg_tv_forget")).setOnClickListener(this);
        rootView.findViewById(BGUIHelper.ID("bg_tv_quick")).setOnClickListener(this);

        final View clearBtn1 = rootView.findViewById(BGUIHelper.ID("bg_clear"));
        final View clearBtn2 = rootView.findViewById(BGUIHelper.ID("bg_clear2"));
        mEtPhone = rootView.findViewById(BGUIHelper.ID("bg_et_phone"));
        mEtPwd = rootView.findViewById(BGUIHelper.ID("bg_et_pwd"));
        mHistoryListView = rootView.findViewById(BGUIHelper.ID("bg_listview"));
        mIvMore = rootView.findViewById(BGUIHelper.ID("bg_iv_more"));
        clearBtn1.setOnClickListener(this);
        clearBtn2.setOnClickListener(this);
        mIvMore.setOnClickListener(this);

        mEtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field holds text: typing one character
                // shows it, deleting back to empty hides it.
                clearBtn1.setVisibility(mEtPhone.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        mEtPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearBtn2.setVisibility(mEtPwd.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Checked shows the password as plain text, unchecked masks it again.
        ToggleButton tgLook = rootView.findViewById(BGUIHelper.ID("bg_tg_look"));

        tgLook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                mEtPwd.setSelection(mEtPwd.getText().length());
            }
        });

        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each history map is read by its first key as the account and its first value as
                // the stored password, so every map must hold at least one entry; the + "" turns
                // each into a String.
                mSelectAccount = mHistoryAdapter.getDatas().get(position).keySet().toArray()[0] + "";
                mSelectPwd = mHistoryAdapter.getDatas().get(position).values().toArray()[0] + "";
                mEtPhone.setText(mSelectAccount);
                // Only a non-empty saved password shows the six-asterisk placeholder, the exact
                // text login() looks for before substituting mSelectPwd.
                mEtPwd.setText(mSelectPwd.length()>0?"******":"");
                mHistoryListView.setVisibility(View.GONE);
                mIvMore.setImageResource(BGUIHelper.drawableID("ibiguo_arrow_down"));
            }
        });

        // With an empty history no adapter is set and mHistoryAdapter stays null, so the list has
        // no rows to click and the fields stay empty.
        List<Map<String, String>> datas = BGLoginInfoManager.loadAccountHistory();
        if (datas.size() > 0) {
            String selectAccount = datas.get(0).keySet().toArray()[0] + "";
            String selectPwd = datas.get(0).values().toArray()[0] + "";
            mEtPhone.setText(selectAccount);
            mEtPwd.setText(selectPwd.length()>0?"******":"");
            mSelectAccount = selectAccount;
            mSelectPwd = selectPwd;
            mHistoryAdapter = new HistoryAdapter(datas);
            mHistoryListView.setAdapter(mHistoryAdapter);
        }

        // Tapping outside the open history list closes it and resets the arrow icon.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BGLog.e("获取触摸坐标："+event.getX()+", "+event.getY());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mHistoryListView.getVisibility()==View.VISIBLE){
                        float x = mHistoryListView.getX();
                        float y = mHistoryListView.getY();
                        float x2 = x + mHistoryListView.getWidth();
                        float y2 = y + mHistoryListView.getHeight();
                        // The list's bounds come from its position in its parent and are compared
                        // with touch coordinates in rootView's frame.
                        RectF viewRect = new RectF(x,y,x2,y2);
                        if (!viewRect.contains(event.getX(), event.getY())) {
                            mHistoryListView.setVisibility(View.GONE);
                            mIvMore.setImageResource(BGUIHelper.drawableID("ibiguo_arrow_down"));
                        }
                    }
                    // Consuming ACTION_DOWN makes the rest of the gesture come to this listener;
                    // other actions are left unhandled.
                    return true;
                }
                return false;
            }
        });

        //同时注册EditText1的KeyListener
        mEtPhone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter in the phone field moves focus to the password field with the cursor at
                // its end and closes the history list; the key is consumed so the phone field does
                // not act on it.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    mEtPwd.requestFocus();
                    mEtPwd.setSelection(mEtPwd.getText().length());
                    if (mHistoryListView.getVisibility()==View.VISIBLE){
                        mHistoryListView.setVisibility(View.GONE);
                        mIvMore.setImageResource(BGUIHelper.drawableID("ibiguo_arrow_down"));
                    }
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Adapter over the saved-account maps; rows show only the account, and each row's delete icon
     * removes that account after confirmation.
     */
    private class HistoryAdapter extends BaseAdapter{

        /**
         * Replaced wholesale after a delete; getDatas lets the item-click handler read the same
         * list the rows show.
         */
        List<Map<String, String>> datas;

        public HistoryAdapter(List<Map<String, String>> datas) {
            this.datas = datas;
        }

        public List<Map<String, String>> getDatas() {
            return datas;
        }

        public void setDatas(List<Map<String, String>> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, from the application context.
            View view = LayoutInflater.from(BGSession.getApplicationContext()).inflate(BGUIHelper.layoutID("biguo_login_history_item"), null);
            TextView textView = view.findViewById(BGUIHelper.ID("bg_textview"));
            final String userName = datas.get(position).keySet().toArray()[0] + "";
            textView.setText(userName);
            view.findViewById(BGUIHelper.ID("bg_clear")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BGConfirmDialog.show(null, "确认删除["+userName+"]记录？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After deleting, the list is reloaded from BGLoginInfoManager rather
                            // than edited in place; mHistoryAdapter is this same adapter instance,
                            // so the refresh redraws these rows.
                            BGLoginInfoManager.delLoginInfo(userName);
                            datas = BGLoginInfoManager.loadAccountHistory();
                            mHistoryAdapter.notifyDataSetChanged();
                            BGConfirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BGConfirmDialog.dismiss();
                        }
                    });

                }
            });
            return view;
        }
    }

    long last = 0;

    /**
     * Set while a request is in flight so repeated presses of the enter button send only one
     * request; cleared in the callback whatever the result code.
     */
    boolean isLogining = false;
    private void login() {
        // Both fields are trimmed, so a value of only spaces counts as empty and shows the
        // matching toast.
        final String account = mEtPhone.getText().toString().trim();
        String pwd = mEtPwd.getText().toString().trim();
        if (account.length() == 0) {
            BGLog.toast("请输入手机号码/账号");
            return;
        } else if (pwd.length() == 0) {
            BGLog.toast("请输入密码");
            return;
        }
        //输入框显示的是占位符时，采用本地保存的密码
        boolean isEncrypted = false;
        // Example: after choosing saved account user1 the field shows ******; if user1 is still
        // typed, pwd becomes the saved value and isEncrypted is true, while any other account or
        // password is sent as typed with isEncrypted false.
        if (mSelectAccount!=null && mSelectAccount.equals(account) && pwd.equals("******")) {
            pwd = mSelectPwd;
            isEncrypted = true;
        }
        if (!isLogining) {
            isLogining = true;
            BGLoginAction.requestLogin(account, pwd, isEncrypted, new BGSDKListener() {
                @Override
                public void onFinish(Map<String, Object> data, String code) {
                    // Only code "200" counts as success and forwards the BGLoginInfo stored under
                    // "info"; otherwise the "msg" text gets the code appended, e.g. message M with
                    // code 500 becomes "M:500". Both outcomes go out with UI code 6.
                    if (code.equals("200")) {
                        BGLoginInfo loginInfo = (BGLoginInfo) data.get("info");
                        uiListener.onUIChange(6, loginInfo);
                    } else {
                        String msg = (String) data.get("msg");
                        msg += ":" + code;
                        uiListener.onUIChange(6, msg);
                    }
                    isLogining = false;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch looks the resource ID up again and compares it with the clicked view;
        // clearing a field also hides its clear icon through the text watchers.
        if(v.getId() == BGUIHelper.ID("bg_btn_phone")){
            uiListener.onUIChange(4, null);
        } else if (v.getId() == BGUIHelper.ID("bg_btn_enter")) {
            login();
        } else if (v.getId() == BGUIHelper.ID("bg_tv_forget")) {
            uiListener.onUIChange(2, null);
        } else if (v.getId() == BGUIHelper.ID("bg_tv_quick")) {
            uiListener.onUIChange(1, null);
        } else if (v.getId() == BGUIHelper.ID("bg_clear")) {
            mEtPhone.setText("");
        } else if (v.getId() == BGUIHelper.ID("bg_clear2")) {
            mEtPwd.setText("");
        }else if (v.getId() == BGUIHelper.ID("bg_iv_more")) {
            // The more icon toggles the history list and flips its arrow between up and down.
            if (mHistoryListView.getVisibility() == View.GONE) {
                mHistoryListView.setVisibility(View.VISIBLE);
                mIvMore.setImageResource(BGUIHelper.drawableID("ibiguo_arrow_up"));
            } else {
                mHistoryListView.setVisibility(View.GONE);
                mIvMore.setImageResource(BGUIHelper.drawableID("ibiguo_arrow_down"));
            }
        }
    }
}
