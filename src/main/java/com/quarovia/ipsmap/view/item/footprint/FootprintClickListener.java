/*
 * Claims every String item and inflates a row that shows the string, unchanged, as its text.
 */
package com.quarovia.ipsmap.view.item.footprint;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapters.BaseViewHolder;
import com.quarovia.ipsmap.adapters.ItemFactory;

/**
 * Date header rows of the footprint list (the String items).
 */
public class FootprintClickListener extends ItemFactory<FootprintClickListener.DateViewHolder> {

    public FootprintClickListener(Activity activity) {
    }

    @Override
    public boolean isForType(Object data) {
        // Any String matches, whatever it holds, so date text must already be formatted when it
        // enters the list.
        return data instanceof String;
    }

    @Override
    public DateViewHolder createViewHolder(ViewGroup parent) {
        return new DateViewHolder(parent, this);
    }

    public static class DateViewHolder extends BaseViewHolder<String, FootprintClickListener> {
        private TextView dateView;

        protected DateViewHolder(ViewGroup parent, FootprintClickListener factory) {
            // Inflated with attachToRoot false, so the row takes the parent's layout params
            // without being added to the parent here.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_footprint_date, parent, false), factory);
        }

        @Override
        protected void onInitialize(Context context) {
        }

        @Override
        protected void findViews(View itemView) {
            dateView = itemView.findViewById(R.id.tv_date);
        }

        @Override
        protected void bindData(int position, String item) {
            // The text is shown as given; nothing is formatted here.
            dateView.setText(item);
        }
    }
}
