/*
 * Shows a non-cancelable dialog pre-filled with a name. Confirm passes the trimmed text to the
 * listener and cancel calls its cancel method, and both close the dialog first.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quarovia.ipsmap.R;

/**
 * Asks for the name under which the user shares the location.
 */
public class NameInputDialog {
    private final Dialog dialog;

    public NameInputDialog(Context context, String name, OnConfirmListener listener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_name_input, null);
        EditText nameEdit = contentView.findViewById(R.id.et_name);
        nameEdit.setText(name);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            dismiss();
            // Trims surrounding spaces, so "  abc " arrives as "abc" and an input of only spaces
            // arrives as an empty string.
            listener.onConfirm(nameEdit.getText().toString().trim());
        });
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
            listener.cancel();
        });
        dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
        dialog.setContentView(contentView);
        // The back key and outside touches cannot close the dialog, so only the two buttons end
        // it.
        dialog.setCancelable(false);
    }

    public void show() {
        // Skips a second show while the dialog is already visible.
        if (dialog.isShowing()) return;
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface OnConfirmListener {
        void onConfirm(String name);

        void cancel();
    }
}
