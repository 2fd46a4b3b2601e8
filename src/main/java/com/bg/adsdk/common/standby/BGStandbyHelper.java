/*
 * Watches the game activity for touches and, after an idle period, covers it with a full-screen
 * view that cycles through ad images until tapped. start() puts a transparent watcher on the decor
 * view, and every event it sees reposts mShowTask on a main-looper handler. When the task fires,
 * showPop() gathers the URLs, inflates the overlay and calls showImage(0). showImage loads one
 * image and then schedules mNextImageTask to load the next. A non-null mPopView marks a live
 * overlay; endPop() and closePop() clear it and cancel the rotation.
 */
package com.bg.adsdk.common.standby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bg.adsdk.common.standby.bean.BGAdInitConfigInfo;
import com.bg.adsdk.common.standby.bean.BGAdPopConfigInfo;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.helper.BGImageHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.report.BGDataEntity;
import com.bg.sdk.report.BGReportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 待机广告：玩家在游戏界面无操作 standby_time 秒后，在游戏上方轮播广告图片，点击后关闭。
 * 上报 31 弹出、32 关闭、33 失败。
 */
public class BGStandbyHelper {
    private static BGStandbyHelper instance;

    /**
     * Fallback delay in seconds, used when there are no init settings or standby_time is not
     * positive; 60 becomes a 60000 ms delay.
     */
    private static final int DEFAULT_STANDBY_TIME = 60;
    /**
     * Fallback seconds per image, used when there are no pop settings or interval is not positive.
     */
    private static final int DEFAULT_INTERVAL = 5;

    /**
     * Bound to the main looper, so the idle task, the rotation task and the image results all
     * touch views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private View mTouchWatcher;
    private View mPopView;
    private ImageView mImageView;
    /**
     * Image URLs for the current overlay, rebuilt by each showPop; mIndex is the position being
     * loaded or shown and is always reduced modulo the list size.
     */
    private List<String> mImages;
    private int mIndex;
    /**
     * Set by start and cleared by stop; restartIdleTimer and showPop do nothing while it is false.
     */
    private boolean isRunning;
    // 第一张图片已显示
    private boolean isPopStarted;

    private BGStandbyHelper() {
    }

    public static BGStandbyHelper getInstance() {
        if (instance == null) {
            instance = new BGStandbyHelper();
        }
        return instance;
    }

    /**
     * 待机广告未显示时为 true，此时悬浮按钮才置顶
     */
    public boolean isFinishStandby() {
        return mPopView == null;
    }

    /**
     * 开始监听玩家操作
     */
    public void start(Activity activity) {
        // Tears down any earlier watcher and overlay first, so calling start twice leaves one
        // watcher; an overlay that had shown an image reports a close.
        stop();
        mActivity = activity;
        isRunning = true;
        // 透明的全屏 View，只记录按下事件，不消费，事件继续传给游戏
        mTouchWatcher = new View(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                restartIdleTimer();
                return false;
            }
        };
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(mTouchWatcher, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Arms the first countdown at once, so the ad can appear even if the player never touches
        // the screen.
        restartIdleTimer();
    }

    /**
     * 停止监听并关闭正在显示的待机广告
     */
    public void stop() {
        isRunning = false;
        // Cancels a pending show before teardown so the overlay cannot be rebuilt after stop.
        mHandler.removeCallbacks(mShowTask);
        endPop();
        if (mTouchWatcher != null && mTouchWatcher.getParent() != null) {
            ((ViewGroup) mTouchWatcher.getParent()).removeView(mTouchWatcher);
        }
        mTouchWatcher = null;
        mActivity = null;
    }

    private void restartIdleTimer() {
        // Always cancels first, so repeated touches push the deadline back instead of stacking
        // tasks; once stopped, the method only cancels.
        mHandler.removeCallbacks(mShowTask);
        if (!isRunning) {
            return;
        }
        BGAdInitConfigInfo adConfig = BGAdConfig.getInstance().getAdConfig();
        // For example, standby_time 30 gives a 30000 ms delay, while 0 or missing settings give
        // 60, i.e. 60000 ms.
        int standbyTime = adConfig != null && adConfig.getStandby_time() > 0 ? adConfig.getStandby_time() : DEFAULT_STANDBY_TIME;
        mHandler.postDelayed(mShowTask, standbyTime * 1000L);
    }

    private final Runnable mShowTask = new Runnable() {
        @Override
        public void run() {
            showPop();
        }
    };

    private final Runnable mNextImageTask = new Runnable() {
        @Override
        public void run() {
            // showImage wraps the index: with 3 images, 2 + 1 = 3 becomes 0.
            showImage(mIndex + 1);
        }
    };

    private void showPop() {
        BGAdInitConfigInfo adConfig = BGAdConfig.getInstance().getAdConfig();
        // Returns without rearming the timer, so after a refusal here nothing is shown until the
        // next touch restarts the countdown.
        if (!isRunning || mPopView != null || adConfig == null || !"1".equals(adConfig.getAd_switch())) {
            BGLog.d("待机广告未开启");
            return;
        }

        // A non-empty img_url comes first, then the non-empty entries of img_urls in order;
        // duplicates are kept.
        mImages = new ArrayList<String>();
        if (adConfig.getImg_url() != null && adConfig.getImg_url().length() > 0) {
            mImages.add(adConfig.getImg_url());
        }
        if (adConfig.getImg_urls() != null) {
            for (String url : adConfig.getImg_urls()) {
                if (url != null && url.length() > 0) {
                    mImages.add(url);
                }
            }
        }

        // With no URLs a failure is reported and the countdown rearmed, so the check repeats every
        // idle period.
        if (mImages.isEmpty()) {
            BGLog.e("待机广告没有图片");
            report(33);
            restartIdleTimer();
            return;
        }
        mPopView = LayoutInflater.from(mActivity).inflate(BGUIHelper.layoutID("biguo_standby_pop"), null);
        mImageView = mPopView.findViewById(BGUIHelper.ID("bg_standby_image"));
        // Any tap on the overlay closes it (with a close report if an image was shown) and starts
        // a fresh idle countdown.
        mPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endPop();
                restartIdleTimer();
            }
        });
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        // Added after the watcher, so it sits above it and takes the taps.
        decorView.addView(mPopView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reset so that only the first image loaded for this overlay sends the show report.
        isPopStarted = false;
        showImage(0);
    }

    private void showImage(int index) {
        if (mPopView == null) {
            return;
        }
        // mImages has at least one entry here, because showPop adds the overlay only after that
        // check.
        mIndex = index % mImages.size();
        // Captures this overlay so that a result arriving after it was closed or replaced is
        // dropped.
        final View popView = mPopView;
        // 图片登录后已预先下载，这里读取缓存
        BGImageHelper.downloadImage(mImages.get(mIndex), new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> result, String code) {
                // Decodes only when the loader returns "200"; any other code, or a file that fails
                // to decode, gives null.
                final Bitmap bitmap = "200".equals(code) ? BitmapFactory.decodeFile((String) result.get("file_path")) : null;
                // Posts the view update to the main looper, whatever thread the loader calls back
                // on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPopView != popView) {
                            return;
                        }
                        // A failure on any image, including a later one in the rotation, closes
                        // the overlay without a close report, reports a failure and rearms the
                        // idle countdown.
                        if (bitmap == null) {
                            BGLog.e("待机广告图片加载失败：" + mImages.get(mIndex));
                            closePop();
                            report(33);
                            restartIdleTimer();
                            return;
                        }
                        mImageView.setImageBitmap(bitmap);
                        if (!isPopStarted) {
                            isPopStarted = true;
                            report(31);
                        }
                        BGAdPopConfigInfo popConfig = BGAdConfig.getInstance().getPopConfig();
                        // For example, interval 3 shows the next image after 3000 ms; a missing or
                        // non-positive value gives 5000 ms.
                        int interval = popConfig != null && popConfig.getInterval() > 0 ? popConfig.getInterval() : DEFAULT_INTERVAL;
                        mHandler.postDelayed(mNextImageTask, interval * 1000L);
                    }
                });
            }
        });
    }

    /**
     * 关闭待机广告，已显示过图片时上报关闭
     */
    private void endPop() {
        // With no overlay, nothing is closed or reported.
        if (mPopView == null) {
            return;
        }
        closePop();
        if (isPopStarted) {
            report(32);
        }
    }

    private void closePop() {
        // Cancels the rotation before detaching, so a pending next-image task cannot start another
        // load.
        mHandler.removeCallbacks(mNextImageTask);
        if (mPopView != null && mPopView.getParent() != null) {
            ((ViewGroup) mPopView.getParent()).removeView(mPopView);
        }
        mPopView = null;
        // With mPopView null, isFinishStandby returns true again.
        mImageView = null;
    }

    private void report(int type) {
        BGReportManager.getInstance().reportData(BGDataEntity.create().setDataType(type));
    }
}
