/*
 * Shows a floating button on the current Activity's root view, with a pop-out menu of entries
 * driven by server flags, and a separate mini-game view. createFloatWin first tries a red-envelope
 * manager found by reflection and builds the default button and menu only when that lookup or call
 * throws; hideFloatWin follows the same pattern. The constructor starts timers whose tasks post
 * work to the main handler. They refresh the icon, keep the button on top, re-place an open menu,
 * and turn the websocket session's red-point keys into dot visibility on the button and menu rows.
 * Menu taps open user-center pages by name.
 */
package com.bg.sdk.floatwin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bg.adsdk.common.standby.BGStandbyHelper;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.websocket.BGWebSocketManager;
import com.bg.sdk.usercenter.BGUserCenterManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desp 自定义悬浮窗
 */

public class BGFloatWinManager {
    /**
     * Created on the first getInstance call, without synchronization.
     */
    private static BGFloatWinManager instance;

    /**
     * Null until defaultFloatWin builds it and again after defaultHideFloatWin; the timer tasks
     * check for null before touching it.
     */
    private BGFloatView mFloatWin; //  悬浮按钮
    private BGFloatView2 mMiniGameFloatView; // MiniGame View
    /**
     * Built together with the button, added to the same decor view, and starting GONE.
     */
    private View mExpendView; // 展开的View
    /**
     * Parent width in pixels, used to tell which half of the screen the button's centre is on.
     */
    private int mScreenWidth;

    /**
     * Rows of the latest menu, each tagged with its ItemType; updateItemViewByType scans them by
     * tag to toggle red dots.
     */
    private ArrayList<View> itemViews = new ArrayList<View>();
    /**
     * Shared by the icon check (every 5000 ms) and the position check (every 20 ms), so both tasks
     * run on this one timer thread.
     */
    Timer timer = new Timer();
    /**
     * Separate timer for the red-point refresh, which runs every 1000 ms.
     */
    Timer timerOfRedPoint = new Timer();
    /**
     * Red-point state last applied to the views; updateRedUI touches only the views whose flag
     * differs from it.
     */
    private BGRedPoint lastBGRedPoint = new BGRedPoint();
    /**
     * Set only by createFloatWin after the reflective call succeeds; this class never sets it back
     * to false.
     */
    private boolean isRedEnvelopeState;

    /**
     * The timers start as soon as the singleton exists, before any button is shown, so every
     * view-touching task first checks its views.
     */
    private BGFloatWinManager() {
        startTimers();
    }

    public static BGFloatWinManager getInstance() {
        if (BGFloatWinManager.instance == null) {
            BGFloatWinManager.instance = new BGFloatWinManager();
        }
        return BGFloatWinManager.instance;
    }

    public boolean isRedEnvelopeState() {
        return isRedEnvelopeState;
    }

    /**
     * Loads the red-envelope class by name, calls its static getInstance, then its public
     * createFloatWin(Activity). Any exception falls back to the default button and leaves
     * isRedEnvelopeState unchanged. This covers a missing class, a missing method, or an error
     * thrown inside the invoked call, which arrives wrapped as InvocationTargetException.
     */
    public void createFloatWin(final Activity activity) {
        try {

            BGLog.d("show red envelope float window.");
            Class<?> clazz = Class.forName("com.bg.sdk.BGRedEnvelopeManager");
            Object redEnvelopeManager = clazz.getDeclaredMethod("getInstance").invoke(null);
            clazz.getMethod("createFloatWin", Activity.class).invoke(redEnvelopeManager, activity);
            isRedEnvelopeState = true;

        } catch (Exception e) {
            BGLog.e("did not find channel float window, use default float window.");
            defaultFloatWin(activity);
        }
    }

    private void defaultFloatWin(final Activity activity) {
        // A fresh state makes the next one-second refresh compare against a new BGRedPoint, so
        // dots are redrawn on the new views.
        lastBGRedPoint = new BGRedPoint();
        if (BGSession.getInitModel().getIs_float() == 0) {
            BGLog.d("悬浮窗--------服务端控制隐藏");
            return;
        }

        // 没有被销毁
        if (mFloatWin != null) {
            // An existing button is only made visible again, so a repeated call does not add a
            // second view.
            mFloatWin.setVisibility(View.VISIBLE);
            return;
        }
        // 初始化悬浮按钮
        mFloatWin = new BGFloatView(activity);
        mFloatWin.setTag("bg_floatwin");
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(mFloatWin); // 加到Activity根视图上
        // Read right after adding the button; if the decor view has not been laid out yet this is
        // 0, so updateExpendView reads it again before placing the menu.
        mScreenWidth = decorView.getWidth();

        // 添加点击响应
        // 点击展开布局
        mFloatWin.setFloatClickListener(new BGFloatView.FloatClickListener() {

            @Override
            public void click() {
                // 展开布局
                updateExpendView();
                // updateExpendView runs first so the menu is placed before it appears; isShown is
                // true only when the view and all its ancestors are visible.
                mExpendView.setVisibility(mExpendView.isShown() ? View.GONE : View.VISIBLE);

            }
        });
        // The menu is added after the button, so it is drawn above the button until bringToFront
        // calls reorder them.
        mExpendView = initExpendView();
        decorView.addView(mExpendView);
        // The button click is the only path in this class that makes the menu visible.
        mExpendView.setVisibility(View.GONE);
    }

    /**
     * Asks the reflective manager to hide its button, or removes the default views if the lookup
     * or call fails. The mini-game view is removed in both cases.
     */
    public void hideFloatWin() {

        try {
            BGLog.d("hide red envelope float window.");
            Class<?> clazz = Class.forName("com.bg.sdk.BGRedEnvelopeManager");
            Object redEnvelopeManager = clazz.getDeclaredMethod("getInstance").invoke(null);
            // getDeclaredMethod finds only a method declared on that class itself, unlike the
            // getMethod used in createFloatWin.
            clazz.getDeclaredMethod("hideFloatWin").invoke(redEnvelopeManager);

        } catch (Exception e) {
            BGLog.e("did not find channel float window, hide default float window.");
            defaultHideFloatWin();
        }

        getInstance().hideMiniGameView();
    }

    /**
     * Clearing the references lets the next defaultFloatWin build fresh views on whatever Activity
     * it gets, and the timer tasks skip views that are null. The menu is removed first; the button
     * also gets onDestroy before its reference is dropped.
     */
    public void defaultHideFloatWin() {
        if (mExpendView != null) {
            ViewGroup parent = (ViewGroup) mExpendView.getParent();
            parent.removeView(mExpendView); //先从窗口移除
            mExpendView = null;
        }

        if(mFloatWin != null) {
            ViewGroup parent = (ViewGroup) mFloatWin.getParent();
            parent.removeView(mFloatWin);
            mFloatWin.onDestroy();
            mFloatWin = null;
        }
    }

    /**
     * Only the first call adds a view; later calls reapply config to the existing view, even if a
     * different Activity is passed.
     */
    public void showMiniGameFloatView(Activity activity, Map<String, Object> config) {
        if (mMiniGameFloatView == null) {
            mMiniGameFloatView = new BGFloatView2(activity, config);
            mMiniGameFloatView.setTag("bg_mini_game");
            // 加到Activity根视图上
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(mMiniGameFloatView);
        } else {
            mMiniGameFloatView.initConfig(config);
        }
    }

    /**
     * Passes the time to the view and sends a JSON object over the websocket whose action is
     * playMiniGameTime and whose info holds the time. For example, 30 gives "info":{"time":30}.
     * Nothing is sent while the view is absent.
     */
    public void updateMiniGameConfig(long time) {
        if (mMiniGameFloatView == null) {
            return;
        }
        mMiniGameFloatView.updateDuration(time);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "playMiniGameTime");
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("time", time);
        map.put("info", info);
        BGWebSocketManager.getInstance().sendMessage(new Gson().toJson(map));
    }

    /**
     * Nulling the field after removal and onDestroy makes the next showMiniGameFloatView create a
     * new view.
     */
    public void hideMiniGameView() {
        if (mMiniGameFloatView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mMiniGameFloatView.getParent();
        parent.removeView(mMiniGameFloatView);
        mMiniGameFloatView.onDestroy();
        mMiniGameFloatView = null;
    }

    /**
     * Account is always first; each optional entry is added only when its init-model flag equals
     * exactly 1, in this fixed order. Click positions index itemList, so the rows and the list
     * must stay in the same order.
     */
    private View initExpendView() {

        // 这里添加数据

        final List<FloatItem> itemList = new ArrayList<FloatItem>();
        FloatItem item;
        item = new FloatItem("账号", "ibiguo_float_account", ItemType.ACCOUNT);
        itemList.add(item);
        if (BGSession.getInitModel().getIs_gift_package() == 1) {
            item = new FloatItem("礼包", "ibiguo_float_gift", ItemType.GIFT_BAG);
            itemList.add(item);
        }
        if (BGSession.getInitModel().getIs_game() == 1) {
            item = new FloatItem("游戏", "ibiguo_float_gw", ItemType.GAME);
            itemList.add(item);
        }
        if (BGSession.getInitModel().getIs_vip() == 1) {
            item = new FloatItem("VIP", "ibiguo_float_vip", ItemType.VIP);
            itemList.add(item);
        }
        if (BGSession.getInitModel().getIs_customer() == 1) {
            item = new FloatItem("问题", "ibiguo_float_question", ItemType.CUSTOMER);
            itemList.add(item);
        }
        if (BGSession.getInitModel().getIs_find() == 1) {
            item = new FloatItem("发现", "ibiguo_float_find", ItemType.FIND);
            itemList.add(item);
        }
        if (BGSession.getInitModel().getIs_news() == 1) {
            item = new FloatItem("消息", "ibiguo_float_message", ItemType.MESSAGE);
            itemList.add(item);
        }

        // A new list, so updateItemViewByType sees only the rows of this menu.
        itemViews = new ArrayList<View>();
        for (FloatItem f : itemList) {
            // Rows are inflated with the session's main Activity, not the Activity passed to
            // createFloatWin.
            View itemView = LayoutInflater.from(BGSession.getMainActivity()).inflate(BGUIHelper.layoutID("biguo_float_item"), null);
            ImageView iconView = itemView.findViewById(BGUIHelper.ID("bg_imageview"));
            TextView nameView = itemView.findViewById(BGUIHelper.ID("bg_name"));
            iconView.setImageResource(f.drawaleId);
            nameView.setText(f.name);
            // The enum constant is the tag; updateItemViewByType compares tags with ==, which
            // works because each constant is a single instance.
            itemView.setTag(f.type);
            itemViews.add(itemView);
        }

        BGFloatExpendView expendView = new BGFloatExpendView(BGSession.getMainActivity(), itemViews);
        expendView.setItemClickListener(new BGFloatExpendView.onItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                BGLog.d("哈哈：" + position);
                // Most cases open a user-center page by name; SHARE and GUAN_WANG start Intents
                // from the main Activity, and YOU_HUI and RECOMAND do nothing.
                switch (itemList.get(position).type) {

                    case ACCOUNT:
                        BGUserCenterManager.getInstance().showUserCenter("Center");

                        break;

                    case YOU_HUI:
                        break;

                    case GIFT_BAG:
                        BGUserCenterManager.getInstance().showUserCenter("Gift");

                        break;

                    case CUSTOMER:
                        BGUserCenterManager.getInstance().showUserCenter("Question");

                        break;

                    case RECOMAND:
                        break;

                    case MESSAGE:
                        BGUserCenterManager.getInstance().showUserCenter("Message");

                        break;

                    case SHARE:
                        // Sends the init model's share URL as plain text through the system app
                        // chooser.
                        String url = BGSession.getInitModel().getShare_url();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "示例平台");// 分享的主题
                        intent.putExtra(Intent.EXTRA_TEXT, url);// 分享的内容
                        BGSession.getMainActivity().startActivity(Intent.createChooser(intent, "请选择要分享的应用"));

                        break;

                    case FIND:
                        BGUserCenterManager.getInstance().showUserCenter("Find");

                        break;

                    case GUAN_WANG:
                        // Opens the init model's website URL in whichever app handles ACTION_VIEW.
                        Uri uri = Uri.parse(BGSession.getInitModel().getWebsite_url());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        BGSession.getMainActivity().startActivity(it);

                        break;

                    case VIP:
                        BGUserCenterManager.getInstance().showUserCenter("Vip");

                        break;

                    case GAME:
                        BGUserCenterManager.getInstance().showUserCenter("Game");

                        break;

                    default:
                        break;
                }

            }
        });

        return expendView;
    }

    /**
     * 更新展开布局位置
     */
    private void updateExpendView() {
        // The width is read now, after layout and any rotation.
        mScreenWidth = ((View) mFloatWin.getParent()).getWidth();
        // The menu is placed only while the button lies fully within 0 to mScreenWidth; if it
        // reaches past either edge, the menu is hidden instead.
        if (!(mFloatWin.getX() < 0) && !(mFloatWin.getX() + mFloatWin.getWidth() > mScreenWidth)) {

            // Raises the menu above the button and other decor children so it is not drawn beneath
            // them.
            mExpendView.bringToFront();

            // 展开View应该出现的位置
            float x, y;
            // The button's centre decides the side. Example: width 1080, button x 100 and width
            // 120 give centre 160 < 540, so the menu starts at 220, just right of the button. At x
            // 900 the centre is 960, so the menu ends at 900.
            if (mFloatWin.getX() + mFloatWin.getWidth() * 0.5f < mScreenWidth / 2) {

                x = mFloatWin.getX() + mFloatWin.getWidth();// 在左边

            } else {

                x = mFloatWin.getX() - mExpendView.getWidth();// 在右边
            }

            // Centres the menu vertically on the button: with button y 500, button height 120 and
            // menu height 400, y = 500 + 60 - 200 = 360.
            y = mFloatWin.getY() + mFloatWin.getHeight() * 0.5f - mExpendView.getHeight() * 0.5f;

            //设置位置
            mExpendView.setX(x);
            mExpendView.setY(y);

        } else { // 超出屏幕两边, 展开布局隐藏

            mExpendView.setVisibility(View.GONE);

        }
    }

    /**
     * Runs once from the constructor; this class never cancels either timer.
     */
    private void startTimers() {
        updateFloatIcon();
        updateFloatPosition();
        updateRedPoint();
    }

    /**
     * 更新悬浮按钮UI
     */
    private void updateFloatIcon() {
        // Checks the icon every 5 seconds. The timer thread only posts the check to the main
        // thread, where the button is created and removed.
        TimerTask task = new TimerTask() {
            public void run() {
                BGSession.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (mFloatWin == null) {
                            return;
                        }

                        // The icon is touched only while the button is on screen and BGFloatView
                        // reports that an update is needed.
                        if (mFloatWin.isShown() && mFloatWin.needUpdateFloatIcon()) {
                            mFloatWin.updateFloatIcon();
                        }
                    }
                });
            }
        };
        timer.schedule(task, 0, 5000);
    }

    /**
     * Every 20 ms while the button is shown, posts work that keeps the button above its siblings
     * once the standby helper reports finished. The same work re-places an open menu at the
     * button's current position.
     */
    private void updateFloatPosition() {
        TimerTask task = new TimerTask() {
            public void run() {
                // A local copy makes the null check and isShown use the same reference; the posted
                // Runnable reads mFloatWin again on the main thread, where it may have been
                // cleared since.
                BGFloatView floatWin = mFloatWin;
                if (floatWin == null || !floatWin.isShown()) {
                    return;
                }

                BGSession.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (mFloatWin != null && BGStandbyHelper.getInstance().isFinishStandby()) {
                            mFloatWin.bringToFront();
                        }
                        if (mExpendView != null && mExpendView.isShown()) {
                            updateExpendView();
                        }
                    }
                });

            }
        };
        timer.schedule(task, 0, 20);
    }

    /**
     * Every second, rebuilds a red-point state from the websocket session's key list and applies
     * only the changes.
     */
    private void updateRedPoint() {
        TimerTask task = new TimerTask() {
            public void run() {

                BGSession.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Drops the keys of entries the server has turned off before reading, so
                        // keys of disabled entries alone never light the button's dot.
                        dealHideRedPoint();
                        List<String> redPoints = BGWebSocketManager.Session.redPoints;
                        BGRedPoint bp = new BGRedPoint();
                        // The button's dot follows whether any key remains, including keys no row
                        // maps to. Example: ["news","vip"] with is_news 1 and is_vip 0 leaves
                        // ["news"], which lights the button and the message row.
                        if (redPoints.size() > 0) {
                            bp.floatWin = true;
                            bp.user = redPoints.contains("user");
                            bp.customer = redPoints.contains("customer");
                            bp.game = redPoints.contains("game");
                            bp.find = redPoints.contains("find");
                            bp.gift_package = redPoints.contains("gift_package");
                            bp.news = redPoints.contains("news");
                            bp.vip = redPoints.contains("vip");
                        }
                        updateRedUI(bp);
                    }
                });

            }
        };
        timerOfRedPoint.schedule(task, 0, 1000);
    }

    /**
     * Edits the shared session list in place, so other readers of redPoints lose these keys too;
     * "user" has no flag check here and is never removed.
     */
    private void dealHideRedPoint() {
        if (BGSession.getInitModel().getIs_customer() != 1) {
            BGWebSocketManager.Session.redPoints.remove("customer");
        }

        if (BGSession.getInitModel().getIs_game() != 1) {
            BGWebSocketManager.Session.redPoints.remove("game");
        }

        if (BGSession.getInitModel().getIs_find() != 1) {
            BGWebSocketManager.Session.redPoints.remove("find");
        }

        if (BGSession.getInitModel().getIs_gift_package() != 1) {
            BGWebSocketManager.Session.redPoints.remove("gift_package");
        }

        if (BGSession.getInitModel().getIs_news() != 1) {
            BGWebSocketManager.Session.redPoints.remove("news");
        }

        if (BGSession.getInitModel().getIs_vip() != 1) {
            BGWebSocketManager.Session.redPoints.remove("vip");
        }
    }

    /**
     * 更新红点状态
     */
    private void updateRedUI(BGRedPoint bp) {
        // The button's dot changes only when its flag differs from the last applied state. The new
        // state is still recorded when the button is null, which is why defaultFloatWin resets it.
        if (bp.floatWin != lastBGRedPoint.floatWin && mFloatWin != null) {
            if (bp.floatWin == true) {
                mFloatWin.showRed();
            } else {
                mFloatWin.hideRed();
            }
        }

        if (itemViews == null) {
            lastBGRedPoint = bp;
            return;
        }

        if (bp.user != lastBGRedPoint.user) {
            updateItemViewByType(ItemType.ACCOUNT, bp.user);
        }

        if (bp.customer != lastBGRedPoint.customer) {
            updateItemViewByType(ItemType.CUSTOMER, bp.customer);
        }

        if (bp.game != lastBGRedPoint.game) {
            updateItemViewByType(ItemType.GAME, bp.game);
        }

        if (bp.find != lastBGRedPoint.find) {
            updateItemViewByType(ItemType.FIND, bp.find);
        }

        if (bp.gift_package != lastBGRedPoint.gift_package) {
            updateItemViewByType(ItemType.GIFT_BAG, bp.gift_package);
        }

        if (bp.news != lastBGRedPoint.news) {
            updateItemViewByType(ItemType.MESSAGE, bp.news);
        }

        if (bp.vip != lastBGRedPoint.vip) {
            updateItemViewByType(ItemType.VIP, bp.vip);
        }
        // Recorded after all comparisons, so every field is checked against the same previous
        // state.
        lastBGRedPoint = bp;
    }

    /**
     * Types with no row in the current menu match nothing and are ignored; each matching row's
     * bg_point child is shown or hidden.
     */
    private void updateItemViewByType(ItemType type, boolean show) {
        for (View itemView : itemViews) {
            if (itemView.getTag() == type) {
                View point = itemView.findViewById(BGUIHelper.ID("bg_point"));
                point.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Menu entry kinds; row tags and the click switch both use them.
     */
    public enum ItemType {
        //账号
        ACCOUNT,
        //优惠
        YOU_HUI,
        //礼包
        GIFT_BAG,
        //在线客服
        CUSTOMER,
        //推荐
        RECOMAND,
        //消息
        MESSAGE,
        //分享
        SHARE,
        //发现
        FIND,
        //官网
        GUAN_WANG,
        //VIP
        VIP,
        //游戏
        GAME,
    }

    /**
     * One menu entry: its label, a drawable resource id looked up by name at construction, and its
     * kind. As a non-static inner class, each instance holds a reference to the manager.
     */
    public class FloatItem {
        public int drawaleId;
        public String name;
        public ItemType type;

        public FloatItem(String name, String imgName, ItemType type) {
            this.drawaleId = BGUIHelper.drawableID(imgName);
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Public, mutable and static; this class never reads it.
     */
    public static int CODE_START_MINI_GAME = 2888;
}
