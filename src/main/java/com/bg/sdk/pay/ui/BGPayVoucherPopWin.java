/*
 * Shows a voucher picker popup sized from a "WxH" string and lists the cards, with the currently
 * applied one checked. The user's choice is reported through a BGSDKListener. VoucherAdapter binds
 * each BGCard into a recycled ViewHolder. The item click handler moves the check mark with
 * updateItem, sends the card under the key "card" and then closes. Closing without a choice sends
 * null for both the map and the message, so the listener must handle a null map.
 */
package com.bg.sdk.pay.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.pay.BGCard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGPayVoucherPopWin {

	/**
	 * Looks up every row widget once per inflated view, so getView and updateItem can reach them
	 * through the view tag.
	 */
	static class ViewHolder {
		public ViewHolder(View view){
			this.view = view;
			bg_layout = view.findViewById(BGUIHelper
					.ID("biguo_pay_bg_voucher"));
			tv_voucherPrice = view.findViewById(BGUIHelper
					.ID("biguo_voucher_tv_price"));
			tv_usePriceLimit = view.findViewById(BGUIHelper
					.ID("biguo_voucher_tv_use_price_limit"));
			tv_useDec = view.findViewById(BGUIHelper.ID("biguo_voucher_tv_use_dec"));
			tv_useDateLimit = view.findViewById(BGUIHelper
					.ID("biguo_voucher_tv_use_date_limit"));
			rb_check = view.findViewById(BGUIHelper
					.ID("biguo_pay_voucher_rb"));
		}

		View view;
		RelativeLayout bg_layout; // 背景
		TextView tv_voucherPrice; // 代金券价格
		TextView tv_usePriceLimit; // 使用的价格限制
		TextView tv_useDec;//使用的文案说明
		TextView tv_useDateLimit; // 使用的日期限制
		RadioButton rb_check; // 是否选中
	}

	private static class VoucherAdapter extends BaseAdapter {
		/**
		 * Id of the card shown as checked; rows are matched by card id, not by position.
		 */
		int selectId;
		List datas;

		public VoucherAdapter(int selectId, List datas) {
			this.selectId = selectId;
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(BGSession.getApplicationContext());
				convertView = inflater.inflate(
						BGUIHelper.layoutID("biguo_pay_voucher_item_view"),
						null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 装载视图;
			BGCard info = (BGCard) datas.get(position);
			// 代金券价格
			int priceInt = (int) (info.getVoucher_money() / 100f);
			viewHolder.tv_voucherPrice.setText(String.format("%d", priceInt));
			// 使用说明
			viewHolder.tv_usePriceLimit.setText(info.getDescription());
			// 有效期
			viewHolder.tv_useDateLimit.setText(info.getExpire_tip());

			viewHolder.rb_check.setChecked((info.getId() == selectId));
			// The radio button ignores touches, so a selection only happens through the list's
			// item click.
			viewHolder.rb_check.setClickable(false);
			// Cards whose can_used is not 1 get a disabled background, matching the click handler
			// that ignores them.
			viewHolder.bg_layout.setEnabled((info.getCan_used() == 1));
			return convertView;
		}

	}

	public static void show(final Activity activity, String size,
			final int cardId, final List<BGCard> cardList,
			final BGSDKListener listener) {
		LayoutInflater inflater = LayoutInflater.from(BGSession
				.getApplicationContext());
		final View view = inflater.inflate(
				BGUIHelper.layoutID("biguo_pay_voucher_view"), null);
		// size must hold two integers joined by "x"; for example, "600x800" gives width 600 and
		// height 800. Any other form throws before the window is created.
		String[] sizeParts = size.split("x");
		final BGPopWindow popupWindow = new BGPopWindow(activity, view,
				Integer.parseInt(sizeParts[0]), Integer.parseInt(sizeParts[1]), true,false);
		popupWindow.setAnimationStyle(BGUIHelper
				.styleID("bg_popwin_pay_anim_style"));
		popupWindow.showAtLocation((View) activity.getWindow().getDecorView()
				.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
		ImageView close = view.findViewById(BGUIHelper
				.ID("biguo_btn_close"));
		close.setImageResource(BGUIHelper.drawableID("ibiguo_bg_btn_back"));
		view.findViewById(BGUIHelper.ID("biguo_btn_close_area")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onFinish(null, null);
				popupWindow.closePopWin();
			}
		});

		TextView tv_title = view.findViewById(BGUIHelper
				.ID("biguo_tv_title"));
		tv_title.setText("代金券");

		// With no cards a toast is shown, and the already open popup keeps only its title and
		// close area.
		if (cardList.size() == 0) {
			Toast.makeText(activity, "当前无优惠券", Toast.LENGTH_SHORT).show();
			return;
		}

		final ListView payVoucherList = view.findViewById(BGUIHelper
				.ID("biguo_pay_voucher_list"));
		payVoucherList.setAdapter(new VoucherAdapter(cardId, cardList));
		payVoucherList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 更新选中状态
				BGCard info = cardList.get(position);

				if (info.getCan_used() != 1) {
					return;
				}

				// Finds the row of the previously applied card. It stays -1 when cardId matches no
				// card, and if ids repeat the last match wins.
				int selectpos = -1;
				for (int i = 0; i < cardList.size(); i++) {
					BGCard voucherInfo = cardList.get(i);
					if (cardId == voucherInfo.getId()) { // 之前选中的select item
						selectpos = i;
					}
				}

				updateItem(payVoucherList, selectpos, position);

				// 回调选中的代金券实体
				Map<String, Object> resultMap = new HashMap<String, Object>();
				resultMap.put("card", info);
				listener.onFinish(resultMap, null);
				popupWindow.closePopWin();
			}
		});
	}

	/**
	 * Adapter positions become child indexes by subtracting the first visible position, so only
	 * rows on screen are touched. A previous position that is off screen or -1 is skipped. The
	 * clicked row is on screen when this runs from onItemClick.
	 */
	private static void updateItem(ListView listView, int pre_pos,
			int current_pos) {

		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		if (pre_pos >= first && pre_pos <= last) {
			View item = listView.getChildAt(pre_pos - first);
			ViewHolder holder = (ViewHolder) item.getTag();
			holder.rb_check.setChecked(false);
		}
		View item = listView.getChildAt(current_pos - first);
		ViewHolder holder = (ViewHolder) item.getTag();
		holder.rb_check.setChecked(true);
	}

}
