/*
 * A draggable floating icon is added over an activity's decor view. On release it snaps to the
 * nearer side edge, and after five idle seconds it slides half off that edge while spinning. Touch
 * events drive the state kept in mState: a press on a hidden icon pulls it back onto its edge,
 * moves drag it inside the parent's bounds and show a centred drop-zone tip, and release picks a
 * side, restarts the idle countdown, then either hides the whole float window through the manager
 * or reports a click. The icon image is downloaded on a pool thread from a configured URL, with a
 * bundled drawable used when no URL is set. A 50 ms timer pulses the alpha of an optional red dot.
 */
package com.bg.sdk.floatwin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGUIHelper;
import com.sysavan.http.ThreadPoolManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class BGFloatView extends ImageView {

    /**
     * Written by the download thread and read on the main thread; reused for later icon updates
     * and by the hide animations, and recycled in onDestroy.
     */
    private Bitmap bitmap;//悬浮窗图片

    private Timer redPointTimer = null;
    /**
     * Dot alpha steps by 12 every 50 ms: from 255 down to 51 in 17 steps, where isLight turns
     * false, then back up to 255 in 17 steps, so each half-cycle takes about 0.85 s.
     */
    private int alpha = 255;
    private boolean isLight = true;
    private Paint paint = new Paint();
    private boolean isRed = false;//是否显示小红点


    //定义浮动窗口布局
    private RelativeLayout mCloseTips;//定义关闭提示
    private TextView mTvTips;

    //获取应用的宽和高
    private int screenWidth;
    private int screenHeight;

    /**
     * Set by onMoving during the drag and read once by onFinishMoving on release.
     */
    private boolean isOnCloseView;//是否拖动到关闭区域

    //按下的时间
    long downTime;


    /**
     * Assigned on the pool thread before connecting, so it holds the URL last attempted, not
     * necessarily the one whose image is shown.
     */
    private String tempFloatIconUrl;

    /**
     * Last raw touch position; it is updated on every move, so each move applies only the delta
     * since the previous event.
     */
    float downX;
    float downY;


    /**
     * SHOW_* is set on release and HIDE_* when the countdown finishes; the value picks the docking
     * edge, the dot's corner and the hide direction.
     */
    private FloatState mState;

    enum FloatState {
        FLOAT_STATE_SHOW_LEFT, FLOAT_STATE_SHOW_RIGHT, FLOAT_STATE_HIDE_LEFT, FLOAT_STATE_HIDE_RIGHT
    }

    public BGFloatView(final Activity activity) {
        super(activity);
        // 设置透明度
        setAlpha(0.8f);

        updateFloatIcon();

        // 设置宽高
        int deviceWidth = BGDeviceHelper.deviceWidth(activity);
        int deviceHeight = BGDeviceHelper.deviceHeight(activity);
        int shortSide = Math.min(deviceWidth, deviceHeight);
        // Square side is 11.5% of the short device side, using integer division: a short side of
        // 1080 gives 124200 / 1000 = 124 px.
        int wh = shortSide * 115 / 1000;
        setLayoutParams(new ViewGroup.LayoutParams(wh, wh));

        //获取应用的宽和高
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        // These are the decor view's current sizes. They read 0 if the view has not been laid out
        // yet, so each press reads them again before the drag clamp and edge snapping use them.
        screenWidth = viewGroup.getWidth();
        screenHeight = viewGroup.getHeight();
        // 设置初始位置
        setY((float) (screenHeight * 0.65));

        mState = FloatState.FLOAT_STATE_SHOW_LEFT;
        // The countdown field is initialised before this body runs; with SHOW_LEFT, an untouched
        // icon hides to the left after 5 s.
        timer.start();

        //初始化浮动窗口布局
        mCloseTips = new RelativeLayout(activity);
        // Fixed 300 x 200 px drop zone, centred in the decor view, which therefore must accept
        // FrameLayout-style params.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(300, 200);
        layoutParams.gravity = Gravity.CENTER;
        mCloseTips.setLayoutParams(layoutParams);
        mCloseTips.setBackgroundResource(BGUIHelper.drawableID("ibiguo_shape_float_close_bg"));

        mTvTips = new TextView(activity);
        RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mTvTips.setLayoutParams(tipsParams);
        mTvTips.setTextColor(Color.WHITE);
        mTvTips.setText(" 拖动到此\n关闭悬浮窗");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mTvTips.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
        mTvTips.setTextSize(11);

        mCloseTips.addView(mTvTips);

        // The tip lives in the decor view beside the icon and stays GONE except while a drag is
        // moving.
        viewGroup.addView(mCloseTips);
        mCloseTips.setVisibility(GONE);

        redPointTimer = new Timer();
        // Runs on the Timer's own thread from time 0; only the redraw is posted to the main
        // handler, since views must be touched on the UI thread.
        redPointTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLight) {
                    alpha -= 12;
                    isLight = !(alpha <= 55);
                } else {
                    alpha += 12;
                    isLight = alpha >= 255;
                }

                BGSession.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }, 0, 50);

    }

    public void setFloatClickListener(FloatClickListener listener) {
        this.mListener = listener;
    }

    private FloatClickListener mListener;

    public FloatState getState() {
        return mState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isRed) {
            return;
        }

        paint.setColor(Color.RED);
        paint.setAlpha(alpha);
        // Dot radius is 15% of the view width (124 px gives 18); the centre sits radius + 5 px in
        // from the top and side.
        int width = (int) (0.15 * getWidth());
        paint.setAntiAlias(true);
        // When docked right the dot is drawn top-left, otherwise top-right, so it stays on the
        // side away from the edge.
        if (mState == FloatState.FLOAT_STATE_HIDE_RIGHT || mState == FloatState.FLOAT_STATE_SHOW_RIGHT) {
            canvas.drawCircle(5 + width, 5 + width, width, paint);
        } else {
            canvas.drawCircle(getWidth() - width - 5, width + 5, width, paint);
        }

    }

    // 显示小红点
    public void showRed() {
        isRed = true;
        invalidate();
    }

    // 隐藏小红点
    public void hideRed() {
        isRed = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first; when enabled, every event returns true so the whole gesture
        // stays with this view.
        super.onTouchEvent(event);

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                //开始移动的时候
                screenWidth = ((ViewGroup) getParent()).getWidth();
                screenHeight = ((ViewGroup) getParent()).getHeight();
                downX = event.getRawX();
                downY = event.getRawY();

                // A hidden icon is moved fully back onto its edge, and downTime is recorded only
                // when the icon was already visible.
                if (mState == FloatState.FLOAT_STATE_HIDE_LEFT) {
                    setX(0);
                } else if (mState == FloatState.FLOAT_STATE_HIDE_RIGHT) {
                    setX(screenWidth - getWidth());
                } else {
                    downTime = System.currentTimeMillis();
                }

                // On a press and on every move this reapplies the cached bitmap or starts a
                // download if the configured URL changed.
                updateFloatIcon();

                break;
            case MotionEvent.ACTION_MOVE:

                updateFloatIcon();
                //移动过程中
                float x = getX();
                float y = getY();

                // 计算新的x和y
                float newX = x + (event.getRawX() - downX);
                float newY = y + (event.getRawY() - downY);

                // 刷新记录的点击位置
                downX = event.getRawX();
                downY = event.getRawY();

                // 对边界进行处理
                newX = newX < 0 ? 0 : newX;
                newY = newY < 0 ? 0 : newY;
                // The right and bottom limits keep the whole icon inside the screen sizes read at
                // the press.
                newX = newX >= (screenWidth - getWidth()) ? (screenWidth - getWidth()) : newX;
                newY = newY >= (screenHeight - getHeight()) ? (screenHeight - getHeight()) : newY;

                // 设置当前应该出现的X和Y
                setX(newX);
                setY(newY);

                onMoving();

                // 置顶
                bringToFront();
                break;
            case MotionEvent.ACTION_UP:

                //移动完成的时候
                boolean toLeft = getX() + getWidth() * 0.5 < screenWidth * 0.5;
                if (toLeft) {
                    animatorToLeft();
                    mState = FloatState.FLOAT_STATE_SHOW_LEFT;
                } else {
                    animatorToRight();
                    mState = FloatState.FLOAT_STATE_SHOW_RIGHT;
                }

                // Cancel then start restarts the full 5 s idle countdown from this release.
                timer.cancel();
                timer.start();

                onFinishMoving();
                break;
        }
        return true;
    }

    /**
     * 移动的时候
     */
    private void onMoving() {

        // Stopping the countdown on each move keeps the icon from hiding mid-drag; release starts
        // it again.
        timer.cancel();
        mCloseTips.setVisibility(VISIBLE);

        boolean isCloseViewTop = getY() >= mCloseTips.getY();
        boolean isCloseViewBottom = getY() + getHeight() < mCloseTips.getY() + mCloseTips.getHeight();
        boolean isCloseViewCenterY = isCloseViewTop && isCloseViewBottom;
        // A hit needs the icon wholly inside the tip horizontally, its top at or below the tip's
        // top and its bottom strictly above the tip's bottom.
        boolean isCloseViewX = getX() >= mCloseTips.getX() && getX() + getWidth() <= mCloseTips.getX() + mCloseTips.getWidth();

        //如果浮动窗口位于关闭区域则标记并高亮提示
        if (isCloseViewCenterY && isCloseViewX) {
            mTvTips.setTextColor(Color.RED);
            isOnCloseView = true;
        } else {
            isOnCloseView = false;
            mTvTips.setTextColor(Color.WHITE);
        }
    }

    /**
     * 移动完成
     */
    private void onFinishMoving() {
        mTvTips.setTextColor(Color.WHITE);
        mCloseTips.setVisibility(GONE);


        // Dropping on the tip drops the countdown and hides the window through the manager, and no
        // click is reported.
        if (isOnCloseView) {
            timer.cancel();
            timer = null;
            BGFloatWinManager.getInstance().hideFloatWin();
            return;
        }


        // A release within 200 ms of the recorded press counts as a click, even if the icon moved
        // a little.
        if ((System.currentTimeMillis() - downTime) <= 200 && mListener != null) {
            mListener.click();
        }
    }

    /**
     * 是否需要更新悬浮窗图标
     */
    public boolean needUpdateFloatIcon() {

        // No URL means nothing to fetch; no attempt yet means fetch; otherwise fetch only if the
        // configured URL differs from the last one attempted.
        if (BGSession.getInitModel().getFloat_icon_url() == null) {
            return false;
        }

        if (tempFloatIconUrl == null) {
            return true;
        }

        return !tempFloatIconUrl.equals(BGSession.getInitModel().getFloat_icon_url());
    }

    /**
     * 更新Float icon
     */
    public void updateFloatIcon() {

        // With no URL set, the bundled drawable is applied on every call.
        if (BGSession.getInitModel().getFloat_icon_url() == null) {
            setImageResource(BGUIHelper.drawableID("ibiguo_float"));
            return;
        }

        // The first call with a URL, and the first after the configured URL changes, downloads;
        // otherwise the cached bitmap is reused. Download failures only log, and the current
        // image stays.
        if (bitmap == null || needUpdateFloatIcon()) {
            // The network fetch runs on the shared pool with 3 s connect and read timeouts,
            // keeping it off the UI thread.
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {

                    HttpURLConnection conn = null;
                    InputStream inputStream = null;
                    try {
                        tempFloatIconUrl = BGSession.getInitModel().getFloat_icon_url();
                        URL url = new URL(tempFloatIconUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        conn.connect();

                        int responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            inputStream = conn.getInputStream();

                            // decodeStream returns null for data it cannot decode, and then the
                            // current image is kept.
                            bitmap = BitmapFactory.decodeStream(inputStream);

                            if (bitmap != null) {
                                BGSession.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setImageBitmap(bitmap);
                                    }
                                });
                            }

                        } else {
                            BGLog.e("获取悬浮窗icon资源失败：" + responseCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BGLog.e("更新悬浮窗icon失败：" + e.toString());
                    } finally {
                        // The connection and stream are released whether the fetch succeeded,
                        // returned a non-200 code or threw.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            // Even on the main thread the cached bitmap is applied through a post, so it lands
            // after the current event finishes.
            BGSession.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(bitmap);
                }
            });
        }

    }

    /**
     * 向左移动
     */
    private void animatorToLeft() {
        // 100 ms slide to x = 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", getX(), 0);
        animator.setDuration(100);
        animator.start();
    }

    /**
     * 向右移动
     */
    private void animatorToRight() {
        // Slides to the right edge in 100 ms: width 1080 and icon 124 end at 956.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", getX(), screenWidth - getWidth());
        animator.setDuration(100);
        animator.start();
    }

    /**
     * 隐藏到左侧
     */
    private void hideToLeft() {
        // Leaves half the icon off the left edge (124 px gives -62) while it spins from 360 to 0
        // over 300 ms at linear speed.
        ObjectAnimator left = ObjectAnimator.ofFloat(this, "translationX", getX(), (float) (-getWidth() * 0.5));
        ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "rotation", 360, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(left).with(rotation);
        animatorSet.start();
        // The listener is added after start() but still receives the end callback, which runs at
        // the end of the animation.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A downloaded bitmap is kept when hidden; the left-hide drawable is used only
                // when no bitmap exists.
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    setImageResource(BGUIHelper.drawableID("ibiguo_float_hide_left"));
                }
            }
        });
    }

    /**
     * 隐藏到右侧
     */
    private void hideToRight() {
        // Half off the right edge: width 1080 and icon 124 end at 1080 - 62 = 1018.
        ObjectAnimator right = ObjectAnimator.ofFloat(this, "translationX", getX(), (float) (screenWidth - getWidth() * 0.5));
        ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "rotation", 360, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(right).with(rotation);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    setImageResource(BGUIHelper.drawableID("ibiguo_float_hide_right"));
                }
            }
        });
    }

    public interface FloatClickListener {
        void click();
    }

    /**
     * Five-second idle countdown whose ticks do nothing; on finish SHOW_LEFT hides left and any
     * other state hides right.
     */
    CountDownTimer timer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (mState == FloatState.FLOAT_STATE_SHOW_LEFT) {
                mState = FloatState.FLOAT_STATE_HIDE_LEFT;
                hideToLeft();
            } else {
                mState = FloatState.FLOAT_STATE_HIDE_RIGHT;
                hideToRight();
            }
        }
    };

    /**
     * Stops the countdown and the dot timer and recycles the downloaded bitmap, releasing what
     * this view holds.
     */
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (redPointTimer != null) {
            redPointTimer.cancel();
            redPointTimer.purge();
            redPointTimer = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
