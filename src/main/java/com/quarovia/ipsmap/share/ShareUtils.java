package com.quarovia.ipsmap.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sharing through the phone's own apps.
 */
public class ShareUtils {

    /**
     * Opens the messaging app with text as the message, the recipient left to the user.
     */
    public static void shareBySms(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        context.startActivity(intent);
    }
}
