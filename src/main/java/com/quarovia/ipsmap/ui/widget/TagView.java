/*
 * A text tag that reports clicks and long clicks, with its index and text, to its container's
 * listener.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * One tag of a TagContainerLayout.
 */
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context, final int position, final String text, final TagContainerLayout parent) {
        super(context);
        setText(text);
        // The listener is looked up on each click, and a click is ignored while it is null.
        setOnClickListener(v -> {
            if (parent.listener != null) {
                parent.listener.onTagClick(position, text);
            }
        });
        setOnLongClickListener(v -> {
            if (parent.listener != null) {
                parent.listener.onTagLongClick(position, text);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }
}
