/*
 * Shows a payment type popup with "weixin" and "zhifubao" options and pre-checks the one named by
 * selectType. The listener receives the picked name, or null when the popup is closed, before the
 * window is dismissed. Each option has two clickable areas that behave identically.
 */
package com.bg.sdk.pay.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGPopWindow;

public class BGPayWayPopWin {
	public interface BGPayWayListener {
		public void payWay(String payWay);
	}

	public static void show(final Activity activity, final String selectType,final BGPayWayListener payWayListener){
		LayoutInflater inflater = LayoutInflater.from(BGSession.getApplicationContext());
		final View view = inflater.inflate(BGUIHelper.layoutID("biguo_pay_type_view"), null);
		final BGPopWindow popupWindow = new BGPopWindow(activity, view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true,false);	 
		popupWindow.setAnimationStyle(BGUIHelper.styleID("bg_popwin_pay_anim_style"));
		popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
		ImageView close = view.findViewById(BGUIHelper.ID("biguo_btn_close"));
		close.setImageResource(BGUIHelper.drawableID("ibiguo_bg_btn_back")); 
		view.findViewById(BGUIHelper.ID("biguo_btn_close_area")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// null tells the caller that no type was chosen.
				payWayListener.payWay(null);
				popupWindow.closePopWin();
			}
		});
		TextView tv_title = view.findViewById(BGUIHelper.ID("biguo_tv_title")); 
		tv_title.setText("支付类型");	
		view.findViewById(BGUIHelper.ID("biguo_pay_type_wx")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The radios are synced to the choice just before the popup closes.
				initDefaultChecked(view, true);
				payWayListener.payWay("weixin");
				popupWindow.closePopWin();
			}
		});
		
		view.findViewById(BGUIHelper.ID("biguo_pay_type_rb_wx_area")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initDefaultChecked(view, true);
				payWayListener.payWay("weixin");
				popupWindow.closePopWin();	
			}
		});
		
		
		view.findViewById(BGUIHelper.ID("biguo_pay_type_zfb")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initDefaultChecked(view, false);
				payWayListener.payWay("zhifubao");
				popupWindow.closePopWin();
			}
		});
		

		view.findViewById(BGUIHelper.ID("biguo_pay_type_rb_zfb_area")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initDefaultChecked(view, false);
				payWayListener.payWay("zhifubao");
				popupWindow.closePopWin();
			}
		});
		
		// Only the exact string "weixin" checks the first option; any other value, null included,
		// checks "zhifubao".
		initDefaultChecked(view, "weixin".equals(selectType));
	}



	/**
	 * Keeps the two radio buttons mutually exclusive by setting one to isWX and the other to its
	 * opposite.
	 */
	private static void initDefaultChecked(View view, boolean isWX) {
		RadioButton rb_wx = view.findViewById(BGUIHelper.ID("biguo_pay_type_rb_wx"));
		rb_wx.setChecked(isWX);
		
		RadioButton rb_zfb = view.findViewById(BGUIHelper.ID("biguo_pay_type_rb_zfb"));
		rb_zfb.setChecked(!isWX);
	} 
}
