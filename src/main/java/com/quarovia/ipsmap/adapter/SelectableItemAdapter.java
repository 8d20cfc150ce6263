package com.quarovia.ipsmap.adapter;

import android.content.Context;
import android.view.View;

import com.quarovia.ipsmap.adapters.ActionHandler;
import com.quarovia.ipsmap.adapters.BaseViewHolder;
import com.quarovia.ipsmap.adapters.ItemFactory;

/**
 * Item factory whose items request their data through an {@link ActionHandler}
 */
public abstract class SelectableItemAdapter extends ItemFactory<SelectableItemAdapter.SelectableItemHolder> {
    /**
     * Null turns off both the first data request and the retry on click.
     */
    private ActionHandler dataLoader;
    /**
     * These flags belong to the factory, so every holder it creates shares one expanded state and
     * one requested marker.
     */
    boolean expanded;
    boolean requested;

    /**
     * Creates a new instance
     *
     * @param dataLoader the action handler which will be called when a data request is required. Pass
     *                   {@code null} if this functionality is not required.
     */
    public SelectableItemAdapter(ActionHandler dataLoader) {
        this.dataLoader = dataLoader;
    }

    @Override
    public boolean isForType(Object item) {
        return false;
    }

    public abstract static class SelectableItemHolder extends BaseViewHolder<String, SelectableItemAdapter> {

        protected SelectableItemHolder(View itemView, SelectableItemAdapter factory) {
            super(itemView, factory);
        }

        /**
         * Returns the view which, when clicked, binds the item again.
         *
         * @return the clickable item view
         */
        public abstract View getItemView();

        /**
         * Shows the content view, called while the factory is expanded
         */
        public abstract void showContent();

        /**
         * Shows the loading view, called while the factory is not expanded
         */
        public abstract void showLoading();

        @Override
        public void onInitialize(Context context) {
            getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing requested before rebinding lets bindData send the request again.
                    // Without a data loader a click does nothing.
                    if (getFactory().dataLoader != null) {
                        getFactory().requested = false;
                        SelectableItemHolder.this.bindItem(getAdapterPosition(), getItem());
                    }
                }
            });
        }

        /**
         * Shows the content when expanded, otherwise shows the loading view and requests the data once
         *
         * @param position the item position
         * @param item     the current item
         */
        @Override
        public void bindData(int position, String item) {
            if (factory.expanded) {
                showContent();
            } else {
                showLoading();
                // The request goes out at most once until a click resets the flag, so rebinding
                // while still loading does not call the handler again.
                if (factory.dataLoader != null && !factory.requested) {
                    factory.requested = true;
                    factory.dataLoader.handle(factory.handler);
                }
            }
        }
    }
}
