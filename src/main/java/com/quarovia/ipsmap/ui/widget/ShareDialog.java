/*
 * Shows a bottom popup of share targets for a title, link, text and image. The WeChat target
 * passes the content to the SDK listener's onSnapshotReady, and the message target shares the
 * title by SMS. Every target, and the cancel row, closes the popup through dismiss, which first
 * notifies the caller's cancel listener. A missing image is taken from a bundled drawable: chosen
 * by type at construction, or the logo at share time.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.share.ShareUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

public class ShareDialog implements View.OnClickListener {

    private Context context;
    private String shareUrl;
    private String shareTitle;
    private String shareText;
    private View contentView;
    private PopupWindow popup;

    private Bitmap shareImage;
    private ShareUtils shareUtil;
    private View.OnClickListener cancelListener;

    public ShareDialog(Context context, String shareTitle, String shareUrl, String shareText,
                       Bitmap shareImage, String type, View.OnClickListener cancelListener) {
        this.context = context;
        this.shareTitle = shareTitle;
        this.shareUrl = shareUrl;
        this.shareText = shareText;
        this.shareImage = shareImage;
        this.cancelListener = cancelListener;

        // With no image, type "locShare" picks the location picture and any other non-null type
        // picks the region picture; a null type leaves the image null until the WeChat tap fills
        // it in.
        if (shareImage == null && type != null) {
            if (type.equals("locShare")) {
                this.shareImage = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ipsmap_share_loc_share);
            } else {
                this.shareImage = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ipsmap_share_region);
            }
        }
        shareUtil = new ShareUtils();

        contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_share, null);
        contentView.findViewById(R.id.ll_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.ll_qq).setOnClickListener(this);
        contentView.findViewById(R.id.ll_msg).setOnClickListener(this);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        // Width is the screen width minus 32 dp; height is a fixed 135 dp, the same value
        // getHeight returns.
        popup = new PopupWindow(contentView,
                DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 32),
                DisplayUtils.dp2px(context, 135));
        popup.setOutsideTouchable(false);//点击空白处不消失
        popup.setAnimationStyle(R.style.IpsmapDialogBottom);

    }

    public void dismiss(){
        if(popup != null && popup.isShowing()) {
            // The cancel listener runs on every close through dismiss, not only from the cancel
            // row, and receives the cancel view; nothing runs if the popup is already hidden.
            cancelListener.onClick(contentView.findViewById(R.id.tv_cancel));
            popup.dismiss();
        }
    }

    public int getHeight(){
        return DisplayUtils.dp2px(context, 135);
    }

    public boolean isShowing(){
        return popup.isShowing();
    }

    public void show(View parent) {
        if(popup.isShowing()) return;
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_wechat) {
            //微信好友
            if (IpsMapSdk.getListener() != null) {
                if (shareImage == null) {
                    shareImage = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.ipsmap_logo);
                }
                IpsMapSdk.getListener().onSnapshotReady(shareTitle, shareUrl, shareText,
                        shareImage);
            }
            dismiss();
        } else if (v.getId() == R.id.ll_qq) {
            //qq好友
            dismiss();
        } else if (v.getId() == R.id.ll_msg) {
            //发送消息
            ShareUtils.shareBySms(context, shareTitle);
            dismiss();
        }
    }
}
