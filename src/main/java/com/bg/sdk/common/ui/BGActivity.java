/*
 * Hosts a mini-game web page for a limited time and reports how long it ran. onCreate reads the
 * game_config map from the launching intent and loads its game_url in a WebView. It then records
 * the start time, marks the mini game as running and schedules a time-up task after duration
 * seconds. The close button and the timer both end in finish, which returns the elapsed whole
 * seconds as the "time" extra. onDestroy cancels the timer, clears the running mark and destroys
 * the WebView.
 */
package com.bg.sdk.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGMiniGameManager;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.web.BGWebHelper;

import java.util.Map;

/**
 * 小游戏页面：打开 game_config 中的小游戏地址，剩余时长用完或关闭时结束，
 * 以 "time"（本次游戏秒数）返回给启动它的 Activity
 */
public class BGActivity extends Activity {

    /**
     * Bound to the main looper so the time-up task calls finish on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    /**
     * Uses the elapsedRealtime base, which wall-clock changes do not move.
     */
    private long mStartTime;

    private final Runnable mTimeUpTask = new Runnable() {
        @Override
        public void run() {
            BGLog.toast("小游戏时长已用完");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BGUIHelper.layoutID("biguo_mini_game"));

        // A missing config ends the activity before any view setup, leaving mWebView null so
        // finish sets no result.
        Map<?, ?> config = (Map<?, ?>) getIntent().getSerializableExtra("game_config");
        if (config == null) {
            BGLog.e("小游戏配置为空");
            finish();
            return;
        }

        findViewById(BGUIHelper.ID("bg_btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = findViewById(BGUIHelper.ID("bg_webview"));
        BGWebHelper.setUpWebConfig(mWebView);
        mWebView.loadUrl(String.valueOf(config.get("game_url")));

        mStartTime = SystemClock.elapsedRealtime();
        BGMiniGameManager.getInstance().setMiniGameRun(true);

        // duration is in whole seconds; 120 schedules the task 120000 ms later.
        long duration = Long.parseLong(String.valueOf(config.get("duration")));
        mHandler.postDelayed(mTimeUpTask, duration * 1000);
    }

    @Override
    public void finish() {
        // mWebView is set only after a valid config, so an early exit returns no data. time is
        // rounded down to seconds, e.g. 90500 ms gives 90.
        if (mWebView != null) {
            long time = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
            Intent data = new Intent();
            data.putExtra("time", time);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task keeps it from firing finish after the activity is gone, for
        // example when the user closed it early.
        mHandler.removeCallbacks(mTimeUpTask);
        BGMiniGameManager.getInstance().setMiniGameRun(false);
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
