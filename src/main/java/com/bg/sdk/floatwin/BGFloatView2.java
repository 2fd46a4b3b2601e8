/*
 * A second floating icon serves as a mini-game entry, sized from the device's short side and
 * placed at fixed fractions of the decor view. Its behaviour comes from a copied config map:
 * "is_show_mini_game" sets visibility, the remaining "duration" decides whether a tap opens
 * BGActivity with the config or toasts the "msg" entry, and "icon_url" gives the icon pair.
 * updateDuration subtracts elapsed ticks from the stored duration and refreshes the icon.
 */
package com.bg.sdk.floatwin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGImageHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGActivity;
import com.prisara.union.common.ITXSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class BGFloatView2 extends ImageView {

    private Timer timer = null;

    /**
     * Index 0 is shown while time remains and index 1 once it runs out; a non-array "icon_url"
     * leaves this null, and then bundled drawables are used.
     */
    private String[] iconUrls;


    private boolean canShowMiniGame = false;//是否可以显示小游戏

    private HashMap<String, Object> configMap;

    //获取应用的宽和高
    private int screenWidth;
    private int screenHeight;

    private boolean canEntryMiniGame = false;//是否可以进入小游戏


    public BGFloatView2(final Activity activity, Map<String, Object> map) {
        super(activity);

        // 设置透明度
        setAlpha(0.8f);

        // 设置宽高
        int deviceWidth = BGDeviceHelper.deviceWidth(activity);
        int deviceHeight = BGDeviceHelper.deviceHeight(activity);
        int shortSide = Math.min(deviceWidth, deviceHeight);
        // Wider than tall: a short side of 1080 gives 167 x 135 px.
        int width = shortSide * 155 / 1000;
        int height = shortSide * 125 / 1000;
        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        //获取应用的宽和高
        View decorView = activity.getWindow().getDecorView();
        screenWidth = decorView.getWidth();
        screenHeight = decorView.getHeight();

        // 设置初始位置
        setX((float) (screenWidth * 0.8));
        setY((float) (screenHeight * 0.446));

        // A null map returns early and leaves configMap null, which the click and icon code then
        // read.
        initConfig(map);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canEntryMiniGame) {
                    Intent intent = new Intent(ITXSession.getCurrentActivity(), BGActivity.class);
                    // The copied HashMap goes to BGActivity as a Serializable extra, and the
                    // result comes back under CODE_START_MINI_GAME.
                    intent.putExtra("game_config", configMap);
                    activity.startActivityForResult(intent, BGFloatWinManager.CODE_START_MINI_GAME);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    if (configMap.get("msg") != null) {
                        BGLog.toast(configMap.get("msg").toString());
                    }
                }
            }
        });
    }

    /**
     * 更新duration，赠送时长到了要置灰悬浮窗
     */
    public void updateDuration(long duration_tick) {

        // Duration is stored as a string and rewritten after each subtraction: 600 with a tick of
        // 60 becomes "540".
        long totalDuration = Long.parseLong(configMap.get("duration").toString());

        long leftDuration = totalDuration - duration_tick;

        configMap.put("duration", "" + leftDuration);

        updateFloatIcon();
    }

    public void initConfig(Map<String, Object> config) {

        if (config == null) {
            return;
        }

        // Copying keeps later duration updates from writing into the caller's map.
        configMap = new HashMap<>(config);

        try {
            iconUrls = (String[]) configMap.get("icon_url");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the exact string "1" enables display.
        canShowMiniGame = "1".equals(configMap.get("is_show_mini_game"));

        updateFloatIcon();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * 更新Float icon
     */
    public void updateFloatIcon() {

        // Follows the latest config, so a later config with the flag on shows the view again.
        setVisibility(canShowMiniGame ? VISIBLE : GONE);

        // A remaining duration of 0 or less switches to the exhausted icon and makes taps show the
        // message.
        int duration = Integer.parseInt(configMap.get("duration").toString());
        canEntryMiniGame = duration > 0;

        if (canEntryMiniGame) {
            if (iconUrls == null) {
                setImageResource(BGUIHelper.drawableID("ibiguo_minigame_icon_1"));
            } else {
                BGImageHelper.loadImage(iconUrls[0], this);
            }
        } else {
            if (iconUrls == null) {
                setImageResource(BGUIHelper.drawableID("ibiguo_minigame_icon_2"));
            } else {
                BGImageHelper.loadImage(iconUrls[1], this);
            }
        }

    }


    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
