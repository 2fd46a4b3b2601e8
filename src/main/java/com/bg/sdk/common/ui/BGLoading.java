/*
 * Shows one shared loading popup centred over the main activity's content and closes it through
 * dismiss. The popup lives in a static field, so show does nothing while one is open, and dismiss
 * clears the field so the next show can build a new one. Tapping the popup five times within three
 * seconds closes it early.
 */
package com.bg.sdk.common.ui;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;

public class BGLoading {
    private static BGPopWindow mPopWindow;

    public static void show() {
        if (BGSession.getMainActivity() == null) {
            return;
        }
        if (mPopWindow != null) {
            return;
        }
        if (BGSDK.disableLoading) {
            return;
        }
        try {
            View rootView = LayoutInflater.from(BGSession.getMainActivity()).inflate(
                    BGUIHelper.layoutID("biguo_loading_view"), null);
            mPopWindow = new BGPopWindow(BGSession.getMainActivity(), rootView,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, true, false);
            View parent = BGSession.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            // With CENTER gravity, the y offset of 100 moves the popup 100 px below the centre of
            // the content view.
            mPopWindow.showAtLocation(parent, Gravity.CENTER, 0, 100);

            // This replaces the keyboard-hiding click listener that BGPopWindow sets on the same
            // root view.
            rootView.setOnClickListener(new View.OnClickListener() {
                long[] mHits = new long[COUNTS];
                final static int COUNTS = 5;
                final static long DURATION = 3000;

                @Override
                public void onClick(View v) {
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    //实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于DURATION，即连续3秒发生 5次点击事件
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    // mHits[0] holds the fifth most recent click, so this holds when five clicks
                    // fall within DURATION; e.g. clicks at 1000, 1500, 2000, 2500 and 3200 ms
                    // pass, since 1000 >= 3200 - 3000.
                    if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
                        dismiss();
                        BGLog.e("已经连续点击了5次");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.closePopWin();
            mPopWindow = null;
        }
    }
}
