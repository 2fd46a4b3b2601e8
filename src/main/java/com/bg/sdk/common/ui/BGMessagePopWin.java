/*
 * Shows a single top banner over the main activity, built from a message map, with one of three
 * templates, an action button, a seconds countdown and swipe-up dismissal. show inflates the
 * layout, fills it through updateView, places it 5% of the screen height below the top, and then
 * sets side margins and the touch handler in setLayoutParams. updateView starts the countdown; its
 * onFinish, the button and an upward swipe all end in dismiss, which closes the popup and cancels
 * the timer. One shared instance holds the popup, timer and tick count, so a new show replaces the
 * banner already open.
 */
package com.bg.sdk.common.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGImageHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.usercenter.BGUserCenterManager;

import java.math.BigDecimal;
import java.util.Map;

public class BGMessagePopWin {
    private BGPopWindow mPopWindow;
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static BGMessagePopWin instance;
    /**
     * Set in show to the banner's top offset and used in the swipe handler's threshold.
     */
    private int marginTop;

    CountDownTimer countDownTimer;
    /**
     * Seconds still to display; set by startCountDown and lowered on each tick.
     */
    int count = 0;

    private BGMessagePopWin() {

    }

    public static BGMessagePopWin getInstance() {
        if (null == instance) {
            instance = new BGMessagePopWin();
        }
        return instance;
    }

    public void show(final Map<String, Object> data) {
        // An open banner is closed first, so the new one replaces it.
        if (BGSession.getMainActivity() == null || mPopWindow != null) {
            BGLog.e("has created message view. try to close and open it again!!!");
            dismiss();
        }
        View rootView;
        try {
            rootView = LayoutInflater.from(BGSession.getMainActivity())
                    .inflate(BGUIHelper.layoutID("biguo_activity_msg_view"), null);
            mPopWindow = new BGPopWindow(BGSession.getMainActivity(),  // 当前显示的Activity
                    rootView,
                    FrameLayout.LayoutParams.MATCH_PARENT, // PopupWindow的横向大小
                    FrameLayout.LayoutParams.WRAP_CONTENT, // PopupWindow的竖向大小
                    false, false);
            View parent = BGSession.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            mPopWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_toptips_anim_style"));
            // When updateView rejects the data, the banner is never shown.
            if (!updateView(rootView, data)) return;
            int screenHeight = BGDeviceHelper.deviceHeight(BGSession.getMainActivity());
            // E.g. a 2000 px tall screen gives a 100 px top offset.
            int height = (int) (screenHeight * 0.05);
            marginTop = height;
            mPopWindow.showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, height);
            // Runs after showAtLocation and reads the content view's current layout params as
            // FrameLayout.LayoutParams.
            setLayoutParams();
        } catch (Exception e) {
            e.printStackTrace();
            BGLog.e("params error.");
        }
    }


    /**
     * Fills the view for the template number in data and wires the button and countdown, returning
     * false for null data or an unknown template. Values come through getValue, so a missing key
     * reads as the text "null". A missing or non-numeric template makes BigDecimal throw, and show
     * catches and logs that.
     */
    private boolean updateView(View view, final Map<String, Object> data) {
        if (data == null) return false;
        String content = getValue(data, "content");
        // BigDecimal accepts forms such as "2" or "2.0", and intValue turns both into 2.
        BigDecimal tempType = new BigDecimal(getValue(data, "template"));
        //template 1-notice 2-time_limited 3-welfare
        if( 1 == tempType.intValue()) {
            view.findViewById(BGUIHelper.ID("biguo_mp_notice_ll")).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_mp_notice_tv_msg"))).setText(content);
        } else if ( 3 == tempType.intValue()) {
            String title = getValue(data, "title");
            String iconUrl = getValue(data, "icon_url");
            view.findViewById(BGUIHelper.ID("biguo_mp_rl_type_welfare")).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(BGUIHelper.ID("biguo_mp_welfare_tv_msg"))).setText(content);
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_mp_welfare_tv_title"))).setText(title);
            BGImageHelper.loadImage(iconUrl, view.findViewById(BGUIHelper.ID("biguo_mp_welfare_img_icon")));
        } else if (2 == tempType.intValue()) {
            String title = getValue(data, "title");
            String iconUrl = getValue(data, "icon_url");
            view.findViewById(BGUIHelper.ID("biguo_mp_rl_type_time_limited")).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(BGUIHelper.ID("biguo_mp_time_limited_tv_msg"))).setText(content);
            ((TextView)view.findViewById(BGUIHelper.ID("biguo_mp_time_limited_tv_title"))).setText(title);
            BGImageHelper.loadImage(iconUrl, view.findViewById(BGUIHelper.ID("biguo_mp_time_limited_img_icon")));
        } else {
            BGLog.e("has not found default template." + tempType.intValue());
            return false;
        }
        // The button image and its click handler are shared by all three templates.
        BGImageHelper.loadImage(getValue(data, "button_url"), view.findViewById(BGUIHelper.ID("biguo_mp_img_btn")));
        view.findViewById(BGUIHelper.ID("biguo_mp_img_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = getValue(data, "href_url");
                    // A missing href_type is not parsed and opens the user centre.
                    if (data.get("href_type") != null && 1 == new BigDecimal(getValue(data, "href_type")).intValue()) {
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        BGSession.getMainActivity().startActivity(it);
                    } else {
                        // Any other href_type hands the same href_url to the user centre.
                        BGUserCenterManager.getInstance().showUserCenter(url);
                    }
                } catch (Exception e) {
                    BGLog.e(e.getMessage());
                    e.printStackTrace();
                    BGLog.toast("跳转失败，请联系客服人员");
                }finally {
                    // Runs whether or not the jump succeeded, so the banner closes after every
                    // tap.
                    dismiss();
                }
            }
        });
        String countDown = getValue(data, "time");
        // An empty or missing "time" defaults to 10 seconds.
        startCountDown(view,countDown.length() == 0 || data.get("time") == null?"10":countDown);
        return true;
    }

    /**
     * Sets left and right margins from the device width, 5% in portrait and 15% in landscape, then
     * adds swipe-up dismissal. E.g. a portrait width of 1080 px gives 54 px on each side.
     */
    private void setLayoutParams() {
        int deviceWidth = BGDeviceHelper.deviceWidth(BGSession.getMainActivity());
        int marginLR = 0;
        if (BGDeviceHelper.isPortrait(BGSession.getApplicationContext())) {
            marginLR = (int) (deviceWidth * 0.05);
        } else {
            marginLR = (int) (deviceWidth * 0.15);
        }
        FrameLayout.LayoutParams params=   (FrameLayout.LayoutParams)mPopWindow.getContentView().getLayoutParams();
        params.leftMargin = marginLR;
        params.rightMargin = marginLR;
        mPopWindow.getContentView().setLayoutParams(params);
        mPopWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

            float downPoint;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        downPoint = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upY = event.getRawY();
                        float offY = downPoint - upY;
                        // offY is positive for an upward swipe. The banner closes once offY
                        // exceeds half of its height plus marginTop; e.g. a 200 px banner with a
                        // 100 px top offset needs a swipe of more than 150 px.
                        if (offY > ((v.getMeasuredHeight() + marginTop) >> 1)) {
                          dismiss();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Parses time as whole seconds into count. If parsing fails, the error is logged and count
     * keeps its current value.
     */
    private void startCountDown(final View view, final String time) {
          try {
              count = new BigDecimal(time).intValue();
          } catch (Exception e ) {
              BGLog.e("time is not type int.");
              BGLog.e(e.getMessage());
          }
        // E.g. "10" gives a 10100 ms timer ticking every 1000 ms; each tick shows count and then
        // lowers it by one.
        final int countDownTime = count * 1010;
        countDownTimer = new CountDownTimer(countDownTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ((TextView) view.findViewById(BGUIHelper.ID("biguo_mp_tv_countdown"))).setText(String.format("%ds",count));
                --count;
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        countDownTimer.start();
    }

    /**
     * String.valueOf turns a missing key into the text "null" rather than an empty string.
     */
    private String getValue(Map<String, Object> data, String key) {
        try {
            return String.valueOf(data.get(key));
        } catch (Exception e) {
            BGLog.e("get field failed:" + key);
            return "";
        }
    }

    /**
     * Each part is cleared only when present, so repeated calls have no further effect.
     */
    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.closePopWin();
            mPopWindow = null;
        }
        if (countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
