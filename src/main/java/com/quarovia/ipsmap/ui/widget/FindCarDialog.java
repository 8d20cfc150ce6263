/*
 * Builds a centered dialog that tells the user where the car was parked and how long ago, with a
 * button to find it and a two-step flow for stopping the parking service. Parking time comes from
 * getUpdatedAt on the CarCheckData and is shown both as a timestamp and as an elapsed-duration
 * title. The stop button swaps the find-car panel for a confirmation panel and saves the title so
 * cancel can restore it. Only the confirm button reaches the caller's listenerOut. show needs an
 * Activity context that has window focus.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.carcheck.CarCheckData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 查找到车，自定义dialog
 */
public class FindCarDialog {

	private Dialog dialog;
	private Context context;
	private View contentView;
	private final TextView stopButton;// 停止服务按钮
	/**
	 * Confirmation panel that takes the place of findCarLayout after the stop button is pressed.
	 */
	private LinearLayout finishLayout;// 结束服务布局
	private TextView confirmButton;// 确定停止停车服务按钮
	private TextView cancelButton;// 取消按钮
	private TextView regionView;
	private final TextView titleView;
	private TextView floorView;
	private TextView findButton;
	private TextView stopTimeView;
	private ImageView closeView;
	private LinearLayout findCarLayout;
	/**
	 * Title saved when the stop panel opens, so cancel can put the elapsed-time title back.
	 */
	private CharSequence savedFloorText;
	private TextView priceView;

	public FindCarDialog(Context context, CarCheckData carCheckData, final OnClickListener listener, OnClickListener listenerOut) {
		this.context = context;
		String regionName = carCheckData.getRegionName();
		String floorName = carCheckData.getFloor();

		Date updatedDate = carCheckData.getUpdatedAt();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String updatedTimeStr = "";
		// A null update time leaves the timestamp text blank; the duration below then stays at
		// zero.
		if(updatedDate != null){
			updatedTimeStr=sdf.format(updatedDate);
		}

		contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_find_car, null);

		findCarLayout = (LinearLayout) contentView.findViewById(R.id.ll_find_car);
		closeView = (ImageView) contentView.findViewById(R.id.iv_close_find_car);
		titleView = (TextView) contentView.findViewById(R.id.tv_title);
		floorView = (TextView) contentView.findViewById(R.id.tv_car_floor);
		regionView = (TextView) contentView.findViewById(R.id.tv_car_resgion);
		findButton = (TextView) contentView.findViewById(R.id.tv_tofindcar);
		stopTimeView = (TextView) contentView.findViewById(R.id.tv_stop_car_time);
		priceView = (TextView) contentView.findViewById(R.id.tv_price);
		stopButton = (TextView) contentView.findViewById(R.id.tv_stop);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the title before overwriting it, because cancel restores exactly this
				// text.
				savedFloorText = titleView.getText();
				titleView.setText(R.string.ipsmap_stop_service);
				findCarLayout.setVisibility(View.GONE);
				finishLayout.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);

			}
		});
		finishLayout = (LinearLayout) contentView.findViewById(R.id.ll_finsh_find_car);
		confirmButton = (TextView) contentView.findViewById(R.id.tv_confirm);
		cancelButton = (TextView) contentView.findViewById(R.id.tv_cancle);
		// Cancel undoes every change made by the stop button: it restores the title, panels and
		// button.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				titleView.setText(savedFloorText);
				finishLayout.setVisibility(View.GONE);
				findCarLayout.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.VISIBLE);
			}
		});

		// Only confirming the stop reaches listenerOut; the panel swap stays inside this class.
		confirmButton.setOnClickListener(listenerOut);
		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		stopTimeView.setText(context.getString(R.string.ipsmap_stop_car_time)+updatedTimeStr);

		Date stopDate = carCheckData.getUpdatedAt();
		Date currentDate = new Date();
		int during = 0;
		if (stopDate != null){
			// Whole minutes elapsed, truncated: 150 seconds since parking gives 150000/60/1000 =
			// 2.
			during = (int) ((currentDate.getTime() - stopDate.getTime())/60/1000);
		}

		String duringStr = "" + during;
		String time;
		// Under an hour, minutes are shown, and zero is shown as 1 so a just-parked car never
		// reads 0 minutes.
		if (during<60){
			if (during == 0){
				time = "1";
				titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong)+time+context.getString(R.string.ipsmap_minues));
			}else{
				titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong)+duringStr+context.getString(R.string.ipsmap_minues));
			}

		}else if (during >= 60 && during < 24*60){

			// Hours plus the remainder minutes: 135 gives 2 hours and 135-120 = 15 minutes.
			titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong)+ (during/60) +context.getString(R.string.ipsmap_hour)+(during-60*(during/60))+context.getString(R.string.ipsmap_minues));
		}else if (during >= 24*60){
			// Days plus remaining hours, with leftover minutes dropped: 1530 gives 1 day and
			// (1530-1440)/60 = 1 hour.
			titleView.setText(context.getString(R.string.ipsmap_stop_car_timelong)+ (during/(60*24)) +context.getString(R.string.ipsmap_day)+(during-60*24*(during/(60*24)))/60+context.getString(R.string.ipsmap_hour));
		}


		// The find button goes straight to the caller's listener; nothing here dismisses the
		// dialog on that click.
		findButton.setOnClickListener(listener);

		// Builds the floor line from three appended spans: a white prefix, the floor name in
		// orange and a white suffix. append adds to any text already in the view.
		appendWhiteText(context.getString(R.string.ipsmap_car_location_2), floorView);
		appendOrangeText(floorName, floorView);
		appendWhiteText(context.getString(R.string.ipsmap_floor), floorView);

		// The region name uses a 60-pixel text size and the suffix uses 30; one-argument
		// AbsoluteSizeSpan sizes are in pixels.
		appendSizedText(regionView, regionName, 60);
		appendSizedText(regionView, context.getString(R.string.ipsmap_near), 30);

		String price = "0";
		if (!TextUtils.isEmpty(price)){
			priceView.setText(context.getString(R.string.ipsmap_cost)+"0"+context.getString(R.string.ipsmap_yue_hour));
		}else{
			priceView.setText(context.getString(R.string.ipsmap_cost)+"    0"+context.getString(R.string.ipsmap_yue_hour));
		}


		dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
		dialog.setContentView(contentView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog

		// 定义Dialog布局和参数
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(20, 20, 20, 20);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// A wrap-content window, centered, with 20 pixels of decor padding set above.
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);
	}

	/**
	 * 字体大小
	 */
	private void appendSizedText(TextView parentTv, String text, int size) {
		SpannableString spanText = new SpannableString(text);
		// text must not be null, since its length sets where the span ends.
		spanText.setSpan(new AbsoluteSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		parentTv.append(spanText);
	}

	/**
	 * 颜色
	 */
	private void appendOrangeText(String text, TextView parentTv) {
		SpannableString spanText = new SpannableString(text);
		// The span color comes from the ipsmap_tvOrg1 color resource, so the name stands out from
		// the white text around it.
		spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.ipsmap_tvOrg1)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		parentTv.append(spanText);
	}

	/**
	 * 颜色
	 */
	private void appendWhiteText(String text, TextView parentTv) {
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		parentTv.append(spanText);
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void show() {
		if (dialog.isShowing()) return;
		// Without window focus on the host Activity, show does nothing; a context that is not an
		// Activity fails the cast.
		if (((Activity) context).hasWindowFocus()) {
			dialog.show();
		}
	}
}
