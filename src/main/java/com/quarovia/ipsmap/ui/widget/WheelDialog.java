/*
 * Shows a dialog with four wheels, each holding the digits 0 to 9. On confirm it joins their
 * values into a code string for the listener, and the cancel button fires the cancel listener.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the four-digit code of a location-sharing group on four digit wheels.
 */
public class WheelDialog {
    private final Dialog dialog;
    private final WheelPicker[] pickers = new WheelPicker[4];

    public WheelDialog(Context context, OnCodeSelectedListener listener,
                       DialogInterface.OnCancelListener cancelListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_wheel, null);
        LinearLayout wheelLayout = contentView.findViewById(R.id.ll_wheels);
        List<Integer> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add(i);
        }
        for (int i = 0; i < pickers.length; i++) {
            pickers[i] = new WheelPicker(context);
            // Every wheel shares one list in which each digit sits at its own index, so a wheel's
            // value equals the digit it shows.
            pickers[i].setData(digits);
            wheelLayout.addView(pickers[i]);
        }
        dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
        dialog.setContentView(contentView);
        dialog.setOnCancelListener(cancelListener);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // The values are joined in wheel order as text, so leading zeros stay: wheels at 0, 4,
            // 2, 7 give "0427".
            String code = "";
            for (WheelPicker picker : pickers) {
                code += picker.getValue();
            }
            // dismiss, not cancel, so the cancel listener does not fire on confirm.
            dialog.dismiss();
            listener.onCodeSelected(code);
        });
        // cancel() also runs the cancel listener set above.
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.cancel());
    }

    public void show() {
        dialog.show();
    }

    public interface OnCodeSelectedListener {
        void onCodeSelected(String code);
    }
}
