/*
 * Builds a centered dialog confirming that a car has been parked. It shows the floor, the region,
 * the current time as the parking time and a price per hour. The close icon dismisses it, and the
 * re-park label is wired to the caller's listenerreStop. The update methods rewrite single parts
 * after construction, so a shown instance can be refreshed in place without being rebuilt.
 */
package com.quarovia.ipsmap.ui.widget;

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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 停车成功，自定义dialog
 */
public class StopCarDialog {

	private Dialog dialog;
	private Context context;
	private View contentView;
	private TextView regionView;
	private final TextView titleView;
	private TextView floorView;
	private TextView reStopView;
	private TextView stopTimeView;
	private ImageView closeView;
	private TextView priceView;

	public StopCarDialog(Context context, String regionName, String floorName, String price,
						 final OnClickListener listener, OnClickListener listenerreStop) {
		this.context = context;

		contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_stop_car, null);

		closeView = (ImageView) contentView.findViewById(R.id.iv_close_find_car);
		floorView = (TextView) contentView.findViewById(R.id.tv_car_floor);
		regionView = (TextView) contentView.findViewById(R.id.tv_car_resgion);
		reStopView = (TextView) contentView.findViewById(R.id.tv_re_stop_car);
		stopTimeView = (TextView) contentView.findViewById(R.id.tv_stop_car_time);
		titleView = (TextView) contentView.findViewById(R.id.tv_title);
		priceView = (TextView) contentView.findViewById(R.id.tv_price);


		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		reStopView.setOnClickListener(listenerreStop);

		// Floor line from three spans: a white prefix, the floor name in orange and a white
		// suffix. updateFloor repeats this same sequence after clearing the view.
		appendWhiteText(context.getString(R.string.ipsmap_car_location_2), floorView);
		appendOrangeText(floorName, floorView);
		appendWhiteText(context.getString(R.string.ipsmap_floor), floorView);

		// The region name uses a 60-pixel size and the suffix uses 30, both in pixels;
		// updateRegion repeats this.
		appendSizedText(regionView, regionName, 60);
		appendSizedText(regionView, context.getString(R.string.ipsmap_near), 30);

		Date date;
		date=new Date();
		// The parking time is the moment of construction, formatted to the minute with the default
		// locale and time zone.
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String timeStr=sdf.format(date);

		stopTimeView.setText(context.getString(R.string.ipsmap_stop_car_time)+timeStr);

		// A null or empty price falls back to the string "0".
		if (!TextUtils.isEmpty(price)){
			priceView.setText(context.getString(R.string.ipsmap_cost_stop_car)+price+context.getString(R.string.ipsmap_yue_hour));
		}else{
			priceView.setText(context.getString(R.string.ipsmap_cost_stop_car)+"0"+context.getString(R.string.ipsmap_yue_hour));
		}

		dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
		dialog.setContentView(contentView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Together with setCancelable below, lets an outside touch or the back key close the
		// dialog.
		dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog

		// 定义Dialog布局和参数
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.setCancelable(true);
	}

	/**
	 * 字体大小
	 */
	private void appendSizedText(TextView parentTv, String text, int size) {
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new AbsoluteSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		parentTv.append(spanText);
	}

	/**
	 * 颜色
	 */
	private void appendOrangeText(String text, TextView parentTv) {
		SpannableString spanText = new SpannableString(text);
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
		// Acts only on a dialog that is showing, so repeated calls do nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void updateFloor(String floorName) {
		// Clearing first is needed because the append helpers add to existing text; without it,
		// each update would add another floor line.
		floorView.setText("");
		appendWhiteText(context.getString(R.string.ipsmap_car_location_2), floorView);
		appendOrangeText(floorName, floorView);
		appendWhiteText(context.getString(R.string.ipsmap_floor), floorView);
	}

	public void updateRegion(String regionName) {
		// Cleared for the same reason as the floor view, before the two sized spans are appended
		// again.
		regionView.setText("");
		appendSizedText(regionView, regionName, 60);
		appendSizedText(regionView, context.getString(R.string.ipsmap_near), 30);
	}

	public void updateTitle(String Title) {
		// Replaces the elapsed or parked title with the update-success message from resources.
		titleView.setText(context.getString(R.string.ipsmap_update_sucess));
	}

	public void show() {
		// Keeps a second show from running on a dialog that is already visible.
		if (dialog.isShowing()) return;
		dialog.show();
	}

	/**
	 * Resets the parking time to now, in the same format and with the same prefix as the
	 * constructor.
	 */
	public void updateStopTime() {
		Date date;
		date=new Date();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String timeStr=sdf.format(date);
		stopTimeView.setText(context.getString(R.string.ipsmap_stop_car_time)+timeStr);
	}
}
