/*
 * Shows a square, semi-transparent icon that plays a downloaded GIF, can be dragged, and opens a
 * web view at BGUrl.BG_URL_AD_TURBTABLE when tapped. The constructor sizes the view from the
 * device's short side and starts a background download that decodes the GIF into mGifBitmap. It
 * also starts a 50 ms timer whose ticks, run on the main thread, round the current frame's
 * corners, show it and fetch the next frame. Touch handling moves the view with the finger, keeps
 * it inside its parent and records on release which half it rests in. onDestroy stops the timer.
 */
package com.bg.sdk.floatwin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGDeviceHelper;
import com.bg.sdk.common.helper.BGgifOpenHelper;
import com.bg.sdk.common.http.BGUrl;
import com.bg.sdk.common.ui.BGWebview;
import com.sysavan.http.ThreadPoolManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BGMiniGameTurntableFloatView extends ImageView {

    /**
     * Read directly by TurntableIconRedraw in the same package, and recycled by onDestroy. While
     * it or mGifBitmap is non-null, updateFloatIcon does not download.
     */
    Bitmap bitmap;
    /**
     * Passed with the URL to BGWebview.show on every tap; it is static, so a change applies to
     * every instance.
     */
    public static String miniGameType="screen";
    public static Map<String, Object> miniGameCustm;
    /**
     * downTime is set on press and compared on release. downX and downY hold the last raw pointer
     * position and are updated on every move, so each move applies only the change since the
     * previous event.
     */
    long downTime;
    float downX;
    float downY;
    private Timer frameTimer = null;
    private int alpha = 255;// 0 = 全透明 255 = 不透明
    private boolean isLight = true;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set on release to the half of the parent that holds the icon's centre; starts as left.
     */
    private FloatState mState;
    /**
     * Created by the download thread; the frame timer reads its frame count and next frame once
     * mGifBitmap is set.
     */
    private BGgifOpenHelper mBGgifOpenHelper;
    /**
     * Frame shown at the next timer tick; null until a download decodes, and set to null if
     * rounding fails.
     */
    private Bitmap mGifBitmap;
    /**
     * Set as soon as a download starts, even if that download then fails; needUpdateFloatIcon
     * compares against it.
     */
    private String tempFloatIconUrl;

    public BGMiniGameTurntableFloatView(Activity context) {
        super(context);
        setAlpha(0.8f);
        // Both images are still null here, so this starts the download at once.
        updateFloatIcon();

        int shortSide = Math.min(BGDeviceHelper.deviceWidth(context), BGDeviceHelper.deviceHeight(context));
        // The square's side is 115/800 of the short side in integer math; for 1080 px,
        // 1080*115/800 = 155 px.
        setLayoutParams(new ViewGroup.LayoutParams(shortSide*115/800,shortSide*115/800));

        View decorView = context.getWindow().getDecorView();
        // These are read in the constructor, where they are 0 if the decor view has not been laid
        // out yet, and again at each press before the drag clamping below uses them.
        screenWidth = decorView.getWidth();
        screenHeight = decorView.getHeight();
        // Starts 45% down the decor height, which is 0 if that height was not known yet.
        setY((float) (screenHeight * 0.45));
        mState = FloatState.FLOAT_STATE_SHOW_LEFT;
        frameTimer = new Timer();
        // The timer runs on its own thread, so each tick posts the frame work to the main handler,
        // where view changes must be made; a 50 ms period gives at most 20 frames a second.
        frameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BGSession.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGifBitmap!=null) {
                            // Corner radius is the icon size divided by 2.5; for shortSide = 1080,
                            // 1080*115/2000 = 62 px. A null result here makes the next tick skip
                            // drawing.
                            mGifBitmap = getRoundedCornerBitmap(mGifBitmap, shortSide*115/2000);
                            setImageBitmap(mGifBitmap);
                            // With a frame count of zero no next frame is fetched, so later ticks
                            // keep showing the same image.
                            if(mBGgifOpenHelper.getFrameCount() != 0) {
                                mGifBitmap = mBGgifOpenHelper.nextBitmap();
                            } else {
                                BGSession.getMainHandler().removeCallbacks(this);
                            }
                        }
                    }
                });
            }
        }, 0, 50);
    }

    public FloatState getState() {
        return mState;
    }

    public void showRed() {
        invalidate();
    }

    public void hideRed() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling runs first, but its return value is ignored.
        super.onTouchEvent(event);
        // While enabled, every event returns true, so the view keeps getting MOVE and UP after
        // DOWN; when disabled it returns false and no drag happens.
        if (isEnabled()){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The parent's size is read here, so the view must be attached to a ViewGroup
                    // parent when pressed.
                    screenWidth = ((ViewGroup) getParent()).getWidth();
                    screenHeight = ((ViewGroup) getParent()).getHeight();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downTime = System.currentTimeMillis();
                    // Retries the download if earlier attempts left both images null; this also
                    // runs on each move.
                    updateFloatIcon();
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateFloatIcon();
                    // Adds the pointer's change to the current position: with getX() = 100, downX
                    // = 300 and rawX = 320, moveX is 120, and downX becomes 320 for the next
                    // event.
                    float moveX = getX() + (event.getRawX() - downX);
                    float moveY = getY() + (event.getRawY() - downY);

                    downX = event.getRawX();
                    downY = event.getRawY();
                    if (moveX < 0) {
                        moveX = 0;
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    // Clamps the icon fully on screen, using the size read at the press.
                    if (moveX >= screenWidth - getWidth()) {
                        // With a 1080 px parent and a 155 px icon, X stops at 925.
                        moveX = screenWidth - getWidth();
                    }
                    if (moveY >= screenHeight - getHeight()) {
                        moveY = screenHeight - getHeight();
                    }
                    setX(moveX);
                    setY(moveY);
                    break;
                case MotionEvent.ACTION_UP:
                    // Compares the icon's centre with the middle of the parent: X = 400 and width
                    // 155 give 477.5, below 540 for a 1080 px parent, so the state is left.
                    boolean isSlideLeft = (getX() + 0.5 * getWidth() < 0.5 * screenWidth);
                    if (isSlideLeft) {
                        mState = FloatState.FLOAT_STATE_SHOW_LEFT;
                    } else {
                        mState = FloatState.FLOAT_STATE_SHOW_RIGHT;
                    }
                    // After this the case falls through to default, which only breaks.
                    onFinishMoving();
                default:
                    break;
            }
            return true;
        } else{
            return false;
        }
    }

    /**
     * Counts the gesture as a tap when press to release took 200 ms or less, however far the icon
     * moved.
     */
    private void onFinishMoving() {
        //点击
        if (System.currentTimeMillis() - downTime <= 200) {
            BGWebview.getInstance().show(BGUrl.BG_URL_AD_TURBTABLE,miniGameType);
        }
    }

    /**
     * 查看悬浮窗状态是否需要更新，以便查看是否刷新
     */
    public boolean needUpdateFloatIcon() {
        // Returns false while no icon URL is configured, true if no download has started, and
        // otherwise true only when the configured URL differs from the stored one.
        if (BGSession.getInitModel().getFloat_icon_url() == null) {
            return false;
        }
        if (tempFloatIconUrl == null) {
            return true;
        } else {
            return !tempFloatIconUrl.equals(BGSession.getInitModel().getFloat_icon_url());
        }
    }


    /**
     * 更新icon
     */
    public void updateFloatIcon() {
        setPadding(5, 5, 5, 5);
        // Once either image exists, only the padding is applied; otherwise a download task is
        // queued on the thread pool.
        if (bitmap == null&&mGifBitmap == null) {
            BGLog.e("bitmap is null. download from url.");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        // Every download uses this fixed address, stored before connecting.
                        tempFloatIconUrl  = "https://download.example/img/turntable.gif";
                        conn = (HttpURLConnection) new URL(tempFloatIconUrl ).openConnection();
                        conn.setRequestMethod("GET");
                        // Connecting and reading each give up after 3 seconds; a timeout lands in
                        // the catch block and leaves the images null.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        conn.connect();

                        int rspCode = conn.getResponseCode();
                        // Only HTTP 200 decodes the GIF. The helper is stored before the first
                        // frame is put into mGifBitmap.
                        if (rspCode == HttpURLConnection.HTTP_OK) {
                            is = conn.getInputStream();
                            mBGgifOpenHelper = new BGgifOpenHelper();
                            mBGgifOpenHelper.read(is);
                            mGifBitmap = mBGgifOpenHelper.getImage();

                        } else {
                            BGLog.e("获取悬浮窗icon资源失败：" + rspCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BGLog.e("更新悬浮窗icon失败：" + e.toString());
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            ThreadPoolManager.getInstance().execute(r);
        }
    }

    /**
     * 隐藏悬浮窗
     */
    public void hideFloatView() {
        setVisibility(GONE);
    }

    /**
     * 显示悬浮窗
     */
    public void showFloatView() {
        setVisibility(VISIBLE);
    }

    public void onDestroy() {
        // Cancelling stops further ticks, so no more frames are posted; purge drops cancelled
        // tasks from the queue.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer.purge();
            frameTimer = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Draws an opaque rounded rectangle on a transparent ARGB_8888 bitmap of the same size, then
     * draws the source with SRC_IN, so only pixels inside the rectangle remain and the corners
     * become transparent; pixels is the corner radius. Any exception, such as a null input, is
     * caught and null is returned.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // Only this colour's alpha matters, since SRC_IN keeps the source colours wherever the
            // mask is opaque.
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * This class assigns only the two SHOW values, from the release handler.
     */
    enum FloatState {
        FLOAT_STATE_SHOW_LEFT,
        FLOAT_STATE_SHOW_RIGHT,
        FLOAT_STATE_HIDE_LEFT,
        FLOAT_STATE_HIDE_RIGHT;
    }
}
