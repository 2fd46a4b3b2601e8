/*
 * Builds a horizontal row from the given item views on a menu background and reports taps by each
 * item's index in that list. Each item gets a click listener that captures its position and
 * forwards to the single listener field. That listener can therefore be set or replaced after
 * construction.
 */
package com.bg.sdk.floatwin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bg.sdk.common.helper.BGUIHelper;

import java.util.ArrayList;

/**
 * 悬浮窗展开菜单：横向排列菜单项，点击时回调菜单项的位置
 */
public class BGFloatExpendView extends LinearLayout {

    private onItemClickListener mItemClickListener;

    public BGFloatExpendView(Activity activity, ArrayList<View> itemViews) {
        super(activity);
        setOrientation(HORIZONTAL);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(BGUIHelper.drawableID("ibiguo_shape_float_menu_bg"));

        for (int i = 0; i < itemViews.size(); i++) {
            // Final copy of i for the anonymous listener; the index follows the order of
            // itemViews.
            final int position = i;
            View itemView = itemViews.get(i);
            // Replaces any click listener the item view already had.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before setItemClickListener are ignored.
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(v, position);
                    }
                }
            });
            // A view can have only one parent, so an item already attached elsewhere makes addView
            // throw.
            addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setItemClickListener(onItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface onItemClickListener {
        void onItemClick(View view, int position);
    }
}
