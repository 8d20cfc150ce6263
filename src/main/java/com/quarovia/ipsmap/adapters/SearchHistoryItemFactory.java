/*
 * Builds rows for search history strings, each with a close icon that reports its adapter position
 * to an OnDeleteListener. isForType matches any String item.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovia.ipsmap.R;

public class SearchHistoryItemFactory extends ItemFactory<SearchHistoryItemFactory.SearchHistoryViewHolder> {

    OnDeleteListener listener;

    public SearchHistoryItemFactory(Context context) {

    }

    @Override
    public boolean isForType(Object data) {
        return data instanceof String;
    }

    @Override
    public SearchHistoryViewHolder createViewHolder(ViewGroup parent) {
        return new SearchHistoryViewHolder(parent,this);
    }

    public class SearchHistoryViewHolder extends BaseViewHolder<String, SearchHistoryItemFactory>{
        private TextView contentView;
        private ImageView closeView;

        protected SearchHistoryViewHolder(ViewGroup parent, SearchHistoryItemFactory factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_search_history, parent, false), factory);

        }

        @Override
        protected void onInitialize(Context context) {
            // The listener is checked at tap time rather than at creation, so setOnDeleteListener
            // may be called after rows exist. With no listener set, the tap does nothing.
            closeView.setOnClickListener(v -> {
                if (listener!=null) {
                    listener.onDelete(getAdapterPosition());
                }
            });

        }

        @Override
        protected void findViews(View view) {
            contentView =view.findViewById(R.id.tv_content);
            closeView =view.findViewById(R.id.iv_close);
        }

        @Override
        protected void bindData(int position, String item) {
            contentView.setText(item);
        }
    }

    /**
     * delete listener
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }


}
