/*
 * Dialog click listener that holds the map activity but runs no code of its own when a button is
 * clicked.
 */
package com.quarovia.ipsmap.ui.activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final IpsMapActivity activity;

    DismissDialogListener(IpsMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
