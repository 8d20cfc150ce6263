/*
 * Builds the footer row of a paged list as a SelectableItemAdapter subclass. Its holder finds
 * three status views and toggles them so that either the loading view or the end view is visible.
 */
package com.quarovia.ipsmap.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.SelectableItemAdapter;

/**
 * LoadMore Item Factory
 */

public class LoadMoreItemFactory extends SelectableItemAdapter{
    public LoadMoreItemFactory(ActionHandler handler){
        super(handler);
    }

    @Override
    public SelectableItemHolder createViewHolder(ViewGroup parent){
        return new LoadMoreViewHolder(parent,this);
    }

    /**
     * A static nested class, so it holds no implicit reference to an enclosing factory.
     */
    public static class LoadMoreViewHolder extends SelectableItemAdapter.SelectableItemHolder {
        private View loadingView;
        private View errorView;
        private View endView;

        protected LoadMoreViewHolder(ViewGroup parent, SelectableItemAdapter itemFactory){
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_load_more,parent,false),itemFactory);
        }

        @Override
        protected void findViews(View view) {
            loadingView = view.findViewById(R.id.text_loadMoreListItem_loading);
            errorView = view.findViewById(R.id.text_loadMoreListItem_error);
            endView = view.findViewById(R.id.text_loadMoreListItem_end);

        }

        @Override
        public View getItemView() {
            // The whole row, so a tap retries whichever view shows; the error view is never shown.
            return itemView;
        }

        /**
         * Shows the end-of-list text. INVISIBLE rather than GONE keeps the hidden views' space, so
         * the row height does not change between states.
         */
        @Override
        public void showContent() {
            loadingView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            endView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showLoading() {
            // Mirror of showContent: only the loading view is visible.
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            endView.setVisibility(View.INVISIBLE);
        }

    }
}
