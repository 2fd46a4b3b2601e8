/*
 * Shows a centred payment popup that prices an order against an optional voucher and the user's
 * 天蝎币 balance, then reports the chosen channel and a breakdown map to a listener. show builds the
 * window and keeps the applied voucher in the static currentCard. Picking another voucher opens a
 * second popup through cardList, whose CardAdapter rows pass the card back so the amounts are
 * recomputed. getRealPay and getUseTxb split the order amount, and generalCardInfo turns the
 * current split into the string map sent by each pay button.
 */
package com.bg.sdk.pay.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.pay.BGCard;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.pay.BGPayConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGPayPopWin_Old {
	/**
	 * Voucher currently applied. It is shared by show, the voucher-change callback and
	 * generalCardInfo, and is reset on every show call, so it is set before any pay button can
	 * build its map.
	 */
	static BGCard currentCard;
	/**
	 * payWay receives "zhifubao", "weixin" or "tianxie" together with the map built by
	 * generalCardInfo.
	 */
	public interface BGPayWayListener {
		public void payWay(String payWay, Map<String, String> map_cash);
	}

	/**
	 * txb is the user's balance. Order money, voucher amounts and txb are all in hundredths and
	 * are shown divided by 100. cardList must not be null, and its first entry is applied by
	 * default.
	 */
	public static void show(final Activity activity, final BGOrderInfo orderInfo, BGPayConfig payConfig, final int txb, final List<BGCard> cardList, final BGPayWayListener payWayListener) {
		LayoutInflater inflater = LayoutInflater.from(BGSession.getApplicationContext());
		final View view = inflater.inflate(BGUIHelper.layoutID("biguo_pay_view_old"), null);
		final BGPopWindow popupWindow = new BGPopWindow(activity, view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true,false);		
		popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
		final View rl_alipay = view.findViewById(BGUIHelper.ID("biguo_rl_alipay"));
		final View rl_wechat = view.findViewById(BGUIHelper.ID("biguo_rl_wechat"));
		View close = view.findViewById(BGUIHelper.ID("biguo_img_native_close"));
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.closePopWin();
			}
		});
		
		// With an empty list a new BGCard is kept, so later getVoucher_money and getId calls have
		// an object to read.
		currentCard = new BGCard(); 
		if(cardList.size()>0){
			currentCard = cardList.get(0);
		}
		TextView product_name = view.findViewById(BGUIHelper.ID("biguo_product_name"));
		TextView tv_pay_price = view.findViewById(BGUIHelper.ID("biguo_tv_pay_price"));
		final TextView tv_card = view.findViewById(BGUIHelper.ID("biguo_tv_card"));
		if(currentCard!=null){
			tv_card.setText("-"+ currentCard.getVoucher_money()/100f +"天蝎币");
		}
		final TextView tv_choose_card = view.findViewById(BGUIHelper.ID("biguo_tv_choose_card"));
		tv_choose_card.setText("有"+cardList.size()+"张代金券可以用 >");
		// The voucher chooser link is hidden when there is no voucher to pick.
		tv_choose_card.setVisibility(cardList.size()==0?View.GONE:View.VISIBLE);

		final TextView tvDes = view.findViewById(BGUIHelper.ID("biguo_tv_des"));
		// For money 1000, voucher 200 and txb 300 this shows -3.0 from the balance, and the real
		// pay below shows 5.0元.
		tvDes.setText("将从账户余额中-" + (getUseTxb(orderInfo.getMoney(),currentCard.getVoucher_money(), txb) / 100f) + "天蝎币");

		final TextView tvRealPrice = view.findViewById(BGUIHelper.ID("biguo_tv_real_pay"));
		tvRealPrice.setText((getRealPay(orderInfo.getMoney(),currentCard.getVoucher_money(), txb) / 100f) + "元");

		final View tx_pay = view.findViewById(BGUIHelper.ID("tv_tx_pay"));
		rl_alipay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				payWayListener.payWay("zhifubao", generalCardInfo(orderInfo.getMoney(), txb));
				popupWindow.closePopWin();
			}
		});
		rl_wechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				payWayListener.payWay("weixin", generalCardInfo(orderInfo.getMoney(), txb));
				popupWindow.closePopWin();
			}
		});
		
		tx_pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				payWayListener.payWay("tianxie", generalCardInfo(orderInfo.getMoney(), txb));
				popupWindow.closePopWin();
			}
		});
		
		// Picking a voucher rewrites currentCard and refreshes the three amount texts. The pay
		// buttons read currentCard only when clicked, so they pick up the new choice.
		tv_choose_card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cardList(cardList, new BGSDKListener() {

					@Override
					public void onFinish(Map<String, Object> resultMap, String errorMessage) {
						currentCard = (BGCard) resultMap.get("card");
						tv_card.setText("-"+ currentCard.getVoucher_money()/100f +"天蝎币");
						int 	useTxb = getUseTxb(orderInfo.getMoney(),currentCard.getVoucher_money(), txb);
						tvDes.setText("将从账户余额中-" +(useTxb/100f)  + "天蝎币");
						tvRealPrice.setText((getRealPay(orderInfo.getMoney(),currentCard.getVoucher_money(), txb) / 100f) + "元");
					}
				});
			}
		});

		product_name.setText(orderInfo.getProductName());
		tv_pay_price.setText(orderInfo.getMoney() / 100f + "天蝎币");
		if (orderInfo.getProductName() == null || orderInfo.getProductName().length() == 0) {
			view.findViewById(BGUIHelper.ID("rl_product_title")).setVisibility(View.GONE);
		}
		// Each channel is shown only when its config flag is exactly 1.
		rl_alipay.setVisibility(payConfig.getShow_zfb() == 1 ? View.VISIBLE : View.GONE);
		rl_wechat.setVisibility(payConfig.getShow_wx() == 1 ? View.VISIBLE
				: View.GONE);

		// When voucher and balance cover the whole order, the two external channels are hidden and
		// only the balance pay button is offered.
		if(getRealPay(orderInfo.getMoney(), currentCard.getVoucher_money(), txb)==0){
			rl_alipay.setVisibility(View.GONE);
			rl_wechat.setVisibility(View.GONE);
			tx_pay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the map sent with a pay choice from currentCard: the cash still owed, the balance
	 * used, the voucher id and amount, and buy_type. buy_type is "0" when nothing was deducted,
	 * "3" when nothing is left to pay, and "2" for a partial deduction. For example, money 1000,
	 * voucher 200 and txb 300 give real_money 500, txb 300 and buy_type 2.
	 */
	private static Map<String, String> generalCardInfo(int money,int txb){
		Map<String, String> map = new HashMap<>();
		int realPay = getRealPay(money,currentCard.getVoucher_money(), txb);
		map.put("real_money", realPay+"");
		map.put("txb", getUseTxb(money,currentCard.getVoucher_money(), txb)+"");
		map.put("voucher_id", currentCard.getId()+"");
		map.put("voucher_money", currentCard.getVoucher_money()+"");
		if(money==realPay){
			map.put("buy_type", "0");
		}else{
			if(realPay==0){
				map.put("buy_type", "3");
			}else{
				map.put("buy_type", "2");
			}
		}
		
		return map;
	}
	/**
	 * Opens a second popup on the session's main activity that lists the vouchers. A row's use
	 * button forwards the card map to listener and closes only this list, leaving the payment
	 * popup open beneath it.
	 */
	private static void cardList(List<BGCard> cardList, BGSDKListener listener) {
		LayoutInflater inflater = LayoutInflater.from(BGSession.getApplicationContext());
		final View view = inflater.inflate(BGUIHelper.layoutID("biguo_pay_card_list_view"), null);
		final BGPopWindow popupWindow = new BGPopWindow(BGSession.getMainActivity(),
				view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true,false);		
		popupWindow.showAtLocation((View) BGSession.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
		ListView listView = view.findViewById(BGUIHelper.ID("listview"));		
		CardAdapter adapter = new CardAdapter(cardList, new BGSDKListener() {

			@Override
			public void onFinish(Map<String, Object> resultMap, String errorMessage) {
				listener.onFinish( resultMap,  errorMessage);
				popupWindow.closePopWin();
			}
		});
		listView.setAdapter(adapter);
		
		View close = view.findViewById(BGUIHelper.ID("biguo_img_native_close"));
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.closePopWin();
			}
		});
	}
	
	/**
	 * Binds BGCard rows, reusing inflated views through ViewHolder tags. The use button of a row
	 * reports that row's card under the key "card", which the callback in show reads back.
	 */
	public static class CardAdapter extends BaseAdapter{
		List datas;
		 BGSDKListener listener;
		public CardAdapter(List data ,BGSDKListener listener){
			this.datas = data;
			this.listener = listener;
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
			ViewHolder viewHolder ;
			if(convertView==null){
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(BGSession.getApplicationContext());
				convertView = inflater.inflate(BGUIHelper.layoutID("biguo_pay_card_item_view"), null); 

				viewHolder.count = convertView.findViewById(BGUIHelper.ID("count")); 
				viewHolder.des = convertView.findViewById(BGUIHelper.ID("des")); 
				viewHolder.use = convertView.findViewById(BGUIHelper.ID("use")); 
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final BGCard card = (BGCard) datas.get(position);
			viewHolder.count.setText(card.getVoucher_money()/100f+"天蝎币");
			viewHolder.des.setText(card.getDescription());
			viewHolder.use.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("card", card);
					listener.onFinish( map, null);
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		TextView count; 
		TextView des; 
		TextView use; 
	}
	
	// 扣除代金券和天蝎币余额后还需支付的金额
	private static int getRealPay(int pay_money, int card_money,int txb){
		int shenyu = pay_money - card_money;
		if(txb <= shenyu){
			if(txb > 0 && txb < shenyu){
				return shenyu - txb;
			}else if(txb == 0){
				return shenyu;
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}
	
	// 扣除代金券后从天蝎币余额中扣除的数量
	private static int getUseTxb(int pay_money, int card_money,int txb){
		int shenyu = pay_money - card_money;
		if(txb <= shenyu){
			if(txb > 0 && txb <= shenyu){
				return txb;
			}else if(txb == 0){
				return 0;
			}else{
				return 0;
			}
		}else{
			return shenyu;
		}
	}
}
